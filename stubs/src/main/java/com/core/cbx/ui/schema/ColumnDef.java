/* Stand-in for the platform library: a grid column. */
package com.core.cbx.ui.schema;

public class ColumnDef extends GenericDef {

    private String type;
    private String winTitle;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getWinTitle() {
        return winTitle;
    }

    public void setWinTitle(String winTitle) {
        this.winTitle = winTitle;
    }
}
