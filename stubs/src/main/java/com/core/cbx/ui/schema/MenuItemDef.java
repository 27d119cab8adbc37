/* Stand-in for the platform library: one menu item. */
package com.core.cbx.ui.schema;

public class MenuItemDef extends MenuDef {

    private String type;
    private String action;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
