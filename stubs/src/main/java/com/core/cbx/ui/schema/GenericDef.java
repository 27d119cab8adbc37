/* Stand-in for the platform library: base of every UI component definition: id, label and label key. */
package com.core.cbx.ui.schema;

public abstract class GenericDef {

    private String id;
    private String label;
    private String labelKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabelKey() {
        return labelKey;
    }

    public void setLabelKey(String labelKey) {
        this.labelKey = labelKey;
    }
}
