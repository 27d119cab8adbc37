/*
 * Tests the system target, which writes navigation, audit-template and sequence scripts to
 * output/sql and navigation labels to the label directory. systemWorkbook writes a fixed
 * system.xlsx whose seqDef block is left open so each test can supply its own sequence rows. The
 * first test checks statement counts and values in all three scripts and the label lines. The
 * second shows that bad sequence rows fail the run, are reported by sheet and row, and leave no
 * output/sql directory. The third checks that an audit sheet without the auditExtraValue column
 * still writes the config row but no field rows.
 */
package com.core.cbx.generator;

import static com.core.cbx.generator.TestSupport.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The system target: navigation, audit template and sequence scripts, and the navigation labels. */
class SystemTargetTest {

    /** system.xlsx: two navigation modules, three entries, one audit action, and the given sequences. */
    private static void systemWorkbook(String[]... seqRows) throws Exception {
        TestSupport.reset("target", "system");
        // The seqDef block ends with its header row and no #end_elem, so that the caller's rows
        // can be added after it.
        List<Object> rows = new ArrayList<Object>(Arrays.asList(
            "_system", row("##ProjectInfo"), row("#begin_attr"), row("", "domain"), row("", "shop"), row("#end_attr"),
            "navi", row("##NaviModule"), row("#begin_elem"), row("", "id", "label", "dashboardLabel", "modules", "isDefault"),
            row("", "mSales", "Sales", "Sales board", "order", "TRUE"), row("", "mAdmin", "Admin", "", "", ""),
            row("#end_elem"),
            row("##NaviEntry"), row("#begin_elem"), row("", "id", "label", "type", "parentId", "defaultForModule"),
            row("", "eOrders", "Orders", "Entry", "mSales", "order"), row("", "eQuotes", "Quotes", "Entry", "mSales", ""),
            row("", "eUsers", "Users", "Entry", "mAdmin", ""), row("#end_elem"),
            row("##NaviDefault"), row("#begin_elem"), row("", "id", "type", "region"),
            row("", "eOrders", "entry", "center"), row("#end_elem"),
            "auditTemplate", row("##Action"), row("#begin_elem"),
            row("", "actionId", "accessObject", "auditTemplateId", "auditExtraValue", "auditCustomizedHandler"),
            row("", "approve", "order", "tplApprove", "orderNo,vendor", "com.x.Handler"), row("#end_elem"),
            "seqDef", row("##SeqDef"), row("#begin_elem"),
            row("", "seqId", "startWith", "maxValue", "incrementBy", "cycle", "cacheSize")));
        rows.addAll(Arrays.asList(seqRows));
        // Closes the seqDef element after the caller's rows.
        rows.add(row("#end_elem"));
        TestSupport.workbook("excel/system.xlsx", rows.toArray());
    }

    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void writesNaviAuditAndSequenceScripts() throws Exception {
        // ORDER_NO sets every column except maxValue, while QUOTE_NO leaves every value blank to
        // show the defaults asserted below.
        systemWorkbook(row("", "ORDER_NO", "100", "", "1", "Y", "20"), row("", "QUOTE_NO", "", "", "", "", ""));

        new CNTGenerator().execute();

        String navi = TestSupport.read("output/sql", "init_navi_data.sql");
        // One insert per navigation module, each with label key lbl.navi.module.<id>.
        assertEquals(2, count(navi, "INSERT INTO cnt_navi_module ("), navi);
        assertTrue(navi.contains("'lbl.navi.module.mSales'") && navi.contains("'lbl.navi.module.mAdmin'"), navi);
        assertEquals(3, count(navi, "INSERT INTO cnt_navi_entry ("), navi);
        for (String entry : new String[] {"eOrders", "eQuotes", "eUsers"}) {
            assertTrue(navi.contains("NAVI_ENTRY_ID = '" + entry + "' AND DOMAIN_ID = 'shop'"), entry);
        }
        // Exactly one module-navigation map row is expected for this workbook.
        assertEquals(1, count(navi, "INSERT INTO CNT_MODULE_NAVI_MAP ("), navi);
        assertTrue(navi.contains("INSERT INTO CNT_NAVI_DEFAULT (") && navi.contains("'eOrders'"), navi);

        String audit = TestSupport.read("output/sql", "audit_template.sql");
        assertEquals(1, count(audit, "INSERT INTO CNT_AUDIT_CONFIG ("), audit);
        assertTrue(audit.contains("'approve'") && audit.contains("'tplApprove'") && audit.contains("'com.x.Handler'"), audit);
        // The auditExtraValue "orderNo,vendor" gives two field rows, one per comma-separated name.
        assertEquals(2, count(audit, "INSERT INTO CNT_AUDIT_CONFIG_FIELD ("), audit);
        assertTrue(audit.contains("'orderNo'") && audit.contains("'vendor'"), audit);

        String seq = TestSupport.read("output/sql", "update_sequence.sql");
        assertEquals(2, count(seq, "INSERT INTO CNT_SEQ_DEF ("), seq);
        // ORDER_NO's blank maxValue is written as 999999, and its other values are passed through.
        assertTrue(seq.contains("START_WITH = 100, MAX_VALUE = 999999, INCREMENT_BY = 1, CYCLE = 'Y', CACHE_SIZE = 20"), seq);
        // QUOTE_NO's blanks become START_WITH 1 and MAX_VALUE NULL.
        assertTrue(seq.contains("'QUOTE_NO', 1, SYSTIMESTAMP") && seq.contains("START_WITH = 1, MAX_VALUE = NULL,"), seq);

        String labels = TestSupport.read("gen/src/main/resources/labels", "system.txt");
        // Each label line holds the key, type, group, locale and text, separated by tabs.
        assertTrue(labels.contains("lbl.navi.entry.eUsers\tlabel\tsystem\ten_US\tUsers"), labels);
        assertTrue(labels.contains("lbl.dashboard.module.mSales\tlabel\tsystem\ten_US\tSales board"), labels);
    }

    @Test
    void blankRepeatedSeqIdAndUnknownCycleStopTheRun() throws Exception {
        // In the seqDef sheet the sequence rows start at row 4, so the blank id is row 5, the
        // repeated ORDER_NO is row 6 and INV_NO with cycle Q is row 7.
        systemWorkbook(row("", "ORDER_NO", "1", "", "", "", ""), row("", "", "1", "", "", "", ""),
                row("", "ORDER_NO", "1", "", "", "", ""), row("", "INV_NO", "1", "", "", "Q", ""));

        assertThrows(GenerationException.class, () -> new CNTGenerator().execute());

        String report = TestSupport.read("report", "generation-report_");
        // The asserted messages must match the generator's wording character for character.
        assertTrue(report.contains("[system.xlsx, seqDef, 5] - The seqId can't not be null!"), report);
        assertTrue(report.contains("[system.xlsx, seqDef, 6] - The seqId ORDER_NO is not unique!"), report);
        assertTrue(report.contains("[system.xlsx, seqDef, 7] - The value of cycle is invalid."), report);
        // The failed run leaves no output/sql directory behind.
        assertFalse(new File("output/sql").exists());
    }

    @Test
    void auditActionWithoutExtraValueColumnHasNoFieldRows() throws Exception {
        TestSupport.reset("target", "system");
        // The auditTemplate sheet has no auditExtraValue column at all.
        TestSupport.workbook("excel/system.xlsx",
            "_system", row("##ProjectInfo"), row("#begin_attr"), row("", "domain"), row("", "shop"), row("#end_attr"),
            "auditTemplate", row("##Action"), row("#begin_elem"), row("", "actionId", "accessObject", "auditTemplateId"),
            row("", "approve", "order", "tplApprove"), row("#end_elem"));

        new CNTGenerator().execute();

        String audit = TestSupport.read("output/sql", "audit_template.sql");
        assertEquals(1, count(audit, "INSERT INTO CNT_AUDIT_CONFIG ("), audit);
        assertEquals(0, count(audit, "INSERT INTO CNT_AUDIT_CONFIG_FIELD ("), audit);
    }
}
