/* Stand-in for the platform library: a form field or button. */
package com.core.cbx.ui.schema;

public class FieldDef extends GenericDef {

    private String type;
    private String data;
    private String winTitle;
    private Boolean showHint;
    private String hintLabel;
    private String action;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getWinTitle() {
        return winTitle;
    }

    public void setWinTitle(String winTitle) {
        this.winTitle = winTitle;
    }

    public Boolean getShowHint() {
        return showHint;
    }

    public void setShowHint(Boolean showHint) {
        this.showHint = showHint;
    }

    public String getHintLabel() {
        return hintLabel;
    }

    public void setHintLabel(String hintLabel) {
        this.hintLabel = hintLabel;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
