/*
 * Builds popup workbooks in memory, runs the generator with target popup, and checks the per-popup
 * XML, the composer sources, PopupConstants and the popup label file. Each test first calls
 * TestSupport.reset and writes the system workbook from EntityTargetTest, and only then writes
 * excel/popup/popup.xlsx and calls execute, because execute reads builder.properties and the excel
 * directory that those calls set up. popupSheet gives one sheet per popup id, and the first test
 * joins two of them into a single workbook. The second test writes its sheet inline to show that a
 * CompositColumn with no block of its own is dropped.
 */
package com.core.cbx.generator;

import static com.core.cbx.generator.TestSupport.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

/** The popup target: one XML and one composer per popup sheet, and PopupConstants. */
class PopupTargetTest {

    /** A popup sheet: the window, a section of fields, and a toolbar with one menu item. */
    private static Object[] popupSheet(String id, String... fields) {
        // The sheet name comes first as a plain String, which TestSupport.workbook takes as the
        // start of a new sheet. The last row opens the fields element with its header and leaves
        // it open so that field rows can follow.
        Object[] head = {id,
                row("##PopupCustomWin"), row("#begin_attr"), row("", "id", "label"), row("", id, id + " window"),
                row("#end_attr"), row("#begin_elem"), row("", "id", "type"), row("", "find", "Section"),
                row("", "bar", "Toolbar"), row("#end_elem"),
                row("##Toolbar"), row("#begin_attr"), row("", "id"), row("", "bar"), row("#end_attr"),
                row("#begin_elem"), row("", "id", "type"), row("", "menu", "Menubar"), row("#end_elem"),
                row("##Menubar"), row("#begin_attr"), row("", "id"), row("", "menu"), row("#end_attr"),
                row("#begin_elem"), row("", "id", "type", "label"), row("", "ok", "MenuItem", "OK"), row("#end_elem"),
                row("##Section"), row("#begin_attr"), row("", "id", "label"), row("", "find", "Find"), row("#end_attr"),
                row("#begin_elem:fields"), row("", "id", "type", "label")};
        // Holds head, one row per field and one closing row. For example, two fields give
        // head.length + 3 entries.
        Object[] sheet = new Object[head.length + fields.length + 1];
        System.arraycopy(head, 0, sheet, 0, head.length);
        for (int i = 0; i < fields.length; i++) {
            // Each field is typed Text and labelled with its own id, which the label and labelKey
            // assertions below depend on.
            sheet[head.length + i] = row("", fields[i], "Text", fields[i]);
        }
        // Closes the begin_elem:fields block that head left open.
        sheet[sheet.length - 1] = row("#end_elem");
        return sheet;
    }

    @Test
    void writesXmlAndComposerPerPopupAndTheConstants() throws Exception {
        TestSupport.reset("target", "popup");
        EntityTargetTest.systemWorkbook();
        Object[] item = popupSheet("popupItem", "itemNo", "itemName");
        Object[] vendor = popupSheet("popupVendor", "vendorCode");
        // Each array starts with its own sheet name, so joining them gives one workbook with two
        // sheets.
        Object[] book = new Object[item.length + vendor.length];
        System.arraycopy(item, 0, book, 0, item.length);
        System.arraycopy(vendor, 0, book, item.length, vendor.length);
        TestSupport.workbook("excel/popup/popup.xlsx", book);

        new CNTGenerator().execute();

        String xml = TestSupport.read("gen/src/main/webapp/WEB-INF/popup", "popupVendor.xml");
        // The asserted keys follow lbl.<popup>.<section>.<field> and lbl.<popup>.<menubar>.<item>;
        // for example, vendorCode in section find of popupVendor gives
        // lbl.popupVendor.find.vendorCode.
        assertTrue(xml.contains("<popup id=\"popupVendor\" label=\"popupVendor window\" labelKey=\"lbl.popupVendor\">")
                && xml.contains("<field id=\"vendorCode\" label=\"vendorCode\" labelKey=\"lbl.popupVendor.find.vendorCode\"")
                && xml.contains("<menuItem id=\"ok\" label=\"OK\" labelKey=\"lbl.popupVendor.menu.ok\""), xml);
        assertTrue(TestSupport.read("gen/src/main/webapp/WEB-INF/popup", "popupItem.xml").contains("\"itemName\""));

        String constants = TestSupport.read("output/constant/popup", "PopupConstants.java");
        // Each constant name joins the element kind, the popup id and the element id, all upper
        // case, and its value is the element id.
        assertTrue(constants.contains("public static final String POPUP_FIELD_POPUPITEM_ITEMNO = \"itemNo\";")
                && constants.contains("public static final String POPUP_SECTION_POPUPVENDOR_FIND = \"find\";")
                && constants.contains("public static final String POPUP_MENUITEM_POPUPITEM_OK = \"ok\";"), constants);
        String dir = "gen/src/main/java/com/core/cbx/ui/popup/";
        // The two composers are compiled together with PopupConstants, so this fails if they do
        // not compile against each other; run returns 0 only on success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", "output",
                dir + "PopupItemComposer.java", dir + "PopupVendorComposer.java",
                "output/constant/popup/PopupConstants.java"));
        assertTrue(TestSupport.read("gen/src/main/resources/labels", "popup.txt").contains("lbl.popupItem.find.itemNo"));
    }

    @Test
    void compositeColumnWithoutDefinitionIsLeftOut() throws Exception {
        TestSupport.reset("target", "popup");
        EntityTargetTest.systemWorkbook();
        TestSupport.workbook("excel/popup/popup.xlsx", "popupLine",
                row("##PopupCustomWin"), row("#begin_attr"), row("", "id", "label"), row("", "popupLine", "Lines"),
                row("#end_attr"), row("#begin_elem"), row("", "id", "type"), row("", "lines", "Grid"), row("#end_elem"),
                row("##Grid"), row("#begin_attr"), row("", "id", "label"), row("", "lines", "Lines"), row("#end_attr"),
                row("#begin_elem:columns"), row("", "id", "type", "label"), row("", "itemNo", "Text", "Item No"),
                row("", "price", "CompositColumn", "Price"), row("#end_elem"));

        new CNTGenerator().execute();

        String xml = TestSupport.read("gen/src/main/webapp/WEB-INF/popup", "popupLine.xml");
        // price is typed CompositColumn, and no block in the sheet defines it, so only itemNo may
        // reach the XML.
        assertTrue(xml.contains("id=\"itemNo\"") && !xml.contains("\"price\""), xml);
    }
}
