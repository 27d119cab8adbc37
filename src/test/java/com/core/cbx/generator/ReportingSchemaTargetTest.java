/*
 * Tests the reportingSchema target, which reads the entity definitions that an entity-target run
 * stored in the database and writes reporting-table DDL plus DML describing those tables.
 * entityThenReporting chains the two generator runs on one database: entity target, load its DML,
 * then reportingSchema for module order. The tests cover a full CREATE script, a lone ALTER ADD
 * once reporting definitions are stored and a field is added, column names that clash or run long,
 * and the error when reporting.module is missing.
 */
package com.core.cbx.generator;

import static com.core.cbx.generator.TestSupport.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The reportingSchema target: reporting tables and their definitions from the stored entity definitions. */
class ReportingSchemaTargetTest {

    private static final String DDL_DIR = "output/scripts/ddl(reporting)";
    private static final String DML_DIR = "output/scripts/dml(cbx)";

    /**
     * Runs the entity target on the order workbook and loads its DML, then runs the reportingSchema
     * target for module order; both keep the database that builder.properties names.
     */
    private static void entityThenReporting(String[]... extraOrderFields) throws Exception {
        // The db.url is read back and passed to each reset, so that both runs, and every later
        // call of this method, use the database the test started with.
        String db = Configuration.getConfiguration().get("db.url");
        TestSupport.reset("db.url", db, "module", "order", "target", "entity");
        EntityTargetTest.systemWorkbook();
        EntityTargetTest.orderWorkbook("string-s", extraOrderFields);
        new CNTGenerator().execute();
        // The reporting run reads the stored entity definitions, so the entity DML has to be in
        // the database first.
        TestSupport.runScript(TestSupport.read("output/scripts/dml", "DML_"));

        TestSupport.reset("db.url", db, "target", "reportingSchema", "reporting.module", "order",
                "reporting.dbType", "oracle", "reporting.domainId", "/");
        EntityTargetTest.systemWorkbook();
        new CNTGenerator().execute();
    }

    @Test
    void createsTablesAndDefinitionsForTheStoredEntities() throws Exception {
        // Gives a fresh in-memory database whose db.url entityThenReporting then carries through
        // both runs.
        TestSupport.reset();

        entityThenReporting();

        String ddl = TestSupport.read(DDL_DIR, "DDL_REPORTING_SCHEMA");
        // Tables are created first, then primary keys, then the child's PARENT_ID foreign key to
        // the parent's SID, then the index on PARENT_ID.
        assertTrue(ddl.contains("CREATE TABLE RPT_ORDER (SID VARCHAR2(32) NOT NULL,REVISION NUMBER(10),"
                + "CREATED_ON TIMESTAMP,ORDER_NO VARCHAR2(100),ORDER_DATE DATE,VENDOR_ID VARCHAR2(400),"
                + "VENDOR_REF VARCHAR2(1000),STATUS VARCHAR2(100),STATUS_DESC VARCHAR2(1000));\n"
                + "CREATE TABLE RPT_ORDER_LINE (SID VARCHAR2(32) NOT NULL,REVISION NUMBER(10),"
                + "PARENT_ID VARCHAR2(32) NOT NULL,ITEM_NO VARCHAR2(100),QTY NUMBER(10),PRICE NUMBER(18,4));\n"
                + "ALTER TABLE RPT_ORDER ADD CONSTRAINT RPT_ORDER_PK PRIMARY KEY (SID);\n"
                + "ALTER TABLE RPT_ORDER_LINE ADD CONSTRAINT RPT_ORDER_LINE_PK PRIMARY KEY (SID);\n"
                + "ALTER TABLE RPT_ORDER_LINE ADD CONSTRAINT RPT_ORDER_LINE_FK1 FOREIGN KEY (PARENT_ID)"
                + " REFERENCES RPT_ORDER (SID);\n"
                + "CREATE INDEX RPT_ORDER_LINE_IDX1 ON RPT_ORDER_LINE (PARENT_ID);\n"), ddl);
        String dml = TestSupport.read(DML_DIR, "DML_REPORTING_ENTITY_DEFINITION");
        // The child definition is keyed on PARENT_ID while the parent uses SID, and STATUS_DESC is
        // asserted to map to entity.status.name.
        assertTrue(dml.contains("'Order', 'RPT_ORDER', 'SID', 'order', 'oracle'")
                && dml.contains("'OrderLine', 'RPT_ORDER_LINE', 'PARENT_ID', 'order', 'oracle'")
                && dml.contains("'STATUS_DESC', 'VARCHAR2(1000)', '', 'entity.status.name'"), dml);
        // Loading the DML checks that the script is valid against the schema.
        TestSupport.runScript(dml);
    }

    @Test
    void storedDefinitionGivesAlterAddForANewField() throws Exception {
        TestSupport.reset();
        entityThenReporting();
        // Stores the reporting definitions, so the next run has something to compare against.
        TestSupport.runScript(TestSupport.read(DML_DIR, "DML_REPORTING_ENTITY_DEFINITION"));

        // Runs on the same database with one more order field, remark.
        entityThenReporting(row("", "remark", "string-l"));

        // The whole DDL file is the header plus one ALTER, so no table is created again.
        assertEquals("-- Reporting schema DDL for order\nALTER TABLE RPT_ORDER ADD REMARK VARCHAR2(1000);\n",
                TestSupport.read(DDL_DIR, "DDL_REPORTING_SCHEMA"));
    }

    @Test
    void customAndNumberedColumnNamesStayUniqueAndWithinTheLimit() throws Exception {
        TestSupport.reset();
        // Adds a custom field definition for Order in domain "/", the same domain id passed as
        // reporting.domainId. Its item custStatus carries the label Status, which clashes with the
        // existing STATUS column.
        TestSupport.runScript("INSERT INTO CNT_CUST_FIELD_DEF VALUES ('d1', '/', 'Order');\n"
                + "INSERT INTO CNT_CUST_FIELD_DEF_ITEM VALUES ('i1', 'd1', 'custStatus', 'Status');");

        entityThenReporting(row("", "orderPaymentTermsGroup", "string-s", "", "codelist", "TERMS"),
                row("", "orderPaymentTermsGroupDesc", "string-s"),
                row("", "custStatus", "string-s", "", "codelist", "CUST_STATUS"));

        String ddl = TestSupport.read(DDL_DIR, "DDL_REPORTING_SCHEMA");
        // Both derived names would be ORDER_PAYMENT_TERMS_GROUP_DESC, which is 30 characters, so
        // the second has its last character replaced by 1 and stays at 30. custStatus becomes
        // STATUS1, with STATUS1_DESC for its codelist text.
        assertTrue(ddl.contains(",ORDER_PAYMENT_TERMS_GROUP_DESC VARCHAR2(1000),ORDER_PAYMENT_TERMS_GROUP_DES1 VARCHAR2(100),"
                + "STATUS1 VARCHAR2(100),STATUS1_DESC VARCHAR2(1000));"), ddl);
    }

    @Test
    void missingReportingModuleStopsTheRun() throws Exception {
        TestSupport.reset("target", "reportingSchema", "reporting.dbType", "oracle", "reporting.domainId", "/");
        EntityTargetTest.systemWorkbook();

        // The run fails with exactly this message before any reporting output is asserted.
        assertEquals("reporting.module is not defined",
                assertThrows(GenerationException.class, () -> new CNTGenerator().execute()).getMessage());
    }
}
