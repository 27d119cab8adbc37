/* Stand-in for the platform library: one tab and the groups it holds. */
package com.core.cbx.ui.schema;

import java.util.List;

public class TabDef extends GenericDef {

    private List<GroupDef> items;

    public List<GroupDef> getItems() {
        return items;
    }

    public void setItems(List<GroupDef> items) {
        this.items = items;
    }
}
