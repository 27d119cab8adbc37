/* Stand-in for the platform library: a grid of columns over an entity, with an optional button bar. */
package com.core.cbx.ui.schema;

import java.util.List;

public class GridDef extends AbstractGroupDef {

    private String entityName;
    private Boolean showHint;
    private String hintLabel;
    private List<ColumnDef> columns;
    private ButtonbarDef buttonbar;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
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

    public List<ColumnDef> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnDef> columns) {
        this.columns = columns;
    }

    public ButtonbarDef getButtonbar() {
        return buttonbar;
    }

    public void setButtonbar(ButtonbarDef buttonbar) {
        this.buttonbar = buttonbar;
    }
}
