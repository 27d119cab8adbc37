/*
 * Writes a small tab-separated label file and runs the LabelSqlGenerator Ant task on it, against a
 * database that already holds one of the labels, then reads back the script. The run helper
 * deletes the previous script first, so a missing file shows this run wrote nothing. The test
 * covers inserts for new labels and an update of the stored label only when overwrite is set. It
 * also covers a header whose column order is wrong.
 */
package com.core.cbx.generator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;

import com.core.cbx.generator.TestSupport;

/** The Ant task LabelSqlGenerator: label file to CNT_LABEL script. */
class LabelSqlGeneratorTest {

    /** With bounded false the task runs without the startLine and endLine attributes. */
    private static String run(String header, boolean overwrite, boolean bounded) throws Exception {
        // The title holds a quote so escaping can be checked, and lbl.cancel has no label column
        // at all.
        Files.write(new File("output/labels.txt").toPath(), (header + "\n"
                + "lbl.title\tlabel\tdemo\ten_US\tNew 'title'\n"
                + "lbl.save\tbutton\tdemo\ten_US\tSave\n"
                + "lbl.cancel\tbutton\tdemo\ten_US\n").getBytes(StandardCharsets.UTF_8));
        // Deleting first makes the isFile check below speak only for this run.
        new File("output/label.sql").delete();
        LabelSqlGenerator task = new LabelSqlGenerator();
        task.setProject(new Project());
        task.setDomainId("d1");
        task.setResourceFile("output/labels.txt");
        // The Java literal holds a backslash and a t, not a tab character.
        task.setDelimiter("\\t");
        if (bounded) {
            task.setStartLine(-1);
            task.setEndLine(-1);
        }
        task.setOverwrite(overwrite);
        task.setTargetFileName("output/label.sql");
        task.execute();
        File script = new File("output/label.sql");
        // Gives null when the task wrote no script.
        return script.isFile() ? TestSupport.read("output", "label.sql") : null;
    }

    @Test
    void insertsNewLabelsAndUpdatesTheStoredOneOnlyWithOverwrite() throws Exception {
        TestSupport.reset();
        new File("output").mkdirs();
        // lbl.title already exists in d1 with label Old, so it is the only row that can become an
        // UPDATE.
        TestSupport.runScript("INSERT INTO CNT_LABEL (ID, REVISION, LABEL_ID, DOMAIN_ID, LOCALE, LABEL)"
                + " VALUES ('l1', 0, 'lbl.title', 'd1', 'en_US', 'Old');");
        String header = "ID(*)\tTYPE(*)\tMODULE(*)\tLOCALE(*)\tLABEL";

        String sql = run(header, true, false);
        // Two inserts are expected for the labels not yet stored. The stored title is updated with
        // its quotes doubled, so New 'title' becomes 'New ''title'''.
        assertEquals(2, StringUtils.countMatches(sql, "INSERT INTO CNT_LABEL"), sql);
        assertTrue(sql.contains("'lbl.save'") && sql.contains("'lbl.cancel'"), sql);
        assertTrue(sql.contains("LABEL = 'New ''title'''") && sql.contains("WHERE LABEL_ID = 'lbl.title'"), sql);
        // Loading the script stores all three labels before the later runs.
        TestSupport.runScript(sql);

        // With overwrite off, the stored labels get no UPDATE, and a startLine and endLine of -1
        // still let the task run.
        assertFalse(run(header, false, true).contains("UPDATE"));
        assertThrows(BuildException.class, () -> run("ID(*)\tTYPE(*)\tLOCALE(*)\tMODULE(*)\tLABEL", true, true),
                "a wrong header fails the task");
        assertFalse(new File("output/label.sql").exists(), "a wrong header writes nothing");
    }
}
