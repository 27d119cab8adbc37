/* Stand-in for the platform library: a menubar and its menus. */
package com.core.cbx.ui.schema;

import java.util.List;

public class MenubarDef extends GenericDef {

    private List<MenuDef> menus;

    public List<MenuDef> getMenus() {
        return menus;
    }

    public void setMenus(List<MenuDef> menus) {
        this.menus = menus;
    }
}
