/*
 * Checks the entity target, which turns system.xlsx and excel/entity/order_entity.xlsx into Oracle
 * DDL and DML scripts, an XSD, a constants class and a mapper. Each test resets for module order,
 * writes the workbooks through the helpers, runs CNTGenerator.execute and reads its output,
 * running scripts or compiling Java. Two tests run twice and load the first run's DML before the
 * second. They show that a stored version yields ALTER statements for changed fields only and that
 * a change of base type is reported. The rest show sheet errors in the report, and that a failed
 * run writes no scripts.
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

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

/** The entity target: DDL, DML, XSD, constant class and mapper from an entity workbook. */
class EntityTargetTest {

    /** system.xlsx: root domain, field types with their Oracle column types, common fields. */
    static void systemWorkbook() throws Exception {
        // Each field type maps to an Oracle column type, so string-s gives VARCHAR2(100) and id
        // gives VARCHAR2(32) NOT NULL. The all and main common fields come before Order's own
        // columns in that order. The inner block's parentId is the column OrderLine's foreign key
        // uses.
        TestSupport.workbook("excel/system.xlsx",
                "_system", row("##ProjectInfo"), row("#begin_attr"), row("", "domain"), row("", "/"), row("#end_attr"),
                "fieldTypes", row("##FieldType"), row("#begin_elem"),
                row("", "entity_field_type*", "db_type_oracle", "max_length"),
                row("", "id", "VARCHAR2(32) NOT NULL"), row("", "integer", "NUMBER(10)"), row("", "decimal", "NUMBER(18,4)"),
                row("", "string-s", "VARCHAR2(100)", "100"), row("", "string-m", "VARCHAR2(400)", "400"),
                row("", "string-l", "VARCHAR2(1000)", "1000"), row("", "date", "DATE"),
                row("", "timestamp", "TIMESTAMP"), row("", "entity", "VARCHAR2(32)"), row("#end_elem"),
                "commonFields", row("##CommonField"),
                row("#begin_elem:all"), row("", "entity_field_id", "entity_field_type"), row("", "id", "id"),
                row("", "revision", "integer"), row("", "domainId", "string-s"), row("", "entityVersion", "integer"),
                row("#end_elem"),
                row("#begin_elem:main"), row("", "entity_field_id", "entity_field_type"),
                row("", "createdOn", "timestamp"), row("#end_elem"),
                row("#begin_elem:inner"), row("", "entity_field_id", "entity_field_type"), row("", "parentId", "id"),
                row("#end_elem"));
    }

    /**
     * excel/entity/order_entity.xlsx: Order (an entity lookup, a code-list field, a collection of lines)
     * and OrderLine, version 1; orderNo takes the given type, extra rows are further Order fields.
     */
    static void orderWorkbook(String orderNoType, String[]... extraOrderFields) throws Exception {
        // rows mixes sheet names with row arrays; the caller's extra fields land right after
        // status, inside Order's #begin_elem block and before its #end_elem.
        List<Object> rows = new ArrayList<Object>(Arrays.asList("generalInfo", row("##GeneralInfo"),
                row("#begin_attr"),
                row("", "main_entity", "version", "module", "revision_tracking", "version_tracking", "custom_table_name"),
                row("", "Order", "1", "order", "N", "N", "N/A"), row("#end_attr"),
                "entityDef", row("##Entity"), row("#begin_attr"), row("", "name", "table_name", "report_table_name"),
                row("", "Order", "CNT_ORDER", "RPT_ORDER"), row("#end_attr"),
                row("#begin_elem"), row("", "entity_field_id*", "entity_field_type*", "entity_lookup", "dataType",
                        "data1", "mandatory"),
                row("", "orderNo", orderNoType, "", "", "", "Y"), row("", "orderDate", "date"),
                row("", "vendor", "entity", "Vendor.id"), row("", "status", "string-s", "", "codelist", "ORDER_STATUS")));
        rows.addAll(Arrays.asList((Object[]) extraOrderFields));
        rows.addAll(Arrays.asList(row("#end_elem"),
                row("#begin_elem:collection"), row("", "entity_field_id*", "entity_field_type*", "entity_lookup"),
                row("", "lines", "collection", "OrderLine.parentId"), row("#end_elem"),
                row("##Entity"), row("#begin_attr"), row("", "name", "table_name", "report_table_name"),
                row("", "OrderLine", "CNT_ORDER_LINE", "RPT_ORDER_LINE"), row("#end_attr"),
                row("#begin_elem"), row("", "entity_field_id*", "entity_field_type*"),
                row("", "itemNo", "string-s"), row("", "qty", "integer"), row("", "price", "decimal"), row("#end_elem"),
                "status", row("##Status"), row("#begin_elem:workflow"), row("", "status"), row("", "Draft"),
                row("", "InReview"), row("#end_elem")));
        TestSupport.workbook("excel/entity/order_entity.xlsx", rows.toArray());
    }

    private static void run() {
        new CNTGenerator().execute();
    }

    @Test
    void writesScriptsSchemaConstantsAndMapper() throws Exception {
        TestSupport.reset("module", "order", "target", "entity");
        systemWorkbook();
        orderWorkbook("string-s");

        run();

        String ddl = TestSupport.read("output/scripts/ddl", "DDL_");
        // vendor, an entity lookup, adds VENDOR_ID and the VENDOR_REF, VENDOR_VER and VENDOR_REF2
        // columns, while the codelist field status adds STATUS_NAME.
        assertTrue(ddl.contains("CREATE TABLE CNT_ORDER (ID VARCHAR2(32) NOT NULL,REVISION NUMBER(10),DOMAIN_ID VARCHAR2(100),"
                + "ENTITY_VERSION NUMBER(10),CREATED_ON TIMESTAMP,ORDER_NO VARCHAR2(100),ORDER_DATE DATE,"
                + "VENDOR_ID VARCHAR2(32),STATUS VARCHAR2(100),VENDOR_REF VARCHAR2(1000),VENDOR_VER NUMBER(10),"
                + "VENDOR_REF2 VARCHAR2(1000),STATUS_NAME VARCHAR2(400));"), ddl);
        // The collection lines points at OrderLine.parentId, which gives OrderLine's foreign key
        // on PARENT_ID to CNT_ORDER.
        assertTrue(ddl.contains("ALTER TABLE CNT_ORDER_LINE ADD CONSTRAINT CNT_ORDER_LINE_FK1 FOREIGN KEY (PARENT_ID)"
                + " REFERENCES CNT_ORDER (ID);"), ddl);
        String dml = TestSupport.read("output/scripts/dml", "DML_");
        // The DDL is run first, then the DML, and both scripts must execute without error.
        TestSupport.runScript(ddl);
        TestSupport.runScript(dml);

        String xsd = TestSupport.read("output/src/main/resources/schema", "order_1");
        // The lines collection becomes an optional element holding an unbounded sequence of
        // OrderLine references.
        assertTrue(xsd.contains("<xs:element minOccurs=\"0\" name=\"lines\"><xs:complexType>"
                + "<xs:sequence maxOccurs=\"unbounded\" minOccurs=\"0\"><xs:element ref=\"OrderLine\"/>"), xsd);

        String constants = TestSupport.read("gen/src/main/java/com/core/cbx/data/constants", "Order.java");
        // Entity names, field ids and workflow statuses all become upper snake case constants
        // holding the original text: InReview gives IN_REVIEW.
        assertTrue(constants.contains("public static final String ENTITY_NAME_ORDER_LINE = \"OrderLine\";")
                && constants.contains("public static final String ORDER_NO = \"orderNo\";")
                && constants.contains("public static final String IN_REVIEW = \"InReview\";"), constants);
        // Only this file is given to the compiler, so it must build without the other generated
        // sources.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", "output",
                "gen/src/main/java/com/core/cbx/data/constants/Order.java"));
        assertTrue(TestSupport.read("gen/src/main/java/com/core/cbx/system/data/mapper", "OrderMapper.java")
                .contains("public interface OrderMapper"));
        assertTrue(TestSupport.read("gen/src/main/resources/mapper", "OrderMapper.xml")
                .contains("namespace=\"com.core.cbx.system.data.mapper.OrderMapper\""));
    }

    @Test
    void storedVersionGivesAlterForTheChangedFieldsOnly() throws Exception {
        TestSupport.reset("module", "order", "target", "entity");
        systemWorkbook();
        orderWorkbook("string-s");
        run();
        // Loading the first run's DML gives the second run a stored version of Order to compare
        // against.
        TestSupport.runScript(TestSupport.read("output/scripts/dml", "DML_"));
        // The second reset carries over the db.url the first run used, so both runs and the loaded
        // script share one database setting.
        TestSupport.reset("module", "order", "target", "entity",
                "db.url", Configuration.getConfiguration().get("db.url"));
        systemWorkbook();
        // orderNo widens from string-s to string-m and remark is new as string-l; every other
        // field is unchanged.
        orderWorkbook("string-m", row("", "remark", "string-l"));

        run();

        String ddl = TestSupport.read("output/scripts/ddl", "DDL_");
        // Only these two statements appear, the ADD ahead of the MODIFY: REMARK is added as
        // VARCHAR2(1000) and ORDER_NO goes from VARCHAR2(100) to VARCHAR2(400).
        assertEquals("ALTER TABLE CNT_ORDER ADD REMARK VARCHAR2(1000);\n"
                + "ALTER TABLE CNT_ORDER MODIFY ORDER_NO VARCHAR2(400);", ddl.trim());
        // Widening within the string types is not reported as a change of field type.
        assertFalse(TestSupport.read("report", "generation-report_").contains("Cant't change"));
    }

    @Test
    void storedVersionReportsABaseTypeChangeAndAltersNoLookupColumn() throws Exception {
        TestSupport.reset("module", "order", "target", "entity");
        systemWorkbook();
        // First version: remark is a date, and there are two lookup fields, vendorName and
        // buyerName.
        orderWorkbook("string-s", row("", "remark", "date"), row("", "vendorName", "lookup"),
                row("", "buyerName", "lookup"));
        run();
        TestSupport.runScript(TestSupport.read("output/scripts/dml", "DML_"));
        TestSupport.reset("module", "order", "target", "entity",
                "db.url", Configuration.getConfiguration().get("db.url"));
        systemWorkbook();
        // Second version: remark becomes integer, vendorName is gone and buyerName turns
        // mandatory.
        orderWorkbook("string-s", row("", "remark", "integer"), row("", "buyerName", "lookup", "", "", "", "Y"));

        run();

        // Only remark gets a MODIFY, to NUMBER(10); the dropped vendorName and the now mandatory
        // buyerName give no ALTER at all.
        assertEquals("ALTER TABLE CNT_ORDER MODIFY REMARK NUMBER(10);",
                TestSupport.read("output/scripts/ddl", "DDL_").trim());
        String report = TestSupport.read("report", "generation-report_");
        // The date to integer change is reported even though its MODIFY statement is still
        // written.
        assertTrue(report.contains("Cant't change filed type of remark from date to integer"), report);
    }

    /** An order workbook with an Image entity, a custom-only entity and the given Order attributes. */
    private static void imageAndCustomWorkbook(String[] attrNames, String[] attrValues) throws Exception {
        // Three entities on two sheets: Order and Image in entityDef, and OrderExtra alone in
        // entityDef_custom with a CTM_ table name. attrNames and attrValues let a test add columns
        // to Order's attribute block.
        TestSupport.workbook("excel/entity/order_entity.xlsx", "generalInfo", row("##GeneralInfo"),
                row("#begin_attr"), row("", "main_entity", "version", "module", "revision_tracking",
                        "version_tracking", "custom_table_name"),
                row("", "Order", "1", "order", "N", "N", "N/A"), row("#end_attr"),
                "entityDef", row("##Entity"), row("#begin_attr"), attrNames, attrValues, row("#end_attr"),
                row("#begin_elem"), row("", "entity_field_id", "entity_field_type"), row("", "orderNo", "string-s"),
                row("#end_elem"),
                row("##Entity"), row("#begin_attr"), row("", "name", "table_name"), row("", "Image", "CNT_IMAGE"),
                row("#end_attr"), row("#begin_elem"), row("", "entity_field_id", "entity_field_type"),
                row("", "fileName", "string-m"), row("#end_elem"),
                "entityDef_custom", row("##Entity"), row("#begin_attr"), row("", "name", "table_name"),
                row("", "OrderExtra", "CTM_ORDER_EXTRA"), row("#end_attr"), row("#begin_elem"),
                row("", "entity_field_id", "entity_field_type"), row("", "extraNote", "string-m"), row("#end_elem"));
    }

    @Test
    void customEntityGetsItsConstantAndImageIsDeclaredOnce() throws Exception {
        TestSupport.reset("module", "order", "target", "entity");
        systemWorkbook();
        imageAndCustomWorkbook(row("", "name", "table_name"), row("", "Order", "CNT_ORDER"));

        run();

        String constants = TestSupport.read("gen/src/main/java/com/core/cbx/data/constants", "Order.java");
        // OrderExtra, defined only in the entityDef_custom sheet, still gets an entity name
        // constant in Order.java.
        assertTrue(constants.contains("public static final String ENTITY_NAME_ORDER_EXTRA = \"OrderExtra\";"),
                constants);
        String xsd = TestSupport.read("output/src/main/resources/schema", "order_1");
        // With limit -1 the split keeps a trailing empty piece, so pieces minus one counts every
        // occurrence; Image must be declared exactly once.
        assertEquals(1, xsd.split("<xs:element name=\"Image\">", -1).length - 1, xsd);
    }

    @Test
    void refPatternWithAnUnknownFieldIsReported() throws Exception {
        TestSupport.reset("module", "order", "target", "entity");
        systemWorkbook();
        // The ref_pattern names orderNo, which Order has, and missing, which it does not.
        imageAndCustomWorkbook(row("", "name", "table_name", "ref_pattern"),
                row("", "Order", "CNT_ORDER", "${orderNo}-${missing}"));

        assertThrows(GenerationException.class, EntityTargetTest::run);

        // Row 1 of entityDef is the ##Entity row that opens the attribute block holding the
        // pattern.
        assertTrue(TestSupport.read("report", "generation-report_")
                .contains("[order_entity.xlsx, entityDef, 1] - Can't not find the field missing of entity for ref pattern!"));
    }

    @Test
    void unknownFieldTypeAndLongTableNameStopTheRun() throws Exception {
        TestSupport.reset("module", "order", "target", "entity");
        systemWorkbook();
        TestSupport.workbook("excel/entity/order_entity.xlsx", "generalInfo", row("##GeneralInfo"),
                row("#begin_attr"), row("", "main_entity", "version", "module", "revision_tracking",
                        "version_tracking", "custom_table_name"),
                row("", "Order", "1", "order", "N", "N", "N/A"), row("#end_attr"),
                "entityDef", row("##Entity"), row("#begin_attr"), row("", "name", "table_name"),
                row("", "Order", "CNT_ORDER_WITH_A_VERY_LONG_TABLE_NAME"), row("#end_attr"),
                row("#begin_elem"), row("", "entity_field_id", "entity_field_type"), row("", "orderNo", "text"),
                row("#end_elem"));

        assertThrows(GenerationException.class, EntityTargetTest::run);

        String report = TestSupport.read("report", "generation-report_");
        // Row 8 of entityDef is orderNo's row, after ##Entity, #begin_attr, names, values,
        // #end_attr, #begin_elem and the header.
        assertTrue(report.contains("[order_entity.xlsx, entityDef, 8] - Not find field type text"), report);
        // CNT_ORDER_WITH_A_VERY_LONG_TABLE_NAME has 37 characters, and the report points at the
        // ##Entity row.
        assertTrue(report.contains("[order_entity.xlsx, entityDef, 1] - The product table name has [37] characters"),
                report);
        // Both errors are reported from one run, and no scripts are written.
        assertFalse(new File("output/scripts").exists());
    }
}
