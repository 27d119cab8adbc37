/* Stand-in for the platform library: a field made of several fields. */
package com.core.cbx.ui.schema;

import java.util.List;

public class CompositFieldDef extends FieldDef {

    private List<FieldDef> fields;

    public List<FieldDef> getFields() {
        return fields;
    }

    public void setFields(List<FieldDef> fields) {
        this.fields = fields;
    }
}
