/* Stand-in for the platform library: the root of a form definition. */
package com.core.cbx.ui.schema;

import java.util.List;

public class FormDef extends GenericDef {

    private String module;
    private Integer version;
    private List<DropdownStoreDef> dropdownStores;
    private HeaderDef header;
    private FooterDef footer;
    private ToolbarDef toolbar;
    private TabGroupDef tabGroup;

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public List<DropdownStoreDef> getDropdownStores() {
        return dropdownStores;
    }

    public void setDropdownStores(List<DropdownStoreDef> dropdownStores) {
        this.dropdownStores = dropdownStores;
    }

    public HeaderDef getHeader() {
        return header;
    }

    public void setHeader(HeaderDef header) {
        this.header = header;
    }

    public FooterDef getFooter() {
        return footer;
    }

    public void setFooter(FooterDef footer) {
        this.footer = footer;
    }

    public ToolbarDef getToolbar() {
        return toolbar;
    }

    public void setToolbar(ToolbarDef toolbar) {
        this.toolbar = toolbar;
    }

    public TabGroupDef getTabGroup() {
        return tabGroup;
    }

    public void setTabGroup(TabGroupDef tabGroup) {
        this.tabGroup = tabGroup;
    }
}
