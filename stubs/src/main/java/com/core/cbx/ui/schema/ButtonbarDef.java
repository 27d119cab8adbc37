/* Stand-in for the platform library: a bar of buttons. */
package com.core.cbx.ui.schema;

import java.util.List;

public class ButtonbarDef extends GenericDef {

    private List<FieldDef> fields;

    public List<FieldDef> getFields() {
        return fields;
    }

    public void setFields(List<FieldDef> fields) {
        this.fields = fields;
    }
}
