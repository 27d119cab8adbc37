/*
 * Seeds two root-domain history definitions with five items, runs the HistoryDefSqlGenerator Ant
 * task for domain d1 and loads the script it writes. It then counts the d1 items whose parent
 * definition is also in d1. Last, it checks that the root domain itself is refused as a target.
 */
package com.core.cbx.generator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.ResultSet;

import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;

import com.core.cbx.database.DaoFactory;
import com.core.cbx.generator.GenerationException;
import com.core.cbx.generator.TestSupport;

/** The Ant task HistoryDefSqlGenerator: the root domain's history definitions copied to a domain. */
class HistoryDefSqlGeneratorTest {

    /**
     * A bare Project is set because the task runs outside a build file; each task built here
     * writes output/history.sql.
     */
    private static HistoryDefSqlGenerator task(String domainId) {
        HistoryDefSqlGenerator task = new HistoryDefSqlGenerator();
        task.setProject(new Project());
        task.setDomainId(domainId);
        task.setTargetFileName("output/history.sql");
        return task;
    }

    @Test
    void copiesEveryRootDefinitionWithItsItems() throws Exception {
        TestSupport.reset();
        StringBuilder seed = new StringBuilder("INSERT INTO CNT_HISTORY_DEF (ID, ENTITY_VERSION, DOMAIN_ID, APPLY_ENTITY)"
                + " VALUES ('h1', 1, '/', 'Customer'), ('h2', 1, '/', 'Order');\n");
        // Items i0 and i1 go under h1 and i2 to i4 under h2, so a full copy keeps 2 plus 3 items.
        for (int i = 0; i < 5; i++) {
            seed.append("INSERT INTO CNT_HISTORY_DEF_ITEM (ID, ENTITY_VERSION, DOMAIN_ID, PARENT_ID, LINE_NO, FIELD_ID,"
                    + " TRACKING_LEVEL) VALUES ('i" + i + "', 1, '/', '" + (i < 2 ? "h1" : "h2") + "', " + i
                    + ", 'f" + i + "', 1);\n");
        }
        TestSupport.runScript(seed.toString());

        task("d1").execute();
        TestSupport.runScript(TestSupport.read("output", "history.sql"));

        // The join counts only items whose parent is a definition in d1, so 5 means no copied item
        // still points at the root definitions.
        try (Connection conn = DaoFactory.getInstance().getConnection();
                ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM CNT_HISTORY_DEF_ITEM I"
                        + " JOIN CNT_HISTORY_DEF D ON I.PARENT_ID = D.ID WHERE I.DOMAIN_ID = 'd1' AND D.DOMAIN_ID = 'd1'")) {
            rs.next();
            assertEquals(5, rs.getInt(1));
        }
        assertThrows(GenerationException.class, () -> task("/").execute());
    }
}
