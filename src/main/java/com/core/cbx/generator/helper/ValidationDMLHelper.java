/*
 * Builds one SQL script as text that first deletes and then re-inserts validation profiles,
 * together with their rules, fields and field parameters, for the entities named by the given
 * profiles. generateValidationDML emits delete statements once per distinct entity name, then
 * walks each profile down its rules, fields and parameters, emitting one INSERT per object.
 * Inserts are built with MyBatis SqlBuilder, whose statement state is kept per thread and shared
 * by every insert method here, so each method must finish and read its statement before calling
 * the next level down. String values are put in as quoted literals with single quotes doubled,
 * while flags, numbers and condition lookups are put in as raw SQL.
 */
package com.core.cbx.generator.helper;

import static org.apache.ibatis.jdbc.SqlBuilder.BEGIN;
import static org.apache.ibatis.jdbc.SqlBuilder.INSERT_INTO;
import static org.apache.ibatis.jdbc.SqlBuilder.SQL;
import static org.apache.ibatis.jdbc.SqlBuilder.VALUES;

import com.core.cbx.data.entity.DynamicEntity;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Builds the DML script that replaces the validation profiles, rules, fields and field parameters
 * of the given entities.
 */
public final class ValidationDMLHelper {

    private static final String TB_VALIDATION_PROFILE = "CNT_VALIDATION_PROFILE";

    private static final String TB_VALIDATION_RULE = "CNT_VALIDATION_RULE";

    private static final String TB_VALIDATION_FIELD = "CNT_VALIDATION_FIELD";

    private static final String TB_VALIDATION_FIELD_PARAM = "CNT_VALIDATION_FIELD_PARAM";

    private static final String DEFAULT_RES_IS_LATEST = "IS_LATEST = 1";

    private ValidationDMLHelper() {
    }

    /**
     * Deletes for every entity come before any insert, so re-inserted rows are not removed by the
     * same script. An empty list throws IndexOutOfBoundsException from get(0). Only the first
     * profile's domainId scopes the deletes.
     */
    public static String generateValidationDML(List<DynamicEntity> validationProfiles) {
        StringBuffer validationDMLBuffer = new StringBuffer();

        String domainId = validationProfiles.get(0).getString("domainId");

        // A HashSet collapses profiles that share an entity name into one set of deletes. Delete
        // order across entities follows the set's iteration order, not list order.
        Collection<String> entityNames = new HashSet<String>();
        for (DynamicEntity validationProfile : validationProfiles) {
            entityNames.add(validationProfile.getString("refEntityName"));
        }

        for (String entityName : entityNames) {
            validationDMLBuffer.append(generateDeleteDVP(domainId, entityName));
        }

        for (DynamicEntity validationProfile : validationProfiles) {
            validationDMLBuffer.append(generateInsertDVP(validationProfile));
        }

        return validationDMLBuffer.toString();
    }

    /**
     * Emits four deletes, from child rows up to profiles. Each child subquery joins back to the
     * profile table, so deleting profiles earlier would leave the later subqueries matching
     * nothing.
     */
    private static String generateDeleteDVP(String domainId, String entityName) {
        StringBuffer sb = new StringBuffer();
        // A null entity name or domain is not quoted away: StringBuffer appends the text null,
        // which gives the literal 'null'.
        sb.append("DELETE ").append(TB_VALIDATION_FIELD_PARAM).append(" WHERE VALIDATION_FIELD_ID IN\n")
                .append("(SELECT VF.ID FROM ").append(TB_VALIDATION_FIELD).append(" VF JOIN ").append(TB_VALIDATION_RULE)
                .append(" VR\nON VF.VALIDATION_RULE_ID = VR.ID JOIN ").append(TB_VALIDATION_PROFILE)
                .append(" VP\nON VR.PROFILE_ID = VP.ID WHERE VP.REF_ENTITY_NAME = ")
                .append("'").append(escapeLiteral(entityName)).append("'")
                .append(" AND VP.DOMAIN_ID = ")
                .append("'").append(escapeLiteral(domainId)).append("'").append(");\n");

        sb.append("DELETE ").append(TB_VALIDATION_FIELD).append(" WHERE VALIDATION_RULE_ID IN\n")
                .append("(SELECT VR.ID FROM ").append(TB_VALIDATION_RULE)
                .append(" VR\nJOIN ").append(TB_VALIDATION_PROFILE)
                .append(" VP\nON VR.PROFILE_ID = VP.ID WHERE VP.REF_ENTITY_NAME = ")
                .append("'").append(escapeLiteral(entityName)).append("'")
                .append(" AND VP.DOMAIN_ID = ")
                .append("'").append(escapeLiteral(domainId)).append("'").append(");\n");

        sb.append("DELETE ").append(TB_VALIDATION_RULE).append(" WHERE PROFILE_ID IN\n")
                .append("(SELECT VP.ID FROM ").append(TB_VALIDATION_PROFILE)
                .append(" VP\nWHERE VP.REF_ENTITY_NAME = ")
                .append("'").append(escapeLiteral(entityName)).append("'")
                .append(" AND VP.DOMAIN_ID = ")
                .append("'").append(escapeLiteral(domainId)).append("'").append(");\n");

        sb.append("DELETE ").append(TB_VALIDATION_PROFILE)
                .append(" WHERE REF_ENTITY_NAME = ").append("'").append(escapeLiteral(entityName)).append("'")
                .append(" AND DOMAIN_ID = ").append("'").append(escapeLiteral(domainId)).append("'").append(";\n");

        return sb.toString();
    }

    /**
     * Inserts one profile row, then its rules. Columns the caller does not set, such as VERSION
     * and STATUS, are written as SQL NULL, and UPDATED_ON and CREATED_ON take the database time.
     */
    private static String generateInsertDVP(DynamicEntity validationProfile) {
        String domainId = validationProfile.getString("domainId");
        StringBuffer sb = new StringBuffer();
        // Resets the thread's builder so columns from an earlier statement do not carry into this
        // one.
        BEGIN();
        INSERT_INTO(TB_VALIDATION_PROFILE);
        VALUES("ID", quote(validationProfile.getId()));
        VALUES("REVISION", "0");
        VALUES("ENTITY_VERSION", "1");
        VALUES("DOMAIN_ID", quote(domainId));
        VALUES("VERSION", "NULL");
        VALUES("STATUS", "NULL");
        VALUES("DOC_STATUS", "NULL");
        VALUES("EDITING_STATUS", "NULL");
        VALUES("UPDATE_USER", "NULL");
        VALUES("UPDATED_ON", "SYSTIMESTAMP");
        // With no condition entity the CONDITION_ID column is left out entirely. A condition with
        // an empty name writes NULL. Otherwise a subquery picks the condition with that name in
        // the same domain whose IS_LATEST is 1.
        DynamicEntity condition = validationProfile.getEntity("condition");
        if (condition != null) {
            String conditionName = condition.getString("name");
            if (StringUtils.isNotEmpty(conditionName)) {
                VALUES("CONDITION_ID", "(SELECT ID FROM CNT_CONDITION WHERE DOMAIN_ID = '" + escapeLiteral(domainId)
                        + "' AND NAME = '" + escapeLiteral(conditionName) + "' AND " + DEFAULT_RES_IS_LATEST + ")");
            } else {
                VALUES("CONDITION_ID", "NULL");
            }
        }
        // maxError, priority and refEntityVersion are put in unquoted, so their text must already
        // be valid SQL for those columns.
        VALUES("MAX_ERROR", validationProfile.getString("maxError"));
        boolean consolidateError = validationProfile.getBoolean("consolidateError");
        VALUES("CONSOLIDATE_ERROR", consolidateError ? "1" : "0");
        VALUES("PRIORITY", validationProfile.getString("priority"));
        boolean ignoreCustomField = validationProfile.getBoolean("ignoreCustomField");
        VALUES("IGNORE_CUSTOM_FIELD", ignoreCustomField ? "1" : "0");
        String profileName = validationProfile.getString("profileName");
        VALUES("PROFILE_NAME", quote(profileName));
        // REF_NO gets the same value as PROFILE_NAME.
        VALUES("REF_NO", quote(profileName));
        VALUES("REF_ENTITY_NAME", quote(validationProfile.getString("refEntityName")));
        VALUES("REF_ENTITY_VERSION", validationProfile.getString("refEntityVersion"));
        VALUES("ACTION", quote(validationProfile.getString("action")));
        boolean enabled = validationProfile.getBoolean("enabled");
        VALUES("ENABLED", enabled ? "1" : "0");
        VALUES("CREATE_USER", "\'system\'");
        VALUES("CREATED_ON", "SYSTIMESTAMP");
        // The statement is read here, before the rules are built, because generateInsertDVR calls
        // BEGIN() on the same per-thread builder and would discard this profile's pending columns.
        sb.append(SQL()).append(";\n");

        Collection<DynamicEntity> validationRules = validationProfile.getEntityCollection("validationRules");
        if (CollectionUtils.isNotEmpty(validationRules)) {
            // Rule numbering restarts at 1 for each profile, e.g. three rules get LINE_NO 1, 2 and
            // 3.
            long lineNo = 1;
            for (DynamicEntity ruleEntity : validationRules) {
                sb.append(generateInsertDVR(ruleEntity, lineNo));
                lineNo += 1;
            }
        }
        return sb.toString();
    }

    /**
     * PROFILE_ID comes from the rule's own profileId value, not from the parent profile's id, so
     * the two must already agree.
     */
    private static String generateInsertDVR(DynamicEntity ruleEntity, long lineNo) {
        String domainId = ruleEntity.getString("domainId");
        StringBuffer sb = new StringBuffer();
        BEGIN();
        INSERT_INTO(TB_VALIDATION_RULE);
        VALUES("ID", quote(ruleEntity.getId()));
        VALUES("REVISION", "0");
        VALUES("ENTITY_VERSION", "1");
        VALUES("DOMAIN_ID", quote(domainId));
        VALUES("PROFILE_ID", quote(ruleEntity.getString("profileId")));
        VALUES("LINE_NO", String.valueOf(lineNo));
        VALUES("RULE_TYPE", quote(ruleEntity.getString("ruleType")));
        VALUES("VALIDATOR_CLASS_NAME", quote(ruleEntity.getString("validatorClassName")));
        boolean enabled = ruleEntity.getBoolean("enabled");
        VALUES("ENABLED", enabled ? "1" : "0");
        DynamicEntity condition = ruleEntity.getEntity("condition");
        if (condition != null) {
            String conditionName = condition.getString("name");
            if (StringUtils.isNotEmpty(conditionName)) {
                VALUES("CONDITION_ID", "(SELECT ID FROM CNT_CONDITION WHERE DOMAIN_ID = '" + escapeLiteral(domainId)
                        + "' AND NAME = '" + escapeLiteral(conditionName) + "' AND " + DEFAULT_RES_IS_LATEST + ")");
            } else {
                VALUES("CONDITION_ID", "NULL");
            }
        }
        // INTERNAL_SEQ_NO repeats the position given as LINE_NO.
        VALUES("INTERNAL_SEQ_NO", String.valueOf(lineNo));
        sb.append(SQL()).append(";\n");

        // Fields are numbered from 1 within each rule. Their SQL is appended only after this
        // rule's statement has been read, for the same shared-builder reason as with profiles.
        Collection<DynamicEntity> validationFields = ruleEntity.getEntityCollection("validationFields");
        if (CollectionUtils.isNotEmpty(validationFields)) {
            long lineNum = 1;
            for (DynamicEntity fieldEntity : validationFields) {
                sb.append(generateInsertDVF(fieldEntity, lineNum));
                lineNum += 1;
            }
        }

        return sb.toString();
    }

    /**
     * Inserts one field row and then its parameters. The rule link is taken from validationRuleId
     * on the field itself.
     */
    private static String generateInsertDVF(DynamicEntity fieldEntity, long lineNum) {
        String domainId = fieldEntity.getString("domainId");
        StringBuffer sb = new StringBuffer();
        BEGIN();
        INSERT_INTO(TB_VALIDATION_FIELD);
        VALUES("ID", quote(fieldEntity.getId()));
        VALUES("REVISION", "0");
        VALUES("ENTITY_VERSION", "1");
        VALUES("DOMAIN_ID", quote(domainId));
        VALUES("VALIDATION_RULE_ID", quote(fieldEntity.getString("validationRuleId")));
        VALUES("REF_ENTITY_NAME", quote(fieldEntity.getString("refEntityName")));
        VALUES("FIELD_ID", quote(fieldEntity.getString("fieldId")));
        VALUES("FIELD_PATH", quote(fieldEntity.getString("fieldPath")));
        VALUES("LINE_NO", String.valueOf(lineNum));
        boolean enabled = fieldEntity.getBoolean("enabled");
        VALUES("ENABLED", enabled ? "1" : "0");
        DynamicEntity condition = fieldEntity.getEntity("condition");
        if (condition != null) {
            String conditionName = condition.getString("name");
            if (StringUtils.isNotEmpty(conditionName)) {
                VALUES("CONDITION_ID", "(SELECT ID FROM CNT_CONDITION WHERE DOMAIN_ID = '" + escapeLiteral(domainId)
                        + "' AND NAME = '" + escapeLiteral(conditionName) + "' AND " + DEFAULT_RES_IS_LATEST + ")");
            } else {
                VALUES("CONDITION_ID", "NULL");
            }
        }
        // A blank or null conditionType becomes SQL NULL. Any other value goes in unquoted as raw
        // SQL text.
        VALUES("CONDITION_TYPE", StringUtils.defaultIfBlank(fieldEntity.getString("conditionType"), "NULL"));
        VALUES("INTERNAL_SEQ_NO", String.valueOf(lineNum));
        sb.append(SQL()).append(";\n");

        // Parameters are not numbered. One insert is written per parameter, in the collection's
        // iteration order.
        Collection<DynamicEntity> params = fieldEntity.getEntityCollection("fieldParameters");
        if (CollectionUtils.isNotEmpty(params)) {
            for (DynamicEntity paramEntity : params) {
                sb.append(generateInsertDVFP(paramEntity));
            }
        }

        return sb.toString();
    }

    /**
     * Leaf of the tree: it writes a single parameter row and makes no further calls, so it can
     * reset the builder freely.
     */
    private static String generateInsertDVFP(DynamicEntity paramEntity) {
        StringBuffer sb = new StringBuffer();
        BEGIN();
        INSERT_INTO(TB_VALIDATION_FIELD_PARAM);
        VALUES("ID", quote(paramEntity.getId()));
        VALUES("REVISION", "0");
        VALUES("ENTITY_VERSION", "1");
        VALUES("DOMAIN_ID", quote(paramEntity.getString("domainId")));
        VALUES("VALIDATION_FIELD_ID", quote(paramEntity.getString("validationFieldId")));
        VALUES("PARAM_KEY", quote(paramEntity.getString("paramKey")));
        VALUES("PARAM_VALUE", quote(paramEntity.getString("paramValue")));
        sb.append(SQL()).append(";\n");
        return sb.toString();
    }

    /**
     * A null value becomes an empty quoted literal instead of the word null. A value such as it's
     * becomes 'it''s'.
     */
    private static String quote(String s) {
        return "'" + escapeLiteral(StringUtils.defaultString(s)) + "'";
    }

    /**
     * Doubling each single quote keeps a value inside its SQL string literal. Null is returned
     * unchanged for callers that append it directly.
     */
    private static String escapeLiteral(String s) {
        return s == null ? null : StringUtils.replace(s, "'", "''");
    }
}
