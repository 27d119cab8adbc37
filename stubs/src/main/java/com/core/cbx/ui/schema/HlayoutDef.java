/* Stand-in for the platform library: groups laid out side by side. */
package com.core.cbx.ui.schema;

import java.util.List;

public class HlayoutDef extends AbstractGroupDef {

    private List<GroupDef> items;

    public List<GroupDef> getItems() {
        return items;
    }

    public void setItems(List<GroupDef> items) {
        this.items = items;
    }
}
