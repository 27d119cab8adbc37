/*
 * Builds an order module's workbooks and database rows, runs the generator for the validation
 * target and checks the SQL it writes. orderModule seeds the root domain, the Order and OrderLine
 * field definitions and the isDraft condition. validationWorkbook adds two profiles, two rules and
 * one field sheet per rule, all pointing at those entities. The first test counts each kind of
 * INSERT and loads the script back into the seeded database. The second swaps in a rule class that
 * is no validator, then checks that the run fails, reports the cell and writes no script.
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

/** The validation target: excel/validation/order_validation.xlsx to output/order_validation.sql. */
class ValidationTargetTest {

    /**
     * Package of the sample rule classes; the rule sheet names each class by this prefix plus its
     * simple name.
     */
    private static final String PKG = "com.core.cbx.sample.validator.";

    /** system.xlsx (root domain), Order (version 2) / OrderLine definitions of module order and condition isDraft. */
    static void orderModule() throws Exception {
        // In these workbook calls a plain string opens a sheet and each array after it fills one
        // row. The ProjectInfo block sets domain "/", the domain the isDraft condition row below
        // is stored under.
        TestSupport.workbook("excel/system.xlsx",
                "_system", row("##ProjectInfo"), row("#begin_attr"), row("", "domain"), row("", "/"), row("#end_attr"));
        // These rows supply the field paths the output uses; the OrderLine qty row is what the
        // test later finds as 'entity.lines.qty'.
        TestSupport.runScript("INSERT INTO CNT_ENTITY_DEFINITION (ID, ENTITY_NAME, ENTITY_VERSION, MODULE, TYPE)"
                + " VALUES ('o', 'Order', 2, 'order', 'main'), ('l', 'OrderLine', 1, 'order', NULL);\n"
                + "INSERT INTO CNT_FIELD_DEFINITION (ID, PARENT_ID, FIELD_ID, FIELD_TYPE, ENTITY_LOOKUP, FIELD_PATH,"
                + " LINE_NO) VALUES ('o1', 'o', 'orderNo', 'string-s', NULL, 'entity.orderNo', '1'),"
                + " ('o2', 'o', 'buyer', 'string-s', NULL, 'entity.buyer', '2'),"
                + " ('o3', 'o', 'lines', 'collection', 'OrderLine', 'entity.lines', '3'),"
                + " ('l1', 'l', 'qty', 'integer', NULL, 'entity.lines.qty', '1');\n"
                + "INSERT INTO CNT_CONDITION (ID, DOMAIN_ID, NAME, IS_LATEST) VALUES ('c', '/', 'isDraft', 1);");
    }

    /** A ValidationField block of one profile: its header row and field rows. */
    private static List<Object> block(String profileId, String[] header, String[]... fields) {
        // The list is typed Object because validationWorkbook mixes sheet names with row arrays in
        // it. It copies Arrays.asList because that list has a fixed size and could not take the
        // field rows.
        List<Object> rows = new ArrayList<Object>(Arrays.asList(row("##ValidationField"), row("#begin_attr"),
                row("profileId"), row(profileId), row("#end_attr"), row("#begin_elem"), header));
        rows.addAll(Arrays.asList(fields));
        rows.add(row("#end_elem"));
        return rows;
    }

    /** Two profiles of Order, rules Mandatory and Length (the latter with the given class), fields for each. */
    static void validationWorkbook(String lengthClass) throws Exception {
        String[] fieldHeader = row("entityName", "fieldId", "condition", "conditionType", "enabled");
        String[] lengthHeader = row("entityName", "fieldId", "condition", "conditionType", "enabled", "maxLength");
        // Sheet order is ValidationProfile, ValidationRule, then one field sheet named after each
        // rule type. P1 carries condition isDraft and P2 none.
        List<Object> rows = new ArrayList<Object>(Arrays.asList(
                "ValidationProfile", row("##ValidationProfile"), row("#begin_elem"),
                row("id", "profileName", "entityName", "entityVer", "action", "condition", "priority", "maxError",
                        "consolidateError", "ignoreCustomField", "enabled"),
                row("P1", "orderSave", "Order", "2", "save", "isDraft", "1", "10", "Y", "", "Y"),
                row("P2", "orderSubmit", "Order", "2", "submit", "", "2", "0", "", "Y", "Y"), row("#end_elem"),
                "ValidationRule", row("##ValidationRule"), row("#begin_elem"), row("type", "className", "condition", "enabled"),
                row("Mandatory", PKG + "MandatoryValidator", "", "Y"), row("Length", lengthClass, "", "Y"),
                row("#end_elem"), "Mandatory"));
        // Mandatory gives three field rows: orderNo of P1 (enabled N), buyer of P1 under condition
        // isDraft, and qty of OrderLine for P2.
        rows.addAll(block("P1", fieldHeader, row("Order", "orderNo", "", "", "N"),
                row("Order", "buyer", "isDraft", "1", "Y")));
        rows.addAll(block("P2", fieldHeader, row("OrderLine", "qty", "", "", "Y")));
        rows.add("Length");
        // Each Length row adds a maxLength column, expected to become one parameter row: 20 for P1
        // and 50 for P2.
        rows.addAll(block("P1", lengthHeader, row("Order", "orderNo", "", "", "Y", "20")));
        rows.addAll(block("P2", lengthHeader, row("Order", "buyer", "", "", "Y", "50")));
        TestSupport.workbook("excel/validation/order_validation.xlsx", rows.toArray());
    }

    /**
     * Counts the literal occurrences of part. quote keeps regex characters in part literal, and
     * limit -1 keeps trailing empty pieces. For example, "aXbX" split on "X" gives three pieces
     * and a count of 2, where the default limit would drop the last piece and give 1.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void writesProfileRuleFieldAndParameterRows() throws Exception {
        TestSupport.reset("module", "order", "target", "validation");
        orderModule();
        validationWorkbook(PKG + "LengthValidator");

        new CNTGenerator().execute();

        String sql = TestSupport.read("output", "order_validation.sql");
        // Five field rows are three from Mandatory plus two from Length, so the orderNo row with
        // enabled N is written too. The trailing newline keeps CNT_VALIDATION_FIELD_PARAM out of
        // this count.
        assertEquals(2, count(sql, "INSERT INTO CNT_VALIDATION_PROFILE"), sql);
        assertEquals(4, count(sql, "INSERT INTO CNT_VALIDATION_RULE"), sql);
        assertEquals(5, count(sql, "INSERT INTO CNT_VALIDATION_FIELD\n"), sql);
        assertEquals(2, count(sql, "INSERT INTO CNT_VALIDATION_FIELD_PARAM"), sql);
        assertTrue(sql.contains("'orderSave', 'orderSave', 'Order', 2, 'save', 1"), sql);
        assertTrue(sql.contains("'Length', '" + PKG + "LengthValidator', 1"), sql);
        assertTrue(sql.contains("'OrderLine', 'qty', 'entity.lines.qty', 1, 1, NULL, 1);"), sql);
        assertTrue(sql.contains("'maxLength', '50');"), sql);
        // Two condition lookups, both naming isDraft in domain '/': one for profile P1 and one for
        // P1's buyer field.
        assertEquals(2, count(sql, "FROM CNT_CONDITION WHERE DOMAIN_ID = '/' AND NAME = 'isDraft'"), sql);
        // Running the script against the seeded tables checks that it executes there, not only
        // that its text matches.
        TestSupport.runScript(sql);
    }

    @Test
    void ruleClassThatIsNoValidatorStopsTheRun() throws Exception {
        TestSupport.reset("module", "order", "target", "validation");
        orderModule();
        validationWorkbook("java.lang.String");

        assertThrows(GenerationException.class, () -> new CNTGenerator().execute());

        // The cell [.., ValidationRule, 5] counts the sheet's rows from 1: the ##ValidationRule
        // marker, #begin_elem, the header, Mandatory, then Length at row 5.
        String report = TestSupport.read("report", "generation-report_");
        assertTrue(report.contains("[order_validation.xlsx, ValidationRule, 5] - the class name [java.lang.String] is invalid."),
                report);
        // No script file may appear once a rule class fails the check.
        assertFalse(new File("output/order_validation.sql").exists());
    }
}
