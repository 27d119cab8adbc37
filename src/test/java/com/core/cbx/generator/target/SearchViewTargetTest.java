/*
 * Writes an order view workbook with one advanced search and two views, runs the generator for the
 * searchView target and checks its outputs. Those are the advanced-search and view DML scripts, a
 * constants class and a label file. viewWorkbooks is also called by ExportTemplateGeneratorTest,
 * which loads the view script for its own run. The first test counts rows by INSERT markers, loads
 * the view script twice and compiles the constants. The second blanks the first view's queryId and
 * checks that the run fails before any output is written.
 */
package com.core.cbx.generator.target;

import static com.core.cbx.generator.TestSupport.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

import com.core.cbx.database.DaoFactory;
import com.core.cbx.generator.CNTGenerator;
import com.core.cbx.generator.GenerationException;
import com.core.cbx.generator.TestSupport;

/** target=searchView: the advanced-search and view scripts, the view constants and the view labels. */
public class SearchViewTargetTest {

    /** One AdvancedSearch of two fields and two views; the first view's queryId is given as queryId. */
    public static void viewWorkbooks(String queryId) throws Exception {
        // Each row begins with an empty cell, and both views' columns blocks share the one columns
        // header.
        TestSupport.workbook("excel/system.xlsx",
                "_system", row("##ProjectInfo"), row("#begin_attr"), row("", "domain"), row("", "/"), row("#end_attr"));
        String[] columns = {"", "id*", "type", "label", "mappedField", "width", "visibility", "defaultSorting",
            "sortingIndex"};
        // orderView takes its queryId from the argument and links orderSearch through
        // advancedSearchId, while shipView has a fixed queryId and no search link. Only orderNo
        // sets defaultSorting ASC.
        TestSupport.workbook("excel/searchView/order_view.xlsx",
                "search", row("##AdvancedSearch"), row("#begin_attr"), row("", "id", "label"),
                row("", "orderSearch", "Order Search"), row("#end_attr"),
                row("#begin_elem"), row("", "id*", "type", "label", "mappedField"),
                row("", "orderNo", "Text", "Order No", "ORDER_NO"), row("", "status", "CodeList", "Status", "STATUS"),
                row("#end_elem"),
                "orderView", row("##ViewDefinition"), row("#begin_attr"),
                row("", "id", "label", "moduleId", "queryId", "advancedSearchId"),
                row("", "orderView", "Orders", "order", queryId, "orderSearch"), row("#end_attr"),
                row("#begin_elem:options"), row("", "id*", "value"), row("", "PAGE_SIZE", "20"), row("#end_elem"),
                row("#begin_elem:actions"), row("", "id*", "type", "label", "buttonGroup"),
                row("", "openDoc", "openDoc", "Open", "main"), row("#end_elem"),
                row("#begin_elem:columns"), columns,
                row("", "orderNo", "Text", "Order No", "ORDER_NO", "120px", "1", "ASC", "1"),
                row("", "status", "CodeList", "Status", "STATUS", "60px", "2"), row("#end_elem"),
                "shipView", row("##ViewDefinition"), row("#begin_attr"), row("", "id", "label", "moduleId", "queryId"),
                row("", "shipView", "Shipments", "order", "listShipments"), row("#end_attr"),
                row("#begin_elem:options"), row("", "id*", "value"), row("", "SHOW_ROWNUM", "1"), row("#end_elem"),
                row("#begin_elem:actions"), row("", "id*", "type", "label"), row("", "refresh", "refresh", "Refresh"),
                row("#end_elem"),
                row("#begin_elem:columns"), columns, row("", "shipNo", "Text", "Ship No", "SHIP_NO", "80px", "1"),
                row("#end_elem"));
    }

    @Test
    void writesScriptsConstantsAndLabels() throws Exception {
        TestSupport.reset("module", "order", "target", "searchView", "linguals", "en_US");
        viewWorkbooks("listOrders");

        new CNTGenerator().execute();

        String dir = "output/scripts/dml";
        String search = TestSupport.read(dir, "DML_ADVANCED_SEARCH_order_");
        String view = TestSupport.read(dir, "DML_VIEW_order_");
        // The NOT EXISTS guard lets each search insert skip a row already present.
        assertTrue(search.contains("FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM CNT_ADVANCED_SEARCH WHERE"), search);
        // split without a limit drops trailing empty pieces, which does no harm here because each
        // marker is followed by its values.
        assertEquals(2, search.split("INSERT INTO CNT_ADVANCED_SEARCH_COLUMN").length - 1, search);
        // The trailing space keeps CNT_VIEW_COLUMN and CNT_VIEW_SORTING out of this count.
        assertEquals(2, view.split("INSERT INTO CNT_VIEW ").length - 1, view);
        // Four columns: orderNo, status, the hidden statusName and shipNo. The one sorting row
        // comes from orderNo's ASC.
        assertEquals(4, view.split("INSERT INTO CNT_VIEW_COLUMN ").length - 1, view);
        assertEquals(1, view.split("INSERT INTO CNT_VIEW_SORTING ").length - 1, view);
        // The CodeList column gives a code row and a hidden name row twice as wide.
        assertTrue(view.contains("'statusName'") && view.contains("'STATUS_NAME'") && view.contains("'120px'"), view);

        // The scripts load back into the database, and a rerun replaces rather than duplicates.
        TestSupport.runScript(search + view + view);
        // The counts 2, 4 and 2 match a single load, so loading the view script a second time left
        // no duplicate rows.
        try (Connection conn = DaoFactory.getInstance().getConnection(); ResultSet rs = conn.createStatement()
                .executeQuery("SELECT (SELECT COUNT(*) FROM CNT_VIEW), (SELECT COUNT(*) FROM CNT_VIEW_COLUMN),"
                        + " (SELECT COUNT(*) FROM CNT_ADVANCED_SEARCH_COLUMN) FROM DUAL")) {
            rs.next();
            assertEquals("2 4 2", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3));
        }

        String constants = TestSupport.read("output/constant/view", "SearchViewConstants.java");
        assertTrue(constants.startsWith("package constant.view;"), constants);
        // The generated class must compile on its own: run returns 0 only when javac reports no
        // errors, and -d temp keeps the class file out of the output tree.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", "temp",
                "output/constant/view/SearchViewConstants.java"));
        // The expected name joins VIEW, the underscored view id and the underscored column id, so
        // orderView and statusName give VIEW_ORDER_VIEW_STATUS_NAME.
        assertTrue(constants.contains("VIEW_ORDER_VIEW_STATUS_NAME = \"statusName\";"), constants);
        String labels = TestSupport.read("gen/src/main/resources/labels", "view.txt");
        // Labels are expected for the search, for the views and for the code-list column.
        assertTrue(labels.contains("Order Search") && labels.contains("Shipments") && labels.contains("Status (Code)"),
                labels);
    }

    @Test
    void emptyQueryIdStopsTheRun() throws Exception {
        TestSupport.reset("module", "order", "target", "searchView");
        viewWorkbooks("");

        assertThrows(GenerationException.class, () -> new CNTGenerator().execute());

        // Row 1 of the orderView sheet is its ##ViewDefinition marker, the row the report names
        // for the blank queryId.
        assertTrue(TestSupport.read("report", "generation-report_")
                .contains("[order_view.xlsx, orderView, 1] - Cannot found the attribute - \"queryId\" of ViewDefinition."));
        // The failed check stops the run before the output directory is created.
        assertFalse(new File("output").exists());
    }
}
