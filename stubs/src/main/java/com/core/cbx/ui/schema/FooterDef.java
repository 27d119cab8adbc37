/* Stand-in for the platform library: the fields of a form footer. */
package com.core.cbx.ui.schema;

import java.util.List;

public class FooterDef extends GenericDef {

    private List<FieldDef> items;

    public List<FieldDef> getItems() {
        return items;
    }

    public void setItems(List<FieldDef> items) {
        this.items = items;
    }
}
