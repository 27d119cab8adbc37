/*
 * Tests the security target, which turns system.xlsx and the module's security workbooks into SQL
 * scripts under output/security. workbooks writes all five workbooks for module order and takes
 * the header of the first ActionRule role column, so that one test can name a role that exists and
 * the other a role that does not. The first test counts and searches INSERT statements in
 * system.sql and in the form, view and entity scripts. The second checks that an unknown role
 * fails the run, is reported with file, sheet and row, and leaves no output/security directory.
 */
package com.core.cbx.generator;

import static com.core.cbx.generator.TestSupport.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/** The security target: roles, groups, conditions, navigation and the form, view and entity ACL scripts. */
class SecurityTargetTest {

    /** system.xlsx with two roles, two groups and three conditions; security workbooks of module order. */
    private static void workbooks(String actionRuleRole) throws Exception {
        TestSupport.reset("module", "order", "target", "security");
        // The role name "sales man" contains a space, and the descriptions Buyer's and East's
        // contain apostrophes, so name matching and quote doubling are both exercised.
        TestSupport.workbook("excel/system.xlsx",
                "_system", row("##ProjectInfo"), row("#begin_attr"), row("", "domain"), row("", "shop"), row("#end_attr"),
                "role", row("##Role"), row("#begin_elem"), row("", "roleId*", "description"),
                row("", "buyer", "Buyer's"), row("", "sales man", "Sales"), row("#end_elem"),
                "group", row("##Group"), row("#begin_elem"), row("", "group*", "groupDescription"),
                row("", "east", "East's"), row("", "west", "West"), row("#end_elem"),
                "condition", row("##Conditions"), row("#begin_elem"),
                row("", "conditionId*", "expression", "customClass", "description"),
                row("", "isNew", "status == 'N'", "", "New"), row("", "isDraft", "status == 'D'", "", "Draft"),
                row("", "isOld", "", "com.x.Old", "Old"), row("#end_elem"));
        // One navigation rule gives each role a different visibility for naviOrder.
        TestSupport.workbook("excel/security/system_security.xlsx",
                "navi", row("##NaviRule"), row("#begin_elem"), row("", "componentId", "buyer", "sales man"),
                row("", "naviOrder", "show", "hidden"), row("#end_elem"));
        // The form workbook is version 2, and the view and entity workbooks are version 1. Its
        // ActionRule header takes actionRuleRole as the first role column.
        TestSupport.workbook("excel/security/order_form_security.xlsx",
                "generalInfo", row("##GeneralInfo"), row("#begin_attr"), row("", "version"), row("", "2"), row("#end_attr"),
                "condition", row("##ConditionList"), row("#begin_elem"), row("", "conditionId"), row("", "isNew"),
                row("", "isDraft"), row("#end_elem"),
                "default", row("##ActionConditionMatrix"), row("#begin_elem"), row("", "actionId", "$ANY", "isNew"),
                row("", "save", "allowed", "disallowed"), row("#end_elem"),
                row("##UIConditionMatrix"), row("#begin_elem"), row("", "componentId", "$ANY", "isDraft"),
                row("", "orderNo", "editable", "readonly"), row("#end_elem"),
                "acl", row("##ActionRule"), row("#begin_elem"), row("", "actionId", actionRuleRole, "sales man"),
                row("", "save[isNew]", "has", "has"), row("#end_elem"),
                row("##UIRule"), row("#begin_elem"), row("", "componentId", "buyer", "sales man"),
                row("", "price[isDraft]", "readonly", "hidden"), row("#end_elem"),
                row("##FieldDenyRule"), row("#begin_elem"), row("", "fieldId", "buyer", "sales man"),
                row("", "cost", "deny", "deny"), row("#end_elem"));
        TestSupport.workbook("excel/security/order_view_security.xlsx",
                "generalInfo", row("##GeneralInfo"), row("#begin_attr"), row("", "version"), row("", "1"), row("#end_attr"),
                "condition", row("##ConditionList"), row("#begin_elem"), row("", "conditionId"), row("", "isOld"),
                row("#end_elem"),
                "default", row("##ActionConditionMatrix"), row("#begin_elem"), row("", "actionId", "$ANY", "isOld"),
                row("", "export", "allowed", "disallowed"), row("#end_elem"),
                "acl", row("##ActionRule"), row("#begin_elem"), row("", "actionId", "buyer", "sales man"),
                row("", "export[isOld]", "has", "has"), row("#end_elem"));
        // The entity workbook uses DataRule with group columns east and west instead of role
        // columns.
        TestSupport.workbook("excel/security/order_entity_security.xlsx",
                "generalInfo", row("##GeneralInfo"), row("#begin_attr"), row("", "version"), row("", "1"), row("#end_attr"),
                "condition", row("##ConditionList"), row("#begin_elem"), row("", "conditionId"), row("", "isNew"),
                row("#end_elem"),
                "default", row("##DataConditionMatrix"), row("#begin_elem"), row("", "$ANY", "isNew"),
                row("", "readonly", "editable"), row("#end_elem"),
                "acl", row("##DataRule"), row("#begin_elem"), row("", "conditionId", "east", "west"),
                row("", "isNew", "deletable", "readonly"), row("#end_elem"));
    }

    /**
     * Splitting with limit -1 keeps trailing empty pieces, so the count is pieces minus one; for
     * example, "aXbX" on "X" gives three pieces and a count of 2. Pattern.quote makes part match
     * literally.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void writesSystemAndObjectScripts() throws Exception {
        workbooks("buyer");

        new CNTGenerator().execute();

        String system = TestSupport.read("output/security", "system.sql");
        // Three role inserts: buyer, sales man and a default role.
        assertEquals(3, count(system, "INSERT INTO CNT_ROLE ("), "two roles and the default role");
        assertTrue(system.contains("'buyer', 'buyer'") && system.contains("'sales man', 'sales man'"), system);
        // Each apostrophe is doubled inside the SQL string literal.
        assertTrue(system.contains("'Buyer''s'") && system.contains("'East''s'"), system);
        assertEquals(3, count(system, "INSERT INTO CNT_GROUP ("), system);
        assertEquals(3, count(system, "INSERT INTO CNT_CONDITION ("), system);
        // A blank expression is written as '', and the quotes inside status == 'N' are doubled.
        assertTrue(system.contains("'isOld', '', 'com.x.Old', 'Old'") && system.contains("'status == ''N'''"), system);
        assertEquals(3, count(system, "INSERT INTO CNT_RULE_UI ("), "root rule and one per role");

        // Roles and conditions are referenced through subqueries on name, domain shop and the
        // latest flag, not through literal ids.
        String role = "(SELECT ID FROM CNT_ROLE WHERE NAME = '%s' AND DOMAIN_ID = 'shop' AND IS_LATEST = 1)";
        String cond = "(SELECT ID FROM CNT_CONDITION WHERE NAME = '%s' AND DOMAIN_ID = 'shop' AND IS_LATEST = 1)";
        String form = TestSupport.read("output/security", "order-form.sql");
        // The form script is filtered on object type form and the workbook's version 2.
        assertTrue(form.contains("OBJECT_TYPE = 'form' AND OBJECT_VERSION = 2"), form);
        for (String name : new String[] {"buyer", "sales man"}) {
            String r = String.format(role, name);
            // save[isNew] in the ActionRule sheet splits into action save and condition isNew, and
            // each role column gets its own row.
            assertTrue(form.contains(r + ", 'save', " + String.format(cond, "isNew") + ", 'shop', 1"), name);
            assertTrue(form.contains(r + ", 'price', " + String.format(cond, "isDraft")), name);
            // cost, denied in the FieldDenyRule sheet, appears for both roles.
            assertTrue(form.contains(r + ", 'cost', 'shop'"), name);
        }
        String view = TestSupport.read("output/security", "order-view.sql");
        for (String name : new String[] {"buyer", "sales man"}) {
            assertTrue(view.contains(String.format(role, name) + ", 'export', " + String.format(cond, "isOld")), view);
        }
        String entity = TestSupport.read("output/security", "order-entity.sql");
        // Entity rows reference groups rather than roles, and each ends with the domain and a
        // value that the test checks per cell.
        String group = "(SELECT ID FROM CNT_GROUP WHERE NAME = '%s' AND DOMAIN_ID = 'shop' AND IS_LATEST = 1), 2, "
                + String.format(cond, "isNew") + ", 'shop', ";
        // east (deletable) and west (readonly) must end in different values.
        assertTrue(entity.contains(String.format(group, "east") + "7") && entity.contains(String.format(group, "west") + "9"),
                entity);
    }

    @Test
    void roleColumnMissingFromRoleSheetStopsTheRun() throws Exception {
        // manager is not in the role sheet of system.xlsx.
        workbooks("manager");

        assertThrows(GenerationException.class, () -> new CNTGenerator().execute());

        // The report names the workbook, the sheet and the 1-based row of the ActionRule header,
        // which is row 3 after ##ActionRule and #begin_elem.
        String report = TestSupport.read("report", "generation-report_");
        assertTrue(report.contains("[order_form_security.xlsx, acl, 3] - ActionRule : No Role named \"manager\""), report);
        // The failed validation leaves no output/security directory behind.
        assertFalse(new File("output/security").exists());
    }
}
