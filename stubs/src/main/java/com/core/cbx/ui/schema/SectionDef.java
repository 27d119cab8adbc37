/* Stand-in for the platform library: a group of fields with an optional button bar. */
package com.core.cbx.ui.schema;

import java.util.List;

public class SectionDef extends AbstractGroupDef {

    private List<FieldDef> fields;
    private ButtonbarDef buttonbar;

    public List<FieldDef> getFields() {
        return fields;
    }

    public void setFields(List<FieldDef> fields) {
        this.fields = fields;
    }

    public ButtonbarDef getButtonbar() {
        return buttonbar;
    }

    public void setButtonbar(ButtonbarDef buttonbar) {
        this.buttonbar = buttonbar;
    }
}
