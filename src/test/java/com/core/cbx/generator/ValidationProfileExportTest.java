/*
 * Tests the exportValidationProfile target, which reads validation profiles from the database back
 * into workbooks under output. Each test first runs the validation target on the sample order
 * workbooks and loads its script, then switches the target in builder.properties with target() so
 * that the export runs against the same database. The first test checks the exported cells and
 * then feeds the workbook back to the validation target to show that it gives the same SQL once
 * generated ids are masked. The second moves one profile to OrderLine and expects one workbook per
 * entity.
 */
package com.core.cbx.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

/** The exportValidationProfile target: profiles in the database to output/order_validation.xlsx. */
class ValidationProfileExportTest {

    /** Switches the target in builder.properties, keeping the database of the run before. */
    private static void target(String target) throws Exception {
        Path properties = new File("builder.properties").toPath();
        String text = new String(Files.readAllBytes(properties), StandardCharsets.UTF_8);
        // Only the target line is rewritten, using multiline mode so ^ and $ match each line;
        // db.url stays as it was, so the next run sees the data already loaded.
        Files.write(properties, text.replaceAll("(?m)^target=.*$", "target=" + target).getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the validation target; its script with the generated ids masked. */
    private static String validationSql() throws Exception {
        new CNTGenerator().execute();
        // Each quoted 32-character hex string is replaced with '<id>', so two runs that generate
        // different ids still compare equal.
        return TestSupport.read("output", "order_validation.sql").replaceAll("'[0-9a-f]{32}'", "'<id>'");
    }

    @Test
    void exportsLoadedProfilesToAWorkbookThatReadsBackToTheSameSql() throws Exception {
        TestSupport.reset("module", "order", "target", "validation");
        ValidationTargetTest.orderModule();
        ValidationTargetTest.validationWorkbook("com.core.cbx.sample.validator.LengthValidator");
        String sql = validationSql();
        // Loads the unmasked script, because the masked text in sql is only for comparison.
        TestSupport.runScript(TestSupport.read("output", "order_validation.sql"));

        target("exportValidationProfile");
        new CNTGenerator().execute();

        File exported = new File("output/order_validation.xlsx");
        try (Workbook book = WorkbookFactory.create(exported)) {
            // Four sheets are expected: ValidationProfile, ValidationRule and one per rule type
            // used, here Length and Mandatory.
            assertEquals(4, book.getNumberOfSheets());
            Sheet profiles = book.getSheet("ValidationProfile");
            // The asserted rows are 0-based, so profile data starts at index 3.
            assertEquals("orderSave", profiles.getRow(3).getCell(1).getStringCellValue());
            assertEquals("orderSubmit", profiles.getRow(4).getCell(1).getStringCellValue());
            assertEquals("2", profiles.getRow(3).getCell(3).getStringCellValue());
            assertEquals("Length", book.getSheet("ValidationRule").getRow(4).getCell(0).getStringCellValue());
            Sheet length = book.getSheet("Length");
            assertEquals("maxLength", length.getRow(6).getCell(5).getStringCellValue());
            assertEquals("20", length.getRow(7).getCell(5).getStringCellValue());
            assertEquals("buyer", book.getSheet("Mandatory").getRow(8).getCell(1).getStringCellValue());
            // The disabled orderNo row holds an empty cell, and the buyer row below it holds Y.
            assertEquals("", book.getSheet("Mandatory").getRow(7).getCell(4).getStringCellValue(), "orderNo is disabled");
            assertEquals("Y", book.getSheet("Mandatory").getRow(8).getCell(4).getStringCellValue());
        }

        // Overwrites the input workbook with the exported one, so the next validation run reads
        // the export.
        Files.copy(exported.toPath(), new File("excel/validation/order_validation.xlsx").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        target("validation");
        assertEquals(sql, validationSql());
        assertTrue(sql.contains("INSERT INTO CNT_VALIDATION_FIELD_PARAM"));
    }

    /** module=all with profiles of Order and of OrderLine, both in module order: a workbook for each. */
    @Test
    void twoEntitiesOfOneModuleGetAWorkbookEach() throws Exception {
        // With module all the validation script is named all_validation.sql.
        TestSupport.reset("module", "all", "target", "validation");
        ValidationTargetTest.orderModule();
        ValidationTargetTest.validationWorkbook("com.core.cbx.sample.validator.LengthValidator");
        new CNTGenerator().execute();
        // The update moves orderSubmit to OrderLine, so the export has profiles of two entities in
        // module order.
        TestSupport.runScript(TestSupport.read("output", "all_validation.sql")
                + "UPDATE CNT_VALIDATION_PROFILE SET REF_ENTITY_NAME = 'OrderLine' WHERE PROFILE_NAME = 'orderSubmit';");

        target("exportValidationProfile");
        new CNTGenerator().execute();

        try (Workbook order = WorkbookFactory.create(new File("output/order_validation.xlsx"));
                Workbook line = WorkbookFactory.create(new File("output/order_OrderLine_validation.xlsx"))) {
            assertEquals("orderSave", order.getSheet("ValidationProfile").getRow(3).getCell(1).getStringCellValue());
            assertEquals("orderSubmit", line.getSheet("ValidationProfile").getRow(3).getCell(1).getStringCellValue());
        }
    }
}
