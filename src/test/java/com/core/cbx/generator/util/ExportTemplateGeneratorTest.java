/*
 * Loads the order views into a file-based database, then runs ExportTemplateGenerator in a second
 * JVM to turn a one-cell XLS template into one export template per view. The child gets the test's
 * class path and working directory, so it reads the same database and writes beside the test's
 * files. The test checks the exit status and, for orderView, the placeholder cells and a column
 * width. It also checks that an unknown view name fails and writes no file.
 */
package com.core.cbx.generator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.core.cbx.generator.CNTGenerator;
import com.core.cbx.generator.TestSupport;
import com.core.cbx.generator.target.SearchViewTargetTest;

/** ExportTemplateGenerator.main, run in a child JVM since it ends with System.exit. */
class ExportTemplateGeneratorTest {

    /** Runs main with the eight arguments in the working directory; returns the exit status and the output. */
    private static String[] run(String... args) throws Exception {
        // Four fixed entries come before the arguments: the running JVM's java launcher, -cp, the
        // current class path and the main class name.
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = ExportTemplateGenerator.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // Merging stderr into stdout, then reading the stream to its end before waitFor, keeps the
        // child from blocking on a full pipe and keeps its stack traces in the returned text.
        Process process = new ProcessBuilder(command).directory(new File(System.getProperty("user.dir")))
                .redirectErrorStream(true).start();
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        return new String[] {String.valueOf(process.waitFor()), output};
    }

    @Test
    void writesOneTemplatePerView() throws Exception {
        // A file database, so that the child JVM sees the views loaded here.
        TestSupport.reset("module", "order", "target", "searchView", "db.url", "jdbc:h2:./gen/db/cbx;MODE=Oracle");
        SearchViewTargetTest.viewWorkbooks("listOrders");
        new CNTGenerator().execute();
        // Only the view script is loaded; the child reads the views from this database.
        TestSupport.runScript(TestSupport.read("output/scripts/dml", "DML_VIEW_"));
        // The template has one sheet with a title cell at A1, and the test expects that cell to
        // read ${viewTitle} in the output.
        try (HSSFWorkbook template = new HSSFWorkbook(); OutputStream out = new FileOutputStream("gen/template.xls")) {
            template.createSheet("export").createRow(0).createCell(0).setCellValue("Title");
            template.write(out);
        }

        String[] all = run("/", "all", "en_US", "gen/template.xls", "gen/xls", "0", "0", "2");

        assertEquals("0", all[0], all[1]);
        // The argument all gives one file per view: orderView.xls and shipView.xls.
        assertEquals(2, new File("gen/xls").list().length);
        assertTrue(new File("gen/xls/shipView.xls").isFile());
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream("gen/xls/orderView.xls"))) {
            // Row 2, column 2 holds statusName, after orderNo and status, and rows 3 to 5 hold the
            // forEach loop over resultList. getColumnWidth counts 1/256 of a character, so the
            // 120px orderNo column is expected at 17 * 256 + 36 = 4388.
            HSSFSheet sheet = book.getSheetAt(0);
            assertEquals("${viewTitle}", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("${headers.statusName}", sheet.getRow(2).getCell(2).getStringCellValue());
            assertEquals("<jx:forEach items=\"${resultList}\" var=\"rec\">",
                    sheet.getRow(3).getCell(0).getStringCellValue());
            assertEquals("${rec.orderNo}", sheet.getRow(4).getCell(0).getStringCellValue());
            assertEquals("</jx:forEach>", sheet.getRow(5).getCell(0).getStringCellValue());
            // 120px: 17 units of 7 pixels and one pixel over.
            assertEquals(17 * 256 + 36, sheet.getColumnWidth(0));
        }

        String[] unknown = run("/", "noSuchView", "en_US", "gen/template.xls", "gen/xls2", "0", "0", "2");

        // Any non-zero status passes, but the merged output must name the class the exception came
        // from.
        assertFalse("0".equals(unknown[0]), unknown[1]);
        assertTrue(unknown[1].contains("Exception in ExportTemplateGenerator.java"), unknown[1]);
        assertFalse(new File("gen/xls2/noSuchView.xls").exists());
    }
}
