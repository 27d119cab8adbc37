/*
 * Builds SQL script text that removes and re-inserts the stored definition rows for a list of
 * entity definitions and their fields, plus tracking-history rows for each entity that is not a
 * system entity. generateDml drives the work: a delete pass and then an insert pass walk the same
 * list in order, writing entity and field statements to one buffer and history statements to a
 * second, which is then appended after the first so all history SQL comes last. Each INSERT is
 * built between a BEGIN and a SQL call on MyBatis's static SqlBuilder. A further group of methods
 * builds validation profile, rule and field statements, grouped by module, under domain '/'.
 */
package com.core.cbx.generator.helper;

import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.generator.util.MsgCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ibatis.jdbc.SqlBuilder;

/**
 * GenDMLHelper is for creating DML that insert entity definition into database.
 * It generate insert statements for three tables:
 * <ul>
 * <li>CNT_ENTITY_DEFINITION</li>
 * <li>CNT_FIELD_DEFINITION</li>
 * <li>CNT_HISTORY_DEF and CNT_HISTORY_DEF_ITEM</li>
 * </ul>
 */
public class GenDMLHelper {

	private static final Log LOGGER = LogFactory.getLog(GenDMLHelper.class);

	private static final String TB_ENTITY_DEFINITION = "CNT_ENTITY_DEFINITION";
	private static final String TB_FIELD_DEFINITION = "CNT_FIELD_DEFINITION";
	private static final String TB_HISTORY_DEF = "CNT_HISTORY_DEF";
	private static final String TB_HISTORY_DEF_ITEM = "CNT_HISTORY_DEF_ITEM";
	/**
	 * These four validation table names are used only by the validation profile methods further
	 * down.
	 */
	private static final String TB_VALIDATION_PROFILE = "CNT_VALIDATION_PROFILE";
	private static final String TB_VALIDATION_RULE = "CNT_VALIDATION_RULE";
	private static final String TB_VALIDATION_FIELD = "CNT_VALIDATION_FIELD";
	private static final String TB_VALIDATION_FIELD_PARAM = "CNT_VALIDATION_FIELD_PARAM";
	private static final String DEFAULT_PATH_RENDERER = "PathRenderer";
	private static final String DEFAULT_DETAIL_RENDERER = "DetailRenderer";
	private static final String SELECTION_DETAIL_RENDERER = "SelectionDetailRenderer";

	/**
	 * Main script text. It starts with the SQL*Plus "set define off" line so that '&' in values is
	 * not read as a substitution variable, then gets entity, field and validation statements;
	 * generateDml returns this same object.
	 */
	private final StringBuffer dmlBuffer = new StringBuffer();
	/**
	 * Keeps history-definition deletes and inserts apart so they can be placed after all entity
	 * and field statements in the final script.
	 */
	private final StringBuffer historyBuffer = new StringBuffer();
	private final List<EntityDefinition> entityDefinitions;
	private final MsgCollector messageCollector;
	private final Map<String, Object> context;
	private final String domainId;

	/**
	 * Reads the domain id from the context under the key "domainId"; it is written into every
	 * history statement. The list is kept by reference, not copied.
	 */
	public GenDMLHelper(List<EntityDefinition> entityDefinitions,
			MsgCollector messageCollector, Map<String, Object> context) {
		this.entityDefinitions = entityDefinitions;
		this.messageCollector = messageCollector;
		this.context = context;
		domainId = (String)context.get("domainId");
		
		// add SET DEFINE OFF
		dmlBuffer.append("set define off").append(";\n");
	}

	/**
	 * Deletes run before inserts so that running the script again on a database replaces existing
	 * rows instead of duplicating them. The buffers are fields that keep their contents, so each
	 * call appends another full set of statements to the same returned object.
	 */
	public StringBuffer generateDml() {
		// generate delete statements
		generateDeleteSql();
		// generate insert statements
		generateInsertSql();
		// combine two buffers
		dmlBuffer.append("\n\n\n").append(historyBuffer);
		return dmlBuffer;
	}

	/**
	 * Generate delete sql for entity definitions and field definitions.
	 */
	private void generateDeleteSql() {
		for (EntityDefinition entityDef : entityDefinitions) {
			// Field rows are deleted first because their subquery finds the parent through the
			// entity row; once the entity row is gone the subquery would match nothing. Both
			// entity name and version must match, so other versions of the same entity are kept.
			dmlBuffer.append("DELETE ").append(TB_FIELD_DEFINITION)
					.append(" WHERE PARENT_ID = (").append("SELECT ID FROM ")
					.append(TB_ENTITY_DEFINITION).append(" WHERE ENTITY_NAME = '")
					.append(entityDef.getEntityName()).append("' AND ENTITY_VERSION = ")
					.append(entityDef.getEntityVersion()).append(");\n");
			dmlBuffer.append("DELETE ").append(TB_ENTITY_DEFINITION)
					.append(" WHERE ENTITY_NAME = '")
					.append(entityDef.getEntityName()).append("' AND ENTITY_VERSION = ")
					.append(entityDef.getEntityVersion()).append(";\n");

			// System entities get no history rows at all, matching the insert pass. History rows
			// are keyed by version 1 and the current domain, whatever the entity's own version.
			if (!entityDef.isSystemEntity()) {
				// generate delete sql for history definitions
				historyBuffer.append("DELETE ").append(TB_HISTORY_DEF_ITEM)
						.append(" WHERE PARENT_ID IN (").append("SELECT ID FROM ")
						.append(TB_HISTORY_DEF).append(" WHERE DOMAIN_ID = '").append(domainId)
						.append("' AND APPLY_ENTITY = '").append(entityDef.getEntityName())
						.append("' AND ENTITY_VERSION = ").append(1).append(");\n");
				historyBuffer.append("DELETE ").append(TB_HISTORY_DEF)
						.append(" WHERE DOMAIN_ID = '").append(domainId)
						.append("' AND APPLY_ENTITY = '").append(entityDef.getEntityName())
						.append("' AND ENTITY_VERSION = ").append(1).append(";\n");
			}
		}
	}

	/**
	 * Generate insert sql for entity definitions and field definitions, and history def.
	 */
	private void generateInsertSql() {
		// Entities are walked in the same order as in the delete pass, and each entity's insert is
		// followed directly by its field inserts.
		for (EntityDefinition entityDef : entityDefinitions) {
			// insert sql of entity to DML
			dmlBuffer.append(generateInsertEntity(entityDef)).append(";\n");

			// generate uuid for parent id of history def
			String uuid = UUIDGenerator.getUUID();

			if (!entityDef.isSystemEntity()) {
				// generate and append insert history def sql
				historyBuffer.append(generateInsertEntityHistoryDef(entityDef, uuid)).append(";\n");
			}

			// lineNo for field definition
			int lineNo = 0;
			// lineNo for item in history
			int historyLineNo = 0;
			// lineNo numbers every field from 0 in list order, and historyLineNo runs alongside it
			// for non-system entities, so with three fields both give 0, 1 and 2.
			for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
				// insert sql of field definition
				dmlBuffer.append(generateInsertField(fieldDef, lineNo)).append(";\n");
				if (!entityDef.isSystemEntity()) {
					// history definitions item
					historyBuffer.append(generateInsertFieldHistoryDef(fieldDef, historyLineNo++, uuid)).append(";\n");
				}

				lineNo++;
			}
		}
	}

	private String generateInsertEntity(EntityDefinition entityDef) {

		// BEGIN resets the thread's builder state so that columns from a previous statement cannot
		// carry over; SQL then returns the text of this one INSERT.
		SqlBuilder.BEGIN();
		SqlBuilder.INSERT_INTO(TB_ENTITY_DEFINITION);
		// Text values go through quote, so a null becomes '' and not the word null.
		SqlBuilder.VALUES("ID", quote(entityDef.getId()));
		SqlBuilder.VALUES("REVISION", "0");
		SqlBuilder.VALUES("ENTITY_NAME", quote(entityDef.getEntityName()));
		// Version numbers are written unquoted, as plain numbers.
		SqlBuilder.VALUES("ENTITY_VERSION", String.valueOf(entityDef.getEntityVersion()));
		SqlBuilder.VALUES("PRODUCT_TABLE_NAME", quote(entityDef.getProductTableName()));
		SqlBuilder.VALUES("CUSTOM_TABLE_NAME", quote(entityDef.getCustomTableName()));
		SqlBuilder.VALUES("REPORT_TABLE_NAME", quote(entityDef.getReportTableName()));
		SqlBuilder.VALUES("MODULE", quote(entityDef.getModule()));
		SqlBuilder.VALUES("TYPE", quote(entityDef.getType()));
		SqlBuilder.VALUES("REVISION_TRACKING", quote(entityDef.getRevisionTracking()));
		SqlBuilder.VALUES("VERSION_TRACKING", quote(entityDef.getVersionTracking()));
		SqlBuilder.VALUES("HISTORY_ENTITY_NAME", quote(entityDef.getHistoryEntityName()));
		SqlBuilder.VALUES("REF_PATTERN", quote(entityDef.getRefPattern()));
		// Booleans are stored as 1 or 0, unquoted.
		SqlBuilder.VALUES("SYSTEM_ENTITY", entityDef.isSystemEntity() ? "1" : "0");
		SqlBuilder.VALUES("CREATE_USER", "'system'");
		// systimestamp is left unquoted so that the database fills in the time when the script
		// runs, not when it is generated.
		SqlBuilder.VALUES("CREATED_ON", "systimestamp");
		SqlBuilder.VALUES("IS_FOR_EXTERNAL", entityDef.isForExternal() ? "1" : "0");

		return SqlBuilder.SQL();
	}

	private String generateInsertField(FieldDefinition fieldDef, int lineNo) {

		SqlBuilder.BEGIN();
		SqlBuilder.INSERT_INTO(TB_FIELD_DEFINITION);
		SqlBuilder.VALUES("ID", quote(fieldDef.getId()));
		SqlBuilder.VALUES("REVISION", "0");
		// PARENT_ID comes from the field itself and must equal the owning entity's ID, or the
		// delete pass will not find this row later.
		SqlBuilder.VALUES("PARENT_ID", quote(fieldDef.getParentId()));
		SqlBuilder.VALUES("FIELD_ID", quote(fieldDef.getFieldId()));
		SqlBuilder.VALUES("COLUMN_NAME", quote(fieldDef.getColumnName()));
		SqlBuilder.VALUES("COLUMN_TYPE", quote(fieldDef.getColumnType()));
		SqlBuilder.VALUES("REPORT_COLUMN_NAME", quote(fieldDef.getReportColumnName()));
		SqlBuilder.VALUES("PRODUCT_FIELD", fieldDef.isProductField() ? "1" : "0");
		SqlBuilder.VALUES("FIELD_TYPE", quote(fieldDef.getFieldType()));
		SqlBuilder.VALUES("ENTITY_LOOKUP", quote(fieldDef.getEntityLookup()));
		SqlBuilder.VALUES("ENTITY_LOOKUP_KEY", quote(fieldDef.getEntityLookupKey()));
		SqlBuilder.VALUES("ORDER_BY", quote(fieldDef.getOrderBy()));
		SqlBuilder.VALUES("GENERATOR", quote(fieldDef.getGenerator()));
		SqlBuilder.VALUES("REFER_TABLE", quote(fieldDef.getReferTable()));
		SqlBuilder.VALUES("KEY_COLUMN", quote(fieldDef.getKeyColumn()));
		SqlBuilder.VALUES("LOOKUP_COLUMN", quote(fieldDef.getLookupColumn()));
		SqlBuilder.VALUES("MANDATORY", fieldDef.getMandatory() ? "1" : "0");
		// A length of 0 or below is written as NULL, so 0 means no limit is set; a max length of
		// 50 is written as 50.
		SqlBuilder.VALUES("MIN_LENGTH", fieldDef.getMinLength() > 0 ? String.valueOf(fieldDef.getMinLength()) : "NULL");
		SqlBuilder.VALUES("MAX_LENGTH", fieldDef.getMaxLength() > 0 ? String.valueOf(fieldDef.getMaxLength()) : "NULL");
		// toPlainString writes the value without exponent notation, so 1E+3 is written as 1000; a
		// null bound becomes NULL.
		SqlBuilder.VALUES("MIN_VALUE", fieldDef.getMinValue() != null ? fieldDef.getMinValue().toPlainString() : "NULL");
		SqlBuilder.VALUES("MAX_VALUE", fieldDef.getMaxValue() != null ? fieldDef.getMaxValue().toPlainString() : "NULL");
		SqlBuilder.VALUES("CONSTANT_VALUE", quote(fieldDef.getConstantValue()));
		SqlBuilder.VALUES("UNIQUE_KEY", quote(fieldDef.getUniqueKey()));
		SqlBuilder.VALUES("CREATE_USER", "'system'");
		SqlBuilder.VALUES("CREATED_ON", "systimestamp");
		// The line number is written as a quoted literal, for example '2' for the third field.
		SqlBuilder.VALUES("LINE_NO", quote(String.valueOf(lineNo)));
		SqlBuilder.VALUES("MANAGED", fieldDef.getManaged() ? "1" : "0");
		SqlBuilder.VALUES("FIELD_PATH", quote(fieldDef.getFieldPath()));
		SqlBuilder.VALUES("DATA_TYPE", quote(fieldDef.getDataType()));
		SqlBuilder.VALUES("DATA1", quote(fieldDef.getData1()));
		SqlBuilder.VALUES("DATA2", quote(fieldDef.getData2()));
		SqlBuilder.VALUES("TRANSITIVE_FIELDS", quote(fieldDef.getTransitiveFields()));
		SqlBuilder.VALUES("FORMULA", quote(fieldDef.getFormula()));
		SqlBuilder.VALUES("ENTITY_LOOKUP_TYPE", quote(fieldDef.getEntityLookupType()));

		return SqlBuilder.SQL();
	}

	/**
	 * The header row always uses version 1 and is marked as generated; its ID must be the same
	 * uuid that is later passed as parentId for the items.
	 */
	private String generateInsertEntityHistoryDef(EntityDefinition entityDef, String uuid) {

		SqlBuilder.BEGIN();
		SqlBuilder.INSERT_INTO(TB_HISTORY_DEF);
		SqlBuilder.VALUES("ID", quote(uuid));
		SqlBuilder.VALUES("REVISION", "0");
		SqlBuilder.VALUES("APPLY_ENTITY", quote(entityDef.getEntityName()));
		SqlBuilder.VALUES("ENTITY_VERSION", "1");
		SqlBuilder.VALUES("DOMAIN_ID ", "'"+domainId+"'");
		SqlBuilder.VALUES("GENERATED", "1");
		SqlBuilder.VALUES("CREATE_USER", "'system'");
		SqlBuilder.VALUES("CREATE_USER_NAME", "'system'");
		SqlBuilder.VALUES("CREATED_ON", "systimestamp");

		return SqlBuilder.SQL();
	}

	/**
	 * Each item gets a new id of its own, while parentId ties it to the header built from the same
	 * uuid.
	 */
	private String generateInsertFieldHistoryDef(FieldDefinition fieldDef, int lineNo, String parentId) {
		String fieldType = fieldDef.getFieldType();

		SqlBuilder.BEGIN();
		SqlBuilder.INSERT_INTO(TB_HISTORY_DEF_ITEM);
		SqlBuilder.VALUES("ID", quote(UUIDGenerator.getUUID()));
		SqlBuilder.VALUES("REVISION", "0");
		SqlBuilder.VALUES("ENTITY_VERSION", "1");
		SqlBuilder.VALUES("DOMAIN_ID", "'" + domainId + "'");
		SqlBuilder.VALUES("PARENT_ID", quote(parentId));
		SqlBuilder.VALUES("LINE_NO", quote(String.valueOf(lineNo)));
		SqlBuilder.VALUES("FIELD_ID", quote(fieldDef.getFieldId()));
		SqlBuilder.VALUES("TRACKING_LEVEL", String.valueOf(fieldDef.getTrackingLevel()));
		SqlBuilder.VALUES("PATH_RENDERER_CLASS", quote(DEFAULT_PATH_RENDERER));
		// equalsIgnoreCase also matches "Selection" or "SELECTION" and treats a null field type as
		// a non-match, so such fields get the default detail renderer.
		if (StringUtils.equalsIgnoreCase(fieldType, "selection")) {
			SqlBuilder.VALUES("DETAIL_RENDERER_CLASS", quote(SELECTION_DETAIL_RENDERER));
		} else {
			SqlBuilder.VALUES("DETAIL_RENDERER_CLASS", quote(DEFAULT_DETAIL_RENDERER));
		}

		return SqlBuilder.SQL();
	}

	/**
	 * Quote with ', doubling any embedded quotes.
	 * @param s string
	 * @return the result.
	 */
	private String quote(String s) {
		// For example, O'Brien becomes 'O''Brien', and null becomes the empty literal ''.
		return "'" + StringUtils.replace(StringUtils.defaultString(s), "'", "''") + "'";
	}

	/**
	 * Groups entities by module name and keeps list order within each module; the map is a
	 * HashMap, so the order of modules in the output is not fixed. Each group then becomes one
	 * block of delete and insert statements.
	 */
	private void generateValidationProfle() {

		// group entity definitions by module
		Map<String, List<EntityDefinition>> entityMap = new HashMap<String, List<EntityDefinition>>();
		for (EntityDefinition entityDef : entityDefinitions) {
			List<EntityDefinition> entitiesOfModule = entityMap.get(entityDef.getModule());
			if (entityMap.get(entityDef.getModule()) == null) {
				entitiesOfModule = new ArrayList<EntityDefinition>();
			}
			entitiesOfModule.add(entityDef);
			entityMap.put(entityDef.getModule(), entitiesOfModule);
		}

		for (Map.Entry<String, List<EntityDefinition>> entry : entityMap.entrySet()) {
			dmlBuffer.append(generateValidationProfile(entry.getKey(), entry.getValue()));
		}
	}

	/**
	 * Deletes run from the deepest child upward: field params, then fields, then rules, then the
	 * profile itself, because each level is found through a join to the rows above it. Only rows
	 * under domain '/' with the given name and version are touched.
	 */
	private String generateDeleteDVP(String entityName, int entityVersion) {
		StringBuffer sb = new StringBuffer();

		// delete dvf params
		sb.append("DELETE ").append(TB_VALIDATION_FIELD_PARAM)
				.append(" WHERE VALIDATION_FIELD_ID IN\n")
				.append("(SELECT VF.ID FROM ").append(TB_VALIDATION_FIELD)
				.append(" VF JOIN ").append(TB_VALIDATION_RULE)
				.append(" VR\nON VF.VALIDATION_RULE_ID = VR.ID JOIN ")
				.append(TB_VALIDATION_PROFILE)
				.append(" VP\nON VR.PROFILE_ID = VP.ID WHERE VP.REF_ENTITY_NAME = '")
				.append(entityName)
				.append("' AND VP.REF_ENTITY_VERSION = ")
				.append(entityVersion)
				.append(" AND VP.DOMAIN_ID = '/');\n");

		// delete dvf
		sb.append("DELETE ").append(TB_VALIDATION_FIELD)
				.append(" WHERE VALIDATION_RULE_ID IN\n")
				.append("(SELECT VR.ID FROM ").append(TB_VALIDATION_RULE)
				.append(" VR\nJOIN ").append(TB_VALIDATION_PROFILE)
				.append(" VP\nON VR.PROFILE_ID = VP.ID WHERE VP.REF_ENTITY_NAME = '")
				.append(entityName)
				.append("' AND VP.REF_ENTITY_VERSION = ")
				.append(entityVersion)
				.append(" AND VP.DOMAIN_ID = '/');\n");

		// delete dvr
		sb.append("DELETE ").append(TB_VALIDATION_RULE).append(" WHERE PROFILE_ID IN\n")
				.append("(SELECT VP.ID FROM ").append(TB_VALIDATION_PROFILE)
				.append(" VP\n")
				.append("WHERE VP.REF_ENTITY_NAME = '").append(entityName)
				.append("' AND VP.REF_ENTITY_VERSION = ").append(entityVersion)
				.append(" AND VP.DOMAIN_ID = '/');\n");

		// delete dvp
		sb.append("DELETE ").append(TB_VALIDATION_PROFILE)
				.append(" WHERE REF_ENTITY_NAME = '").append(entityName)
				.append("' AND REF_ENTITY_VERSION = ").append(entityVersion)
				.append(" AND DOMAIN_ID = '/';\n");

		return sb.toString();

	}

	/**
	 * The first entity of type "main" in the group names the profile, and fields of every entity
	 * in the group are scanned. entityMap is keyed by entity id so that a field's parent id leads
	 * back to the entity that owns it.
	 */
	private String generateValidationProfile(String module, List<EntityDefinition> entityDefs) {
		StringBuffer sb = new StringBuffer();

		List<FieldDefinition> mandatoryFields = new ArrayList<FieldDefinition>();
		List<FieldDefinition> lengthFields = new ArrayList<FieldDefinition>();
		List<FieldDefinition> numericFields = new ArrayList<FieldDefinition>();
		Map<String, EntityDefinition> entityMap = new HashMap<String, EntityDefinition>();

		EntityDefinition mainEntityDef = null;

		for (EntityDefinition entityDef : entityDefs) {

			if ((mainEntityDef == null)
					&& StringUtils.equals(entityDef.getType(), "main")) {
				mainEntityDef = entityDef; // 1st main entity
			}

			// add entityDef into map
			entityMap.put(entityDef.getId(), entityDef);

			for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
				if (fieldDef.getMandatory()) {
					mandatoryFields.add(fieldDef);
				}

				if (fieldDef.getMinLength() > 0 || fieldDef.getMaxLength() > 0) {
					lengthFields.add(fieldDef);
				}

				if ((fieldDef.getMinValue() != null)
						|| (fieldDef.getMaxValue() != null)) {
					numericFields.add(fieldDef);
				}
			}

		}

		// delete dvp, dvr, and dvf
		sb.append(generateDeleteDVP(mainEntityDef.getEntityName(),
				mainEntityDef.getEntityVersion()));

		// generate dvp
		String profileId = UUIDGenerator.getUUID();
		sb.append(generateDVP(mainEntityDef, profileId)).append(";\n");

		if (mandatoryFields.size() > 0) {
			// there are mandatory fields

			String ruleId = UUIDGenerator.getUUID();
			sb.append(
					generateDVR(profileId, ruleId, 1, "MandatoryValidator",
							"com.core.cbx.validation.validator.MandatoryValidator"))
					.append(";\n");

			// ++i numbers the field rows from 1, so the third mandatory field gets LINE_NO 3.
			int i = 0;
			// List<FieldDefinition> => DVF
			for (FieldDefinition fieldDef : mandatoryFields) {
				String fieldId = UUIDGenerator.getUUID();
				sb.append(
						generateDVF(ruleId, fieldId,
								entityMap.get(fieldDef.getParentId()), fieldDef,
								++i)).append(";\n");
			}
		}

		return sb.toString();

	}

	/**
	 * REF_ENTITY_NAME comes from the owning entity passed in, which may be a child entity and not
	 * the main one. LINE_NO is written unquoted here, unlike in the definition inserts.
	 */
	private String generateDVF(String ruleId, String fieldId,
			EntityDefinition entityDef, FieldDefinition fieldDef, int lineNo) {
		SqlBuilder.BEGIN();
		SqlBuilder.INSERT_INTO(TB_VALIDATION_FIELD);
		SqlBuilder.VALUES("ID", quote(fieldId));
		SqlBuilder.VALUES("REVISION", "0");
		SqlBuilder.VALUES("ENTITY_VERSION", "1");
		SqlBuilder.VALUES("DOMAIN_ID", quote("/"));
		SqlBuilder.VALUES("VALIDATION_RULE_ID", quote(ruleId));
		SqlBuilder.VALUES("REF_ENTITY_NAME", quote(entityDef.getEntityName()));
		SqlBuilder.VALUES("FIELD_ID", quote(fieldDef.getFieldId()));
		SqlBuilder.VALUES("FIELD_PATH", quote(fieldDef.getFieldPath()));
		SqlBuilder.VALUES("LINE_NO", String.valueOf(lineNo));
		SqlBuilder.VALUES("ENABLED", "1");
		return SqlBuilder.SQL();
	}

	/**
	 * Rule rows hang off the profile through profileId and are enabled when inserted.
	 */
	private String generateDVR(String profileId, String ruleId, int lineNo,
			String ruleType, String className) {
		SqlBuilder.BEGIN();
		SqlBuilder.INSERT_INTO(TB_VALIDATION_RULE);
		SqlBuilder.VALUES("ID", quote(ruleId));
		SqlBuilder.VALUES("REVISION", "0");
		SqlBuilder.VALUES("ENTITY_VERSION", "1");
		SqlBuilder.VALUES("DOMAIN_ID", quote("/"));
		SqlBuilder.VALUES("PROFILE_ID", quote(profileId));
		SqlBuilder.VALUES("LINE_NO", String.valueOf(lineNo));
		SqlBuilder.VALUES("RULE_TYPE", quote(ruleType));
		SqlBuilder.VALUES("VALIDATOR_CLASS_NAME", quote(className));
		SqlBuilder.VALUES("ENABLED", "1");
		return SqlBuilder.SQL();
	}

	/**
	 * Returns an empty string for any entity whose type is not exactly "main", with case counting.
	 * For an entity named Item at version 2, the profile name is 'Default Data Validation Profile
	 * Item[ver:2]'.
	 */
	private String generateDVP(EntityDefinition entityDef, String profileId) {
		if (!StringUtils.equals(entityDef.getType(), "main")) {
			return "";
		}
		SqlBuilder.BEGIN();
		SqlBuilder.INSERT_INTO(TB_VALIDATION_PROFILE);
		SqlBuilder.VALUES("ID", quote(profileId));
		SqlBuilder.VALUES("REVISION", "0");
		SqlBuilder.VALUES("ENTITY_VERSION", "1");
		SqlBuilder.VALUES("DOMAIN_ID", quote("/"));
		SqlBuilder.VALUES("PROFILE_NAME ",
				quote("Default Data Validation Profile "
						+ entityDef.getEntityName() + "[ver:"
						+ entityDef.getEntityVersion() + "]"));
		SqlBuilder.VALUES("REF_ENTITY_NAME", quote(entityDef.getEntityName()));
		SqlBuilder.VALUES("REF_ENTITY_VERSION",
				String.valueOf(entityDef.getEntityVersion()));
		SqlBuilder.VALUES("ENABLED", "1");
		SqlBuilder.VALUES("CREATE_USER", "'system'");
		SqlBuilder.VALUES("CREATE_USER_NAME", "'system'");
		SqlBuilder.VALUES("CREATED_ON", "systimestamp");

		return SqlBuilder.SQL();
	}

}
