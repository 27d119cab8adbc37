/* Stand-in for the platform library: the tabs of a form and an optional link bar. */
package com.core.cbx.ui.schema;

import java.util.List;

public class TabGroupDef extends GenericDef {

    private List<TabDef> tabs;
    private LinkbarDef linkbar;

    public List<TabDef> getTabs() {
        return tabs;
    }

    public void setTabs(List<TabDef> tabs) {
        this.tabs = tabs;
    }

    public LinkbarDef getLinkbar() {
        return linkbar;
    }

    public void setLinkbar(LinkbarDef linkbar) {
        this.linkbar = linkbar;
    }
}
