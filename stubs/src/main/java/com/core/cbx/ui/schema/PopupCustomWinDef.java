/* Stand-in for the platform library: a popup window with its groups and toolbar. */
package com.core.cbx.ui.schema;

import java.util.List;

public class PopupCustomWinDef extends GenericDef {

    private List<GroupDef> items;
    private ToolbarDef toolbar;

    public List<GroupDef> getItems() {
        return items;
    }

    public void setItems(List<GroupDef> items) {
        this.items = items;
    }

    public ToolbarDef getToolbar() {
        return toolbar;
    }

    public void setToolbar(ToolbarDef toolbar) {
        this.toolbar = toolbar;
    }
}
