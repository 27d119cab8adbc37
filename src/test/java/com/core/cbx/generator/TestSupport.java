package com.core.cbx.generator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Shared by the tests: every test runs in Surefire's working directory, which is the generator's
 * working directory too (builder.properties, excel/, output/ ...).
 */
public final class TestSupport {

    private static final AtomicInteger DB_COUNTER = new AtomicInteger();

    private TestSupport() {
    }

    /** Removes what an earlier test left, and writes builder.properties with a new empty database. */
    public static void reset(String... keyValues) throws IOException {
        for (String dir : new String[] {"excel", "output", "temp", "report", "xml", "gen"}) {
            FileUtils.deleteDirectory(new File(dir));
        }
        List<String> lines = new ArrayList<String>();
        lines.add("excel.directory=excel/");
        lines.add("target.path=gen");
        lines.add("db.url=jdbc:h2:mem:test" + DB_COUNTER.incrementAndGet() + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
        lines.add("db.user=sa");
        lines.add("db.password=");
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            lines.add(keyValues[i] + "=" + keyValues[i + 1]);
        }
        Files.write(new File("builder.properties").toPath(), lines, StandardCharsets.UTF_8);
    }

    /** A row of text cells, column A first. */
    public static String[] row(String... cells) {
        return cells;
    }

    /** Writes a workbook: sheet name, then its rows, then the next sheet name, and so on. */
    public static void workbook(String path, Object... sheetsAndRows) throws IOException {
        XSSFWorkbook book = new XSSFWorkbook();
        Sheet sheet = null;
        int rowNum = 0;
        for (Object item : sheetsAndRows) {
            if (item instanceof String) {
                sheet = book.createSheet((String) item);
                rowNum = 0;
            } else {
                Row row = sheet.createRow(rowNum++);
                String[] cells = (String[]) item;
                for (int i = 0; i < cells.length; i++) {
                    if (cells[i] != null) {
                        row.createCell(i).setCellValue(cells[i]);
                    }
                }
            }
        }
        File file = new File(path);
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            book.write(out);
        }
        book.close();
    }

    /** The text of the one file under dir whose name starts with prefix. */
    public static String read(String dir, String prefix) throws IOException {
        try (Stream<java.nio.file.Path> files = Files.list(new File(dir).toPath())) {
            List<java.nio.file.Path> found = files.filter(p -> p.getFileName().toString().startsWith(prefix))
                    .collect(Collectors.toList());
            if (found.size() != 1) {
                throw new IllegalStateException("Expected one " + prefix + "* in " + dir + ": " + found);
            }
            return new String(Files.readAllBytes(found.get(0)), StandardCharsets.UTF_8);
        }
    }

    /** Loads a generated script into the database that builder.properties names, past its SET DEFINE OFF line. */
    public static void runScript(String sql) throws Exception {
        com.core.cbx.database.DaoFactory.getInstance().init(Configuration.getConfiguration().getProperties());
        try (java.sql.Connection conn = com.core.cbx.database.DaoFactory.getInstance().getConnection()) {
            org.h2.tools.RunScript.execute(conn,
                    new java.io.StringReader(sql.replaceAll("(?im)^SET DEFINE OFF;?\\s*$", "")));
        }
    }
}
