/*
 * Base for Ant tasks that turn a delimited text file into a SQL script. execute runs a fixed
 * sequence: preInitialize, then readFileContent with the configured line range, then the
 * subclass's genSqlList, then writeToFile. A DataException at any step is logged and rethrown as a
 * BuildException so the build fails. Ant sets the fields from the task's attributes through the
 * setters before execute runs.
 */
package com.core.cbx.generator.util;

import com.core.cbx.common.io.ReadUTF8FromStream;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.generator.CNTGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public abstract class SqlGenerator extends Task {

    private String domainId;

    private String resourceFile;

    /**
     * Defaults to 0, which skips no lines, since line numbers start at 1.
     */
    private int startLine;

    /**
     * -1 means read to the end of the file.
     */
    private int endLine = -1;

    /**
     * Passed to the subclass; LabelSqlGenerator feeds it to String.split, so it is read as a
     * regular expression.
     */
    private String delimiter;

    /**
     * Passed through to genSqlList; LabelSqlGenerator emits updates for existing rows only when
     * this is true.
     */
    private boolean overwrite;

    private String targetFileName;

    public void execute() {
        CNTLogger logger = LogFactory.getLogger(this.getClass());
        logger.info("Generation Begin ! ");

        // Runs before any file is read or any SQL is generated.
        preInitialize();
        try {
            List<String> lines = readFileContent(resourceFile, startLine, endLine);

            List<String> sqlList = genSqlList(domainId, lines, delimiter, overwrite);

            writeToFile(sqlList, targetFileName);

            logger.info("Output to file: " + targetFileName);
        } catch (DataException e) {
            logger.error("DataException: ", "Exception In " + SqlGenerator.class.getSimpleName() + ".java ", e);
            throw new BuildException(e.getMessage(), e);
        }

        logger.info("Generation End ! ");
    }

    protected void preInitialize() {
        CNTGenerator.preInitialize();
    }

    /**
     * Returns null for a blank file name, without error. Otherwise it returns the title line plus
     * the selected range, read through a UTF-8 reader. An I/O failure becomes a DataException with
     * code 01040001.
     */
    protected List<String> readFileContent(String fileName, int startLine, int endLine) throws DataException {
        if(StringUtils.isBlank(fileName)) {
            return null;
        }
        String line = "";
        List<String> lines = new ArrayList<String>();
        LineNumberReader lnr = null;
        try {
            try {
                lnr = new LineNumberReader(ReadUTF8FromStream.getReaderFromStream(new FileInputStream(fileName)));

                while (null != (line = lnr.readLine())) {
                    // the first line is always kept as the title
                    if (1 == lnr.getLineNumber()) {
                        lines.add(line);
                        continue;
                    }

                    // startLine and endLine are 1-based and inclusive, and -1 (an unset endLine)
                    // turns each bound off. For example, start 3 and end 5 keeps the title plus
                    // lines 3 to 5.
                    if (-1 != startLine && lnr.getLineNumber() < startLine) {
                        continue;
                    }
                    if (-1 != endLine && lnr.getLineNumber() > endLine) {
                        break;
                    }
                    lines.add(line);
                }
            } finally {
                if (null != lnr) {
                    lnr.close();
                }
            }
        } catch (IOException e) {
            throw new DataException("01040001", "Exception occur when read file : " + fileName + " content! ", e);
        }

        return lines;
    }

    protected abstract List<String> genSqlList(String domainId, List<String> lines, String delimiter, boolean overwrite) throws DataException;

    /**
     * Writes to the file named by the targetFileName field, and openOutputStream creates any
     * missing parent folders. The script is UTF-8, with each statement on its own CRLF-terminated
     * line.
     */
    protected void writeToFile(List<String> sqlList, String fileName) throws DataException {
        OutputStream os = null;
        OutputStreamWriter osw = null;
        try {
            try {
                os = FileUtils.openOutputStream(new File(targetFileName));
                osw = new OutputStreamWriter(os, "UTF-8");
                // 默認oracle會把 & 當作變量，因此加這句話
                osw.write("SET DEFINE OFF;\n");
                for (String sqlLine : sqlList) {
                    osw.write(sqlLine);
                    osw.write("\r\n");
                }
            } finally {
                // Closing the writer first flushes its buffered text into the stream before the
                // stream itself is closed.
                IOUtils.closeQuietly(osw);
                IOUtils.closeQuietly(os);
            }
        } catch (IOException e) {
            throw new DataException("01040001", "Exception occur when generating SQL list file. ", e);
        }
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public void setResourceFile(String resourceFile) {
        this.resourceFile = resourceFile;
    }

    public void setStartLine(int startLine) {
        this.startLine = startLine;
    }

    public void setEndLine(int endLine) {
        this.endLine = endLine;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setTargetFileName(String targetFileName) {
        this.targetFileName = targetFileName;
    }

    public String getResourceFile() {
        return resourceFile;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getEndLine() {
        return endLine;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public String getTargetFileName() {
        return targetFileName;
    }

}
