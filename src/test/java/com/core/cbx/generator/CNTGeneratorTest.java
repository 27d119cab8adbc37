/*
 * Runs the generator end to end, with no target, on workbooks written through TestSupport, then
 * checks the files it leaves. These are the merged and per-sheet XML under temp, the per-workbook
 * XML under xml, and the one report under report. One test shows _override and _extend sheets
 * folding into their base sheet. The other shows that a blank mandatory cell makes execute throw
 * but still leaves a report naming that cell.
 */
package com.core.cbx.generator;

import static com.core.cbx.generator.TestSupport.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/** Parse, merge and report: Main's job with no target. */
class CNTGeneratorTest {

    /**
     * Besides the project sheet, this holds a sheet with no tag row placed before the Field
     * sheets, and a Field sheet with _override and _extend siblings whose rows must fold into it.
     */
    private static void systemWorkbook() throws Exception {
        TestSupport.workbook("excel/system.xlsx",
                "_system", row("##ProjectInfo"), row("#begin_attr"), row("", "domain"), row("", "/"), row("#end_attr"),
                "notes", row("A sheet with no tag row"),
                "field", row("##Field"), row("#begin_elem"), row("", "id*", "label"), row("", "name", "Name"),
                row("#end_elem"),
                "field_override", row("##Field"), row("#begin_elem"), row("", "id*", "label"),
                row("", "code", "Code"), row("#end_elem"),
                "field_extend", row("##Field"), row("#begin_elem"), row("", "id*", "label"),
                row("", "remark", "Remark"), row("#end_elem"));
    }

    @Test
    void parsesMergesAndReports() throws Exception {
        TestSupport.reset();
        systemWorkbook();

        new CNTGenerator().execute();

        String merged = TestSupport.read("temp", "rdt_merged.xml");
        assertTrue(merged.contains("<id>code</id>") && merged.contains("<id>remark</id>"), merged);
        assertFalse(merged.contains("<id>name</id>"), "the override replaces the base sheet");
        assertFalse(merged.contains("id=\"field_override\"") || merged.contains("id=\"field_extend\""), merged);
        assertTrue(TestSupport.read("temp", "rdt.xml").contains("field_extend"));
        // The position attribute joins the workbook file name and the sheet name with a comma.
        assertTrue(TestSupport.read("xml", "system.xml").contains("<sheet id=\"field_extend\" position=\"system.xlsx,field_extend\">"),
                "the sheets after one with no tag row stay in their workbook");
        // Exactly one report file is written for the run.
        assertEquals(1, new File("report").list().length);
    }

    @Test
    void blankMandatoryCellStopsTheRunAndIsReported() throws Exception {
        TestSupport.reset();
        TestSupport.workbook("excel/system.xlsx",
                "_system", row("##ProjectInfo"), row("#begin_attr"), row("", "domain"), row("", "/"), row("#end_attr"),
                "field", row("##Field"), row("#begin_elem"), row("", "id*", "label"), row("", "", "No id"),
                row("#end_elem"));

        assertThrows(GenerationException.class, () -> new CNTGenerator().execute());

        String report = TestSupport.read("report", "generation-report_");
        // B4 is column B, the id* column, on row 4 of sheet field: row 1 is ##Field, row 2
        // #begin_elem, row 3 the header and row 4 the row with the empty id.
        assertTrue(report.contains("[system.xlsx, field, B4] - Mandatory attribute missing;"), report);
    }
}
