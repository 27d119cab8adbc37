/* Stand-in for the platform library: a grid column made of several fields. */
package com.core.cbx.ui.schema;

import java.util.List;

public class CompositColumnDef extends ColumnDef {

    private List<FieldDef> fields;

    public List<FieldDef> getFields() {
        return fields;
    }

    public void setFields(List<FieldDef> fields) {
        this.fields = fields;
    }
}
