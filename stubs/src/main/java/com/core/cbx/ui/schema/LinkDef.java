/* Stand-in for the platform library: one link. */
package com.core.cbx.ui.schema;

public class LinkDef extends GenericDef {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
