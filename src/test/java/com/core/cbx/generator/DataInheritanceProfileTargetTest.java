/*
 * Checks the dataInheritanceProfile target for module m. Each profile row gives one INSERT into
 * CNT_DATA_INHERITANCE_PROFILE, and a row with a dstCondition also gives an INSERT into
 * CNT_CONDITION. Each actionId becomes a constant in an InheritanceConstants class that must
 * compile.
 */
package com.core.cbx.generator;

import static com.core.cbx.generator.TestSupport.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

/** target=dataInheritanceProfile: the profile rows, their destination conditions and InheritanceConstants. */
class DataInheritanceProfileTargetTest {

    @Test
    void writesProfilesConditionAndConstants() throws Exception {
        TestSupport.reset("module", "m", "target", "dataInheritanceProfile");
        TestSupport.workbook("excel/system.xlsx",
                "_system", row("##ProjectInfo"), row("#begin_attr"), row("", "domain"), row("", "/"), row("#end_attr"));
        // Two profiles from Order: orderInvoice with an empty dstCondition and orderShipment with
        // one, so the script should hold two profile inserts and a single condition insert.
        TestSupport.workbook("excel/inheritance/m_dataInheritanceProfile.xlsx", "profiles",
                row("##DataInheritanceProfile"), row("#begin_elem:dataInheritanceProfile"),
                row("", "id*", "actionId*", "domain", "dmrName", "dmrVersion", "srcEntityName", "dstEntityName",
                        "dstCondition"),
                row("", "orderInvoice", "copyOrderToInvoice", "/", "orderToInvoice", "1", "Order", "Invoice", ""),
                row("", "orderShipment", "copyOrderToShipment", "/", "orderToShipment", "1", "Order", "Shipment",
                        "entity.status = 'OPEN'"),
                row("#end_elem"));

        new CNTGenerator().execute();

        String sql = TestSupport.read("output/scripts", "M_DML_DATA_INHERITANCE_PROFILE.sql");
        // Splitting on the insert prefix gives one more piece than there are inserts, hence the
        // minus one: two profile inserts give three pieces.
        assertEquals(2, sql.split("INSERT INTO CNT_DATA_INHERITANCE_PROFILE ").length - 1, sql);
        assertEquals(1, sql.split("INSERT INTO CNT_CONDITION ").length - 1, sql);
        // The condition row reuses the profile id orderShipment, and each quote around OPEN is
        // doubled inside the SQL literal.
        assertTrue(sql.contains("'orderShipment', 'orderShipment', 'entity.status = ''OPEN'''"), sql);
        assertTrue(sql.contains("DESTINATION_CONDITION_ID = '"), sql);
        // orderInvoice has no condition: on a rerun its profile lets go of the condition deleted above
        assertTrue(sql.contains("DESTINATION_CONDITION_ID = null ,"), sql);

        String constants = TestSupport.read("output/constant/inheritance", "InheritanceConstants.java");
        // The constant name is the actionId in upper snake case after the INHERITANCE_ACTION_ID_
        // prefix: copyOrderToInvoice gives COPY_ORDER_TO_INVOICE.
        assertTrue(constants.contains("INHERITANCE_ACTION_ID_COPY_ORDER_TO_INVOICE = \"copyOrderToInvoice\";"), constants);
        assertTrue(constants.contains("INHERITANCE_ACTION_ID_COPY_ORDER_TO_SHIPMENT = \"copyOrderToShipment\";"),
                constants);
        // Only the constants file is compiled, so it must build without any other generated
        // source.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", "gen/classes",
                "output/constant/inheritance/InheritanceConstants.java"));
    }
}
