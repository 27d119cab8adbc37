/* Stand-in for the platform library: the data store of a dropdown. */
package com.core.cbx.ui.schema;

public class DropdownStoreDef extends GenericDef {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
