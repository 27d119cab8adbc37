/*
 * Checks the dataMappingRule target for module m. ruleWorkbook writes a rule sheet with
 * attributes, five field mappings and customized processors, plus a template file under
 * excel/inheritance/template. Each test then runs the generator and reads
 * M_DML_DATA_MAPPING_RULE.sql or the report. Together they cover value quoting and NULL for absent
 * values, conditions keyed by rule and destination field, and the wrapping of a long template
 * line. They also check that a rule may hold at most one preprocessor.
 */
package com.core.cbx.generator;

import static com.core.cbx.generator.TestSupport.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** target=dataMappingRule: one rule per sheet, its field mappings, conditions and processors. */
class DataMappingTargetTest {

    /** One line of about 1,400 characters with commas, longer than the default lineLength of 1000. */
    private static final String TEMPLATE = "<copy from=\"orderNo\", to=\"invoiceNo\"/> it's ".repeat(30);

    /** extraProcessor: one more customizedProcessor row (an empty row is skipped by the parser). */
    private static void ruleWorkbook(String... extraProcessor) throws Exception {
        TestSupport.reset("module", "m", "target", "dataMappingRule");
        TestSupport.workbook("excel/system.xlsx",
                "_system", row("##ProjectInfo"), row("#begin_attr"), row("", "domain"), row("", "/"), row("#end_attr"));
        TestSupport.workbook("excel/inheritance/m_dataMappingRule.xlsx", "orderToInvoice",
                row("##DataMappingRule"), row("#begin_attr"),
                row("", "id", "description", "status", "srcEntityName", "srcEntityVersion", "dstEntityName",
                        "dstEntityVersion", "domain", "effectiveDate"),
                row("", "orderToInvoice", "Order to invoice", "1", "Order", "1", "Invoice", "1", "/", "01-Jan-2020"),
                row("#end_attr"),
                row("#begin_elem:mappingRule"),
                row("", "mappingType*", "srcFieldId", "dstFieldId*", "dstFieldType", "mappingStrategy", "mappedValueType",
                        "mappedValue", "aggregationType", "condition"),
                row("", "Section", "$Root", "$Root", "entity", "", "", "", "", ""),
                row("", "Field", "orderNo", "invoiceNo", "string", "", "Field", "", "", ""),
                row("", "Section", "items", "invoiceItems", "collection", "Multiple", "", "", "", "entity.qty > 0"),
                row("", "Field", "qty", "quantity", "number", "", "Field", "", "", ""),
                row("", "Field", "", "remark", "string", "", "Constant", "copied", "", ""),
                row("#end_elem"),
                row("#begin_elem:customizedProcessor"), row("", "type*", "implementationClass*", "templateName", "templateFile"),
                row("", "PreProcessor", "com.acme.OrderPre", "orderPre", "order_pre.txt"), extraProcessor,
                row("#end_elem"));
        // The PreProcessor row names order_pre.txt, which is written here with the template line
        // plus a trailing newline; that newline shows up before the closing quote in the script.
        new File("excel/inheritance/template").mkdirs();
        Files.write(new File("excel/inheritance/template/order_pre.txt").toPath(),
                (TEMPLATE + "\n").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void writesRuleFieldMappingsConditionAndProcessor() throws Exception {
        ruleWorkbook(row());

        new CNTGenerator().execute();

        String sql = TestSupport.read("output/scripts", "M_DML_DATA_MAPPING_RULE.sql");
        assertTrue(sql.contains("'Order to invoice', '0', '1', 'Invoice', '1', 'orderToInvoice'"), sql);
        // The effectiveDate text 01-Jan-2020 must come out as an Oracle timestamp literal at
        // midnight.
        assertTrue(sql.contains("timestamp'2020-01-01 00:00:00.0'"), sql);
        // Five mappingRule rows, two Section and three Field, give five inserts, so the split
        // yields six pieces.
        assertEquals(5, sql.split("INSERT INTO CNT_FIELD_MAPPING_RULE ").length - 1, sql);
        // The condition on the items section is keyed by the rule id joined directly to the
        // destination field id: orderToInvoice plus invoiceItems.
        assertTrue(sql.contains("'orderToInvoiceinvoiceItems', 'entity.qty > 0'"), sql);
        // the long line breaks after a comma outside the quotes, never inside the template
        assertTrue(sql.contains("'orderPre', '/',\n '" + TEMPLATE.replace("'", "''") + "\n' FROM DUAL;"), sql);
        assertTrue(sql.contains("'PreProcessor', 'com.acme.OrderPre'"), sql);
    }

    /** A rule without description whose first row is a Field, and a rule whose description has a ';'. */
    @Test
    void quotesEveryValueAndWritesNullForMissingOnes() throws Exception {
        ruleWorkbook(row());
        String[] attr = row("", "id", "status", "srcEntityName", "srcEntityVersion", "dstEntityName", "dstEntityVersion",
                "domain", "effectiveDate", "description");
        String[] header = row("", "mappingType*", "srcFieldId", "dstFieldId*", "dstFieldType", "mappedValueType");
        // Writes the same workbook path again with sheets plain and semicolon; the ruleWorkbook
        // call above still supplies the reset and the template file.
        TestSupport.workbook("excel/inheritance/m_dataMappingRule.xlsx",
                "plain", row("##DataMappingRule"), row("#begin_attr"), Arrays.copyOf(attr, 9),
                row("", "plain", "1", "Order", "1", "Invoice", "1", "/", "01-Jan-2020"), row("#end_attr"),
                row("#begin_elem:mappingRule"), header, row("", "Field", "varNo", "variant", "string", "Field"),
                row("#end_elem"),
                "semicolon", row("##DataMappingRule"), row("#begin_attr"), attr,
                row("", "semi", "1", "Order", "1", "Invoice", "1", "/", "01-Jan-2020", "Order; invoice"),
                row("#end_attr"));

        new CNTGenerator().execute();

        String sql = TestSupport.read("output/scripts", "M_DML_DATA_MAPPING_RULE.sql");
        // Present values are quoted, even numbers such as '0', while a missing value is written as
        // a bare NULL.
        assertTrue(sql.contains("'system', 'system', sysdate, '0', '1', NULL, '0'"), sql);
        assertTrue(sql.contains("'Field', 'varNo', 'variant', NULL, 'string', 'Field' FROM DUAL"), sql);
        // The ';' inside the description stays within its quoted value rather than ending the
        // statement.
        assertTrue(sql.contains("'Order; invoice', '0', '1'"), sql);
    }

    @Test
    void twoPreProcessorsStopTheRun() throws Exception {
        // A second PreProcessor row, with empty template cells, gives rule orderToInvoice two
        // preprocessors.
        ruleWorkbook(row("", "PreProcessor", "com.acme.OtherPre", "", ""));

        assertThrows(GenerationException.class, () -> new CNTGenerator().execute());

        String report = TestSupport.read("report", "generation-report_m_");
        assertTrue(report.contains("The number of preprocessor must contain at most one processor in rule orderToInvoice."), report);
        // The failed check stops the run before any script is written, so output/scripts is never
        // created.
        assertFalse(new File("output/scripts").exists());
    }
}
