/* Stand-in for the platform library: a column of a search view, as CNT_VIEW_COLUMN stores it. */
package com.core.cbx.view.entity;

public class ViewColumn {

    private String fieldId;
    private String columnWidth;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getColumnWidth() {
        return columnWidth;
    }

    public void setColumnWidth(String columnWidth) {
        this.columnWidth = columnWidth;
    }


}
