/* Stand-in for the platform library: a bar of links. */
package com.core.cbx.ui.schema;

import java.util.List;

public class LinkbarDef extends GenericDef {

    private List<LinkDef> items;

    public List<LinkDef> getItems() {
        return items;
    }

    public void setItems(List<LinkDef> items) {
        this.items = items;
    }
}
