/*
 * Mutable value holder naming a spot in a spreadsheet: the workbook, the worksheet within it and a
 * cell reference, all kept as plain strings with no checks.
 */
package com.core.cbx.generator;

public class Position {
    private String excel;
    private String worksheet;
    private String cellRef;

    public Position(String excel, String worksheet, String cellRef) {
        this.excel = excel;
        this.worksheet = worksheet;
        this.cellRef = cellRef;
    }

    public String getExcel() {
        return excel;
    }

    public void setExcel(String excel) {
        this.excel = excel;
    }

    public String getWorksheet() {
        return worksheet;
    }

    public void setWorksheet(String worksheet) {
        this.worksheet = worksheet;
    }

    public String getCellRef() {
        return cellRef;
    }

    public void setCellRef(String cellRef) {
        this.cellRef = cellRef;
    }

}
