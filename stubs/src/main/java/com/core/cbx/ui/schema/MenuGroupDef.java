/* Stand-in for the platform library: a menu group of items and separators. */
package com.core.cbx.ui.schema;

import java.util.List;

public class MenuGroupDef extends MenuDef {

    private List<MenuDef> items;

    public List<MenuDef> getItems() {
        return items;
    }

    public void setItems(List<MenuDef> items) {
        this.items = items;
    }
}
