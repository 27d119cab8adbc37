/*
 * Checks the form target for module order. From a form workbook, plus the system and Order entity
 * workbooks from EntityTargetTest, it writes order_form_1.xml, an OrderComposer class, a DML
 * script of CNT_FIELD_PATH rows and a labels file. The main test reads the XML with XPath and ties
 * the other outputs to it. The other two show that too many header fields stop the run, and that a
 * form sheet without ##Form is only reported.
 */
package com.core.cbx.generator;

import static com.core.cbx.generator.TestSupport.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** The form target: form XML, composer class, field-path DML and labels from a form workbook. */
class FormTargetTest {

    /** excel/form/order_form.xlsx: header fields, toolbar with a menubar, a tab with a section and a grid. */
    private static void formWorkbook(String... headerFields) throws Exception {
        // rows mixes the sheet name form with row arrays; each header field goes inside the
        // Header's element block as a Text field labelled "<id> label".
        List<Object> rows = new ArrayList<Object>(Arrays.asList("form",
                row("##Form"), row("#begin_attr"), row("", "id", "label", "module", "version"),
                row("", "orderForm", "Order", "order", "1"), row("#end_attr"),
                row("##Header"), row("#begin_attr"), row("", "id"), row("", "header"), row("#end_attr"),
                row("#begin_elem"), row("", "id", "type", "label")));
        for (String field : headerFields) {
            rows.add(row("", field, "Text", field + " label"));
        }
        rows.addAll(Arrays.asList(row("#end_elem"),
                row("##Toolbar"), row("#begin_attr"), row("", "id"), row("", "toolbar"), row("#end_attr"),
                row("#begin_elem"), row("", "id", "type"), row("", "mainMenu", "Menubar"), row("#end_elem"),
                row("##Menubar"), row("#begin_attr"), row("", "id"), row("", "mainMenu"), row("#end_attr"),
                row("#begin_elem"), row("", "id", "type", "label"), row("", "save", "MenuItem", "Save"),
                row("", "print", "MenuItem", "Print"), row("#end_elem"),
                row("##TabGroup"), row("#begin_attr"), row("", "id"), row("", "tabGroup"), row("#end_attr"),
                row("#begin_elem"), row("", "id", "type"), row("", "tabMain", "Tab"), row("#end_elem"),
                row("##Tab"), row("#begin_attr"), row("", "id", "label"), row("", "tabMain", "Main"), row("#end_attr"),
                row("#begin_elem"), row("", "id", "type"), row("", "general", "Section"), row("", "lines", "Grid"),
                row("#end_elem"),
                row("##Section"), row("#begin_attr"), row("", "id", "label"), row("", "general", "General"),
                row("#end_attr"),
                row("#begin_elem:fields"), row("", "id", "type", "label", "data"),
                row("", "status", "RadioGroup", "Status", "D:Draft,R:In Review"), row("#end_elem"),
                row("#begin_elem:buttons"), row("", "id", "type", "label"), row("", "copy", "Button", "Copy"),
                row("#end_elem"),
                row("##Grid"), row("#begin_attr"), row("", "id", "label", "entityName"),
                row("", "lines", "Lines", "OrderLine"), row("#end_attr"),
                row("#begin_elem:columns"), row("", "id", "type", "label"), row("", "itemNo", "Text", "Item No"),
                row("", "qty", "Number", "Qty"), row("#end_elem")));
        TestSupport.workbook("excel/form/order_form.xlsx", rows.toArray());
    }

    private static int count(Document doc, String xpath) throws Exception {
        // Wrapping the path in count() makes XPath return the number of matching nodes as a
        // Number, zero when nothing matches.
        return ((Number) XPathFactory.newInstance().newXPath().evaluate("count(" + xpath + ")", doc,
                XPathConstants.NUMBER)).intValue();
    }

    @Test
    void writesFormXmlComposerDmlAndLabels() throws Exception {
        TestSupport.reset("module", "order", "target", "form");
        EntityTargetTest.systemWorkbook();
        // The header fields orderNo, orderDate and vendor are Order's fields, and the DML names
        // entity Order for them.
        EntityTargetTest.orderWorkbook("string-s");
        formWorkbook("orderNo", "orderDate", "vendor");

        new CNTGenerator().execute();

        File xml = new File("gen/src/main/webapp/WEB-INF/form/order_form_1.xml");
        Document form = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
        assertEquals(3, count(form, "/form[@module='order']/header/items/field[@labelKey]"));
        // Label keys join module, container ids and item id with dots, so the print item of
        // menubar mainMenu gets lbl.order.mainMenu.print; the union must match both menu items.
        assertEquals(2, count(form, "/form/toolbar/items/menubar/menus/menuItem[@labelKey='lbl.order.mainMenu.print']"
                + " | /form/toolbar/items/menubar/menus/menuItem[@labelKey='lbl.order.mainMenu.save']"));
        String tab = "/form/tabGroup/tabs/tab[@labelKey='lbl.order.tabMain']/items";
        // The RadioGroup data D:Draft,R:In Review keeps only the codes before each colon, giving
        // D,R; the texts go to the labels file.
        assertEquals(1, count(form, tab + "/section/fields/field[@id='status'][@data='D,R']"));
        // The section's buttons block ends up under buttonbar/fields, with the tab and section ids
        // in its label key.
        assertEquals(1, count(form, tab + "/section/buttonbar/fields/field[@labelKey='lbl.order.tabMain.general.copy']"));
        assertEquals(2, count(form, tab + "/grid[@entityName='OrderLine']/columns/column"));

        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", "output",
                "gen/src/main/java/com/core/cbx/order/form/OrderComposer.java"));

        String dml = TestSupport.read("output/scripts/dml", "DML_ENTITY_");
        // Each element anywhere under the form root, containers and items alike, gives one
        // CNT_FIELD_PATH insert; the \s in the pattern matches the whitespace after the table
        // name.
        assertEquals(count(form, "/form//*"), dml.split("INSERT INTO CNT_FIELD_PATH\\s").length - 1);
        // The row lists Order, orderNo, field, the label key, order.header and the element's XPath
        // from the form root, with each quote doubled for the SQL literal.
        assertTrue(dml.contains("'Order', 'orderNo', 'field', 'lbl.order.header.orderNo', 'order.header', "
                + "'/form[@id=''orderForm'']/header[@id=''header'']/items/field[@id=''orderNo'']'"), dml);
        assertTrue(dml.contains("'OrderLine', 'qty', 'column'"), dml);

        String labels = TestSupport.read("gen/src/main/resources/labels", "order.txt");
        // Each radio option gets its own key, the status key plus its code, with the option text
        // as its label; grid columns use the tab and grid ids.
        assertTrue(labels.contains("lbl.order.tabMain.general.status.R") && labels.contains("In Review")
                && labels.contains("lbl.order.tabMain.lines.itemNo"), labels);
    }

    @Test
    void sixHeaderFieldsStopTheRun() throws Exception {
        TestSupport.reset("module", "order", "target", "form");
        EntityTargetTest.systemWorkbook();
        // Six header fields are one over the five this check allows.
        formWorkbook("f1", "f2", "f3", "f4", "f5", "f6");

        assertThrows(GenerationException.class, () -> new CNTGenerator().execute());

        // Row 6 of sheet form is the ##Header row, since ##Form, #begin_attr, names, values and
        // #end_attr take rows 1 to 5.
        assertTrue(TestSupport.read("report", "generation-report_")
                .contains("[order_form.xlsx, form, 6] - The header fields should less than 5"));
    }

    @Test
    void formSheetWithoutFormIsReported() throws Exception {
        TestSupport.reset("module", "order", "target", "form");
        EntityTargetTest.systemWorkbook();
        TestSupport.workbook("excel/form/order_form.xlsx", "form", row("##Header"), row("#begin_attr"), row("", "id"),
                row("", "header"), row("#end_attr"));

        // Unlike the header field limit, this error lets execute return normally, and the report
        // still names the sheet.
        new CNTGenerator().execute();

        assertTrue(TestSupport.read("report", "generation-report_").contains("No Form is defined in sheet form"));
    }
}
