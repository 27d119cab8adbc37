/* Stand-in for the platform library: a toolbar holding menubars, link bars and button bars. */
package com.core.cbx.ui.schema;

import java.util.List;

public class ToolbarDef extends GenericDef {

    private List<GenericDef> items;

    public List<GenericDef> getItems() {
        return items;
    }

    public void setItems(List<GenericDef> items) {
        this.items = items;
    }
}
