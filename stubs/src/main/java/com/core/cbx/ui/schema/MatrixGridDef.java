/* Stand-in for the platform library: a grid that also has dynamic columns. */
package com.core.cbx.ui.schema;

import java.util.List;

public class MatrixGridDef extends GridDef {

    private List<DynamicColumnDef> dynamicCols;

    public List<DynamicColumnDef> getDynamicCols() {
        return dynamicCols;
    }

    public void setDynamicCols(List<DynamicColumnDef> dynamicCols) {
        this.dynamicCols = dynamicCols;
    }
}
