/*
 * Builds reporting-table definitions for a module's entities and turns them into SQL scripts.
 * buildReportingEntityDefinitions reads the module's entity definitions and orders them main
 * entity first. It maps each field to one or two report columns with a database column type, adds
 * SelectionField, Image and Attachment tables when fields use them, and sets each table's document
 * id column. generateReportingSchemaDDL compares that list with the definitions stored through
 * ReportingModel and emits CREATE, ALTER, primary key, foreign key and index statements, while
 * generateReportingSchemaDML emits statements that replace the stored definition rows; both take
 * the list made by the first method. Column, table and constraint names are cut to DaoFactory's
 * maximum column name length.
 */
package com.core.cbx.generator.helper;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.CharacterUtil;
import com.core.cbx.common.util.XmlUtil;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.reporting.ReportingModel;
import com.core.cbx.data.reporting.entity.ReportingEntityDefinition;
import com.core.cbx.data.reporting.entity.ReportingFieldDefinition;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.generator.CNTGenerator;
import com.core.cbx.generator.GenerationException;
import com.core.cbx.generator.GeneratorConstants;
import com.core.cbx.generator.util.MsgCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ibatis.jdbc.SqlBuilder;
import org.w3c.dom.Element;

/**
 * Holds only static members and constants, so it keeps no state between calls; the name length
 * limit is read from DaoFactory on every use.
 */
public final class ReportingSchemaHelper {
	/**
	 * Entity names ending with this word, in any case, are left out of reporting.
	 */
	public static final String ATTR_HISTORY = "history";
	/**
	 * Marker value: a report table name or report column name equal to it, ignoring case, excludes
	 * the entity or the field.
	 */
	public static final String ATTR_NA = "n/a";
	/**
	 * Joined with the lower-cased database type to name the child element of a field type's XML
	 * that holds its column type.
	 */
	public static final String PREFIX_DB_TYPE = "db_type_";
	/**
	 * First segment of every formula built here, written as entity.<fieldId>.<property>.
	 */
	public static final String PREFIX_ENTITY = "entity";

	/**
	 * Tables holding the stored reporting definitions; the DML output deletes and re-inserts rows
	 * in both.
	 */
	public static final String TABLE_NAME_RPT_ENTITY_DEF = "CNT_RPT_ENTITY_DEF";
	public static final String TABLE_NAME_RPT_FIELD_DEF = "CNT_RPT_FIELD_DEF";

	private static final Log log = LogFactory.getLog(CNTGenerator.class);

	/**
	 * No instances; all work goes through the static methods.
	 */
	private ReportingSchemaHelper() {
	};

	/**
	 * Returns one definition per reportable entity, main entity first, then SelectionField, Image
	 * and Attachment when they are needed. addMainDocIdColumn relies on the main entity sitting at
	 * index 0. Any failure is wrapped in GenerationException.
	 */
	public static List<ReportingEntityDefinition> buildReportingEntityDefinitions(String domainId, String module,
			MsgCollector messageCollector, Map<String, Object> context) {
		try {
			// Entity definitions are loaded on first use so the lookups below have data.
			if (!EntityDefManager.getInstance().isInitiated()) {
				EntityDefManager.getInstance().init();
			}

			List<ReportingEntityDefinition> results = new ArrayList<>();
			// Database type chosen by the caller; it picks the column type text for every column
			// and is stored on each definition.
			String dbType = (String) context.get(GeneratorConstants.PARAM_DB_TYPE);

			List<EntityDefinition> reportEntityDefs = getEntityDefinitionsForReporting(module);

			for (EntityDefinition entityDef : reportEntityDefs) {
				ReportingEntityDefinition rEntityDef = new ReportingEntityDefinition();
				rEntityDef.setDbType(dbType);
				rEntityDef.setDomainId(domainId);
				rEntityDef.setEntityName(entityDef.getEntityName());
				rEntityDef.setModule(module);
				rEntityDef.setRevision(0);
				// report table name, or product table name without the CNT_ prefix
				rEntityDef.setTableName(StringUtils.isNotEmpty(entityDef.getReportTableName()) ? entityDef.getReportTableName()
						: StringUtils.replace(entityDef.getProductTableName(), "CNT_", ""));
				results.add(rEntityDef);

				for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
					// Skips fields marked n/a, the domainId and entityVersion fields, and custom
					// fields. On Codelist and Lookup entities, custom fields that are neither
					// codelist data nor entity references are kept and fall through to the
					// normal-field branch. Other custom fields get their columns from
					// buildCustomFields instead.
					if (StringUtils.equalsIgnoreCase(fieldDef.getReportColumnName(), ATTR_NA)
							|| StringUtils.equalsIgnoreCase(fieldDef.getFieldId(), "domainId")
							|| StringUtils.equalsIgnoreCase(fieldDef.getFieldId(), "entityVersion")
							|| (EntityDefModel.isCustomFieldId(fieldDef.getFieldId())
									&& (!(StringUtils.equalsIgnoreCase(entityDef.getEntityName(), "Codelist")
											|| StringUtils.equalsIgnoreCase(entityDef.getEntityName(), "Lookup"))
											|| EntityDefModel.isCodelistDataType(fieldDef.getDataType())
											|| EntityDefModel.isEntityType(fieldDef.getFieldType())))) {
						continue;
					}

					// Entity references give a key column and a ref column, and codelists a code
					// and a description column. Other fields give one column, except lookup and
					// children fields, which give none.
					if (EntityDefModel.isEntityType(fieldDef.getFieldType())) {
						buildEntityFields(domainId, dbType, rEntityDef, fieldDef, messageCollector, context);
					} else if (EntityDefModel.isCodelistDataType(fieldDef.getDataType())) {
						buildCodelistFields(domainId, dbType, rEntityDef, fieldDef, messageCollector, context);
					} else if (!EntityDefModel.isLookupFieldType(fieldDef.getFieldType())
							&& !EntityDefModel.isChildrenType(fieldDef.getFieldType())) {
						buildNormalField(domainId, dbType, rEntityDef, fieldDef, messageCollector, context);
					}
				}

				// Custom fields are added after the regular ones, so their label-based names get a
				// number suffix when they collide with an existing column.
				buildCustomFields(domainId, dbType, rEntityDef, entityDef, messageCollector, context);
			}

			// Each extra table is built only when some reportable field needs it; null means not
			// needed.
			ReportingEntityDefinition red = buildSelectionEntity(domainId, dbType, module, reportEntityDefs,
					messageCollector, context);
			if (red != null) {
				results.add(red);
			}

			// image
			red = buildImageEntity(domainId, dbType, module, reportEntityDefs, messageCollector, context);
			if (red != null) {
				results.add(red);
			}

			// attachment
			red = buildAttachmentEntity(domainId, dbType, module, reportEntityDefs, messageCollector, context);
			if (red != null) {
				results.add(red);
			}

			// Runs last because child tables' doc id columns depend on the main table, and the
			// extra tables above must already be in the list.
			addMainDocIdColumn(reportEntityDefs, results, context);

			return results;
		} catch (Exception e) {
			throw new GenerationException("buildReportingEntityDefinitions()", e);
		}
	}

	/**
	 * Sets which column of each reporting table links a row to its main document. Index 0 of both
	 * lists is the main entity because results were added in the sorted order. Extra tables, and
	 * children not reached through a main-entity children field, get a new column named after the
	 * main table. For example, table PURCHASE_ORDER gives PURCHASE_ORDER_SID, with the table name
	 * cut to max minus 4.
	 */
	private static void addMainDocIdColumn(List<EntityDefinition> entityDefs, List<ReportingEntityDefinition> reportEntityDefs,
			Map<String, Object> context) throws DataException {
		ReportingEntityDefinition mainReportEntityDef = reportEntityDefs.get(0);
		EntityDefinition mainEntityDef = entityDefs.get(0);

		String mainDocIdColumnName = StringUtils.substring(mainReportEntityDef.getTableName(), 0,
				DaoFactory.getInstance().getMaxColumnNameLength() - 4) + "_SID";
		// The main table's doc id is its own id column; generateIndex later skips tables where the
		// two match.
		mainReportEntityDef.setDocIdColumnName(
				mainReportEntityDef.getReportingFieldDefinitionByFieldId("id").getColumnName());

		// Starts at 1 to skip the main table.
		for (int i = 1; i < reportEntityDefs.size(); i++) {
			ReportingEntityDefinition rEntityDef = reportEntityDefs.get(i);

			if (StringUtils.equals(rEntityDef.getEntityName(), "SelectionField")
					|| StringUtils.equals(rEntityDef.getEntityName(), "Attachment")
					|| StringUtils.equals(rEntityDef.getEntityName(), "Image")) {
				rEntityDef.addReportingFieldDefinition(createFieldDefinition(mainReportEntityDef.getDomainId(),
						mainDocIdColumnName, getColumnType("id", mainReportEntityDef.getDbType(), context),
						null, null));
				rEntityDef.setDocIdColumnName(mainDocIdColumnName);
			} else {
				// A child reached through a main-entity children field already stores the parent
				// link in the field named by that field's lookup key, so that column is reused
				// instead of adding one.
				String lookupFieldId = getCollectionId(rEntityDef.getEntityName(), mainEntityDef);
				if (StringUtils.isNotEmpty(lookupFieldId)) {
					rEntityDef.setDocIdColumnName(rEntityDef.getReportingFieldDefinitionByFieldId(lookupFieldId).getColumnName());
				} else {
					rEntityDef.addReportingFieldDefinition(
							createFieldDefinition(mainReportEntityDef.getDomainId(), mainDocIdColumnName,
									getColumnType("id", mainReportEntityDef.getDbType(), context), null, null));
					rEntityDef.setDocIdColumnName(mainDocIdColumnName);
				}
			}
		}
	}

	/**
	 * Returns the lookup key of the first main-entity children field whose looked-up entity is
	 * entityName, or null when none matches.
	 */
	private static String getCollectionId(String entityName, EntityDefinition mainEntityDef) throws DataException {
		String fieldId = null;

		for (FieldDefinition fieldDef : EntityDefModel.getChildrenFieldDefinitions(mainEntityDef)) {
			if (StringUtils.equals(fieldDef.getEntityLookup(), entityName)) {
				fieldId = fieldDef.getEntityLookupKey();
				break;
			}
		}

		return fieldId;
	}

	/**
	 * Resolves the module's main entity and loads every entity definition of the module at that
	 * entity's latest version. It keeps those with a report table and no history suffix. A module
	 * with an empty main entity name fails with GenerationException.
	 */
	private static List<EntityDefinition> getEntityDefinitionsForReporting(String module) {
		try {
			String mainEntityName = EntityDefManager.getMainEntityNameInModule(module);
			if (StringUtils.isEmpty(mainEntityName)) {
				throw new GenerationException("Invalid moudle code: " + module);
			}

			int entityVersion = EntityDefManager.getLatestEntityVersion(mainEntityName);
			List<EntityDefinition> entityDefs = EntityDefModel.getEntityDefinitionsInModule(module, entityVersion);
			List<EntityDefinition> reportEntityDefs = new ArrayList<>();

			// filter out history entities and entities without a report table
			for (EntityDefinition entityDef : entityDefs) {
				if (!StringUtils.equalsIgnoreCase(entityDef.getReportTableName(), ATTR_NA)
						&& !StringUtils.endsWith(entityDef.getEntityName().toLowerCase(), ATTR_HISTORY)) {
					reportEntityDefs.add(entityDef);
				}
			}

			// sort entity according to parent-children relation
			return sortEntityDefinitions(reportEntityDefs);
		} catch (Exception e) {
			throw new GenerationException("getEntityDefinitionsForReporting()", e);
		}
	}

	/**
	 * Orders definitions as main entity, then its collection descendants from getChildrenEntity,
	 * then the rest in input order. The first entity whose type marks it main is used.
	 */
	private static List<EntityDefinition> sortEntityDefinitions(List<EntityDefinition> entityDefs) {
		try {
			EntityDefinition mainEntity = null;
			Map<String, EntityDefinition> entityMap = new HashMap<>();

			for (EntityDefinition entityDef : entityDefs) {
				entityMap.put(entityDef.getEntityName(), entityDef);
				if (mainEntity == null && EntityDefModel.isMainEntity(entityDef.getType())) {
					mainEntity = entityDef;
				}
			}

			List<EntityDefinition> results = new ArrayList<>();
			results.add(mainEntity);
			// For main A with collections B and C, where B has collection D, this adds B, C, D.
			results.addAll(getChildrenEntity(mainEntity, entityMap));

			// Entities not reached through collections keep their original relative order at the
			// end.
			for (EntityDefinition entityDef : entityDefs) {
				if (!results.contains(entityDef)) {
					results.add(entityDef);
				}
			}

			return results;
		} catch (Exception e) {
			throw new GenerationException("sortEntityDefinitions()", e);
		}
	}

	/**
	 * Returns the collection entities of entityDef that are in entityMap. Each level's direct
	 * children are listed before the method recurses into each child in turn.
	 */
	private static List<EntityDefinition> getChildrenEntity(EntityDefinition entityDef,
			Map<String, EntityDefinition> entityMap) throws DataException {
		List<EntityDefinition> results = new ArrayList<>();
		List<EntityDefinition> childDefs = new ArrayList<>();

		for (EntityDefinition childDef : EntityDefModel.getCollectionDefinitions(entityDef)) {
			// Children that failed the reporting filter are not descended into, so their own
			// children are reached only by the final pass in sortEntityDefinitions.
			if (entityMap.get(childDef.getEntityName()) != null) {
				childDefs.add(childDef);
			}
		}

		if (childDefs.size() > 0) {
			results.addAll(childDefs);

			for (EntityDefinition childDef : childDefs) {
				results.addAll(getChildrenEntity(childDef, entityMap));
			}
		}

		return results;
	}

	/**
	 * mappingField ties the column straight to an entity field, while formula gives a dotted path
	 * such as entity.status.code. Callers here pass at most one of the two.
	 */
	private static ReportingFieldDefinition createFieldDefinition(String domainId, String columnName, String columnType,
			String mappingField, String formula) {
		ReportingFieldDefinition fieldDef = new ReportingFieldDefinition();
		fieldDef.setDomainId(domainId);
		fieldDef.setColumnName(columnName);
		fieldDef.setColumnType(columnType);
		fieldDef.setMappingField(mappingField);
		fieldDef.setFormula(formula);
		return fieldDef;
	}

	/**
	 * Base name is the report column name, else the product column name, with a column named id
	 * mapped to SID. SID is the key that PRIMARY KEY (SID) and the foreign keys refer to. The
	 * result is then made unique within the entity.
	 */
	private static String getColumnName(ReportingEntityDefinition rEntityDef, FieldDefinition fieldDef) {
		String columnName = fieldDef.getReportColumnName();
		if (StringUtils.isEmpty(columnName)) {
			if (StringUtils.equalsIgnoreCase(fieldDef.getColumnName(), "id")) {
				columnName = "SID";
			} else {
				columnName = fieldDef.getColumnName();
			}
		}

		return getColumnName(rEntityDef, columnName);
	}

	private static String getColumnName(ReportingEntityDefinition rEntityDef, String columnName) {
		String result = columnName;
		int i = 1;

		// Appends 1..99 to the base name, cut so that name and number fit the max column length,
		// until the name is not already used in this entity. With a max of 30, a taken 30-char
		// name becomes its first 29 chars plus "1".
		while (rEntityDef.getReportingFieldDefinition(result) != null && i < 100) {
			result = StringUtils.substring(columnName, 0,
					DaoFactory.getInstance().getMaxColumnNameLength() - String.valueOf(i).length()) + (i++);
		}

		// Reaching 100 means the 99 numbered names were all taken.
		if (i >= 100 && rEntityDef.getReportingFieldDefinition(result) != null) {
			throw new GenerationException("Can not generate column name for : " + columnName);
		}

		return result;
	}

	/**
	 * Looks up the field type's XML element in the context map and reads its child for the
	 * database type. For example, type string-l with dbType Oracle reads child db_type_oracle. A
	 * blank value fails with GenerationException.
	 */
	private static String getColumnType(String fieldType, String dbType, Map<String, Object> context) {
		Map<String, Element> fieldTypes = (Map<String, Element>) context.get(GeneratorConstants.PARAM_FIELD_TYPES);
		String dbTypeColumnName = PREFIX_DB_TYPE + StringUtils.lowerCase(dbType);
		String columnType = XmlUtil.getChildElementValue(fieldTypes.get(fieldType), dbTypeColumnName);
		if (StringUtils.isBlank(columnType)) {
			throw new GenerationException("Field type is not defined. Type: " + fieldType + ", DB Type: " + dbType);
		}
		return columnType;
	}

	/**
	 * Adds two columns for an entity reference. The first is the key column holding
	 * entity.<fieldId>.<lookupKey>. The second is a reference column holding the referenced
	 * entity's refNo, or fullLineage for HclNode.
	 */
	private static void buildEntityFields(String domainId, String dbType, ReportingEntityDefinition rEntityDef,
			FieldDefinition fieldDef, MsgCollector messageCollector, Map<String, Object> context) {
		String columnName = getColumnName(rEntityDef, fieldDef);
		rEntityDef.addReportingFieldDefinition(createFieldDefinition(domainId, columnName,
				getColumnType("string-m", dbType, context), null,
				PREFIX_ENTITY + "." + fieldDef.getFieldId() + "." + fieldDef.getEntityLookupKey()));

		// Strips an _ID or _SID ending before adding the suffix, so VENDOR_ID becomes VENDOR and
		// then VENDOR_REF.
		if (StringUtils.endsWith(StringUtils.lowerCase(columnName), "_id")) {
			columnName = StringUtils.substring(columnName, 0, columnName.length() - 3);
		} else if (StringUtils.endsWith(StringUtils.lowerCase(columnName), "_sid")) {
			columnName = StringUtils.substring(columnName, 0, columnName.length() - 4);
		}

		// A base of REF would give REF_REF, so REF_NO is used instead. Other bases are cut to max
		// minus 6 before _REF, which keeps at most 24 characters at a max of 30.
		if (StringUtils.equalsIgnoreCase(columnName, "ref")) {
			columnName = "REF_NO";
		} else {
			columnName = StringUtils.substring(columnName, 0, DaoFactory.getInstance().getMaxColumnNameLength() - 6) + "_REF";
		}

		String formula = PREFIX_ENTITY + "." + fieldDef.getFieldId() + "." + "refNo";
		// hardcode for HclNode entity ref
		if (StringUtils.equals(fieldDef.getEntityLookup(), "HclNode")) {
			formula = PREFIX_ENTITY + "." + fieldDef.getFieldId() + "." + "fullLineage";
		}

		// The second name also goes through getColumnName, so a clash with an existing column gets
		// a number.
		rEntityDef.addReportingFieldDefinition(createFieldDefinition(domainId, getColumnName(rEntityDef, columnName),
				getColumnType("string-l", dbType, context), null, formula));
	}

	/**
	 * Adds a code column typed by the field's own type and a description column of type string-l.
	 */
	private static void buildCodelistFields(String domainId, String dbType, ReportingEntityDefinition rEntityDef,
			FieldDefinition fieldDef, MsgCollector messageCollector, Map<String, Object> context) {
		// build code value
		String columnName = getColumnName(rEntityDef, fieldDef);
		rEntityDef.addReportingFieldDefinition(createFieldDefinition(domainId, columnName,
				getColumnType(fieldDef.getFieldType(), dbType, context), null,
				PREFIX_ENTITY + "." + fieldDef.getFieldId() + "." + "code"));

		// build code description
		columnName = StringUtils.substring(columnName, 0, DaoFactory.getInstance().getMaxColumnNameLength() - 5) + "_DESC";
		// The description name is the code column name cut to max minus 5 plus _DESC, so STATUS
		// becomes STATUS_DESC and a 30-character name keeps 25 characters.
		rEntityDef.addReportingFieldDefinition(createFieldDefinition(domainId, getColumnName(rEntityDef, columnName),
				getColumnType("string-l", dbType, context), null,
				PREFIX_ENTITY + "." + fieldDef.getFieldId() + "." + "name"));
	}

	/**
	 * One column mapped straight to the field id and typed by the field's own type; used for the
	 * id field too, which yields the SID column.
	 */
	private static void buildNormalField(String domainId, String dbType, ReportingEntityDefinition rEntityDef,
			FieldDefinition fieldDef, MsgCollector messageCollector, Map<String, Object> context) {
		rEntityDef.addReportingFieldDefinition(
				createFieldDefinition(domainId, getColumnName(rEntityDef, fieldDef),
						getColumnType(fieldDef.getFieldType(), dbType, context), fieldDef.getFieldId(), null));
	}

	/**
	 * Gives columns for the custom fields configured for this domain and entity, named from their
	 * labels rather than from the entity definition. Codelist and entity fields get two columns
	 * each, as in buildCodelistFields and buildEntityFields. Here the _REF name is cut to max
	 * minus 4, with no _ID stripping and no REF_NO case.
	 */
	private static void buildCustomFields(String domainId, String dbType, ReportingEntityDefinition rEntityDef,
			EntityDefinition entityDef, MsgCollector messageCollector, Map<String, Object> context) {
		Map<String, DynamicEntity> custFields = getCustFieldDefs(domainId, rEntityDef.getEntityName());

		for (Iterator<Map.Entry<String, DynamicEntity>> iterator = custFields.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, DynamicEntity> entry = iterator.next();
			// The map key is the custom field's fieldId, used to find its definition on the
			// entity.
			FieldDefinition fieldDef = entityDef.getFieldDefinition(entry.getKey());
			String label = (String) entry.getValue().get("fieldLabel");
			// use non I18N label
			if (StringUtils.startsWithIgnoreCase(label, "lbl.")) {
				// Only the text after the last dot is kept and passed through CharacterUtil before
				// being made a column name.
				label = CharacterUtil
						.separateWordsByCapitalLetterWithUnderscore(StringUtils.substringAfterLast(label, "."));
			}

			// The label-derived name is numbered when a column of the entity already has it.
			String columnName = getColumnName(rEntityDef, toColumnName(label));

			if (EntityDefModel.isCodelistDataType(fieldDef.getDataType())) {
				rEntityDef.addReportingFieldDefinition(createFieldDefinition(domainId, columnName,
						getColumnType(fieldDef.getFieldType(), dbType, context), null,
						PREFIX_ENTITY + "." + fieldDef.getFieldId() + "." + "code"));

				columnName = StringUtils.substring(columnName, 0, DaoFactory.getInstance().getMaxColumnNameLength() - 5)
						+ "_DESC";
				rEntityDef.addReportingFieldDefinition(createFieldDefinition(domainId,
						getColumnName(rEntityDef, columnName), getColumnType("string-l", dbType, context),
						null, PREFIX_ENTITY + "." + fieldDef.getFieldId() + "." + "name"));
			} else if (EntityDefModel.isEntityType(fieldDef.getFieldType())) {
				rEntityDef.addReportingFieldDefinition(createFieldDefinition(domainId, columnName,
						getColumnType("string-m", dbType, context), null,
						PREFIX_ENTITY + "." + fieldDef.getFieldId() + "." + fieldDef.getEntityLookupKey()));

				columnName = StringUtils.substring(columnName, 0, DaoFactory.getInstance().getMaxColumnNameLength() - 4)
						+ "_REF";
				String formula = PREFIX_ENTITY + "." + fieldDef.getFieldId() + "." + "refNo";
				// hardcode for HclNode entity ref
				if (StringUtils.equals(fieldDef.getEntityLookup(), "HclNode")) {
					formula = PREFIX_ENTITY + "." + fieldDef.getFieldId() + "." + "fullLineage";
				}

				rEntityDef.addReportingFieldDefinition(createFieldDefinition(domainId,
						getColumnName(rEntityDef, columnName), getColumnType("string-l", dbType, context),
						null, formula));
			} else {
				// Plain custom fields keep the field id as mapping field, like buildNormalField.
				rEntityDef.addReportingFieldDefinition(createFieldDefinition(domainId,
						getColumnName(rEntityDef, toColumnName(label)), getColumnType(fieldDef.getFieldType(), dbType, context),
						fieldDef.getFieldId(), null));
			}

		}
	}

	/**
	 * Turns a free-text label into an upper-case column name. Text from the first ( onward is
	 * dropped, other characters become spaces, and runs of spaces become one underscore. For
	 * example, Unit Price (USD) gives UNIT_PRICE.
	 */
	private static String toColumnName(String s) {
		StringBuffer sb = new StringBuffer();
		String columnName = s;

		// remove "(" and its after words
		columnName = StringUtils.substringBefore(columnName, "(");

		for (int i = 0; i < columnName.length(); i++) {
			char c = columnName.charAt(i);
			// Keeps digits and characters from 'A' to 'z', which covers the letters and the ASCII
			// signs between Z and a, such as _.
			if ((c >= 'A' && c <= 'z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(" ");
			}
		}

		columnName = sb.toString().trim().replaceAll("[ ]+", "_");
		columnName = StringUtils.trim(columnName);

		columnName = columnName.toUpperCase();
		// Over the max length, whole trailing _WORD parts are dropped first. A name still too
		// long, or one with no inner underscore, is then cut at the max length.
		while (columnName.length() > DaoFactory.getInstance().getMaxColumnNameLength() && columnName.indexOf("_") > 0) {
			columnName = StringUtils.substringBeforeLast(columnName, "_");
		}

		if (columnName.length() > DaoFactory.getInstance().getMaxColumnNameLength()) {
			columnName = StringUtils.substring(columnName, 0, DaoFactory.getInstance().getMaxColumnNameLength());
		}
		return columnName;
	}

	/**
	 * Loads the CustFieldDef record for this domain and entity and maps each of its
	 * custFieldDefItem entries by fieldId. No record gives an empty map, and more than one record
	 * fails.
	 */
	private static Map<String, DynamicEntity> getCustFieldDefs(String domainId, String entityName) {
		try {
			Criterion c = new Criterion("CustFieldDef");
			c.addRestriction(Restriction.eq("applyToDomain", domainId));
			c.addRestriction(Restriction.eq("applyToEntity", entityName));
			List<DynamicEntity> custDefs = DynamicEntityModel.findEntities(c, true);
			Map<String, DynamicEntity> results = new HashMap<>();

			if (custDefs.size() > 1) {
				throw new GenerationException("More than 2 set custom fields defined");
			}

			if (custDefs.size() == 0) {
				return results;
			}

			List<DynamicEntity> custFields = (List<DynamicEntity>) custDefs.get(0)
					.get("custFieldDefItem");
			for (DynamicEntity field : custFields) {
				// A repeated fieldId keeps the last item.
				results.put((String) field.get("fieldId"), field);
			}

			return results;
		} catch (Exception e) {
			throw new GenerationException("getCustFieldDefs()", e);
		}
	}

	/**
	 * Returns null unless some reportable entity has a selection-type field. Otherwise it builds a
	 * table from a fixed set of SelectionField fields, skipping any that the SelectionField
	 * definition lacks.
	 */
	private static ReportingEntityDefinition buildSelectionEntity(String domainId, String dbType, String module,
			List<EntityDefinition> entityDefs, MsgCollector messageCollector, Map<String, Object> context) {
		boolean usedSelection = false;
		for (EntityDefinition entityDef : entityDefs) {
			for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
				if (EntityDefModel.isSelectionFieldType(fieldDef.getFieldType())) {
					usedSelection = true;
					break;
				}
			}
		}

		try {
			if (!usedSelection) {
				return null;
			}

			ReportingEntityDefinition rEntityDef = new ReportingEntityDefinition();
			rEntityDef.setDbType(dbType);
			rEntityDef.setDomainId(domainId);
			rEntityDef.setEntityName("SelectionField");
			rEntityDef.setModule(module);
			rEntityDef.setRevision(0);
			String mainEntityName = EntityDefManager.getMainEntityNameInModule(module);
			String tableName = EntityDefManager.getLatestEntityDefinition(mainEntityName).getReportTableName();
			// Without a report table name, the main entity name goes through CharacterUtil and is
			// upper-cased. The name is then cut to max minus 4 and given _SLN.
			if (StringUtils.isEmpty(tableName)) {
				tableName = CharacterUtil.separateWordsByCapitalLetterWithUnderscore(mainEntityName).toUpperCase();
			}

			tableName = StringUtils.substring(tableName, 0, DaoFactory.getInstance().getMaxColumnNameLength() - 4) + "_SLN";
			rEntityDef.setTableName(tableName);

			EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition("SelectionField");
			String[] fieldIds = { "id", "revision", "parentId",
					"parentEntity", "fieldId", "displayValue", "refEntity" };
			for (String fieldId : fieldIds) {
				FieldDefinition fieldDef = entityDef.getFieldDefinition(fieldId);
				if (fieldDef != null) {
					buildNormalField(domainId, dbType, rEntityDef, fieldDef, messageCollector, context);
				}
			}

			fieldIds = new String[] { "ref" };
			for (String fieldId : fieldIds) {
				FieldDefinition fieldDef = entityDef.getFieldDefinition(fieldId);
				if (fieldDef != null) {
					// The ref field becomes two columns through buildEntityFields.
					buildEntityFields(domainId, dbType, rEntityDef, fieldDef, messageCollector, context);
				}
			}

			return rEntityDef;
		} catch (Exception e) {
			throw new GenerationException("buildSelectionEntity()", e);
		}
	}

	/**
	 * Built when any reportable field looks up Image; the table name is the main table name with
	 * _IMG.
	 */
	private static ReportingEntityDefinition buildImageEntity(String domainId, String dbType, String module,
			List<EntityDefinition> entityDefs, MsgCollector messageCollector, Map<String, Object> context) {
		boolean usedImage = false;
		for (EntityDefinition entityDef : entityDefs) {
			for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
				if (StringUtils.equals(fieldDef.getEntityLookup(), "Image")) {
					usedImage = true;
					break;
				}
			}
		}

		try {
			if (!usedImage) {
				return null;
			}

			ReportingEntityDefinition rEntityDef = new ReportingEntityDefinition();
			rEntityDef.setDbType(dbType);
			rEntityDef.setDomainId(domainId);
			rEntityDef.setEntityName("Image");
			rEntityDef.setModule(module);
			rEntityDef.setRevision(0);
			// main table name cut to fit the '_IMG' suffix
			String mainEntityName = EntityDefManager.getMainEntityNameInModule(module);
			String tableName = EntityDefManager.getLatestEntityDefinition(mainEntityName).getReportTableName();
			if (StringUtils.isEmpty(tableName)) {
				tableName = CharacterUtil.separateWordsByCapitalLetterWithUnderscore(mainEntityName).toUpperCase();
			}

			tableName = StringUtils.substring(tableName, 0, DaoFactory.getInstance().getMaxColumnNameLength() - 4) + "_IMG";
			rEntityDef.setTableName(tableName);

			EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition("Image");
			String[] fieldIds = { "id", "revision", "createUser",
					"createdOn" };
			for (String fieldId : fieldIds) {
				FieldDefinition fieldDef = entityDef.getFieldDefinition(fieldId);
				if (fieldDef != null) {
					buildNormalField(domainId, dbType, rEntityDef, fieldDef, messageCollector, context);
				}
			}

			// Each of these reference fields adds a key column and a _REF column.
			fieldIds = new String[] { "original", "propFormat", "withMarkUp" };
			for (String fieldId : fieldIds) {
				FieldDefinition fieldDef = entityDef.getFieldDefinition(fieldId);
				if (fieldDef != null) {
					buildEntityFields(domainId, dbType, rEntityDef, fieldDef, messageCollector, context);
				}
			}

			return rEntityDef;
		} catch (Exception e) {
			throw new GenerationException("buildImageEntity()", e);
		}
	}

	/**
	 * Built when any field looks up Image or Attachment, so using images also brings in the
	 * attachment table.
	 */
	private static ReportingEntityDefinition buildAttachmentEntity(String domainId, String dbType, String module,
			List<EntityDefinition> entityDefs, MsgCollector messageCollector, Map<String, Object> context) {
		boolean usedAttachment = false;
		for (EntityDefinition entityDef : entityDefs) {
			for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
				if (StringUtils.equals(fieldDef.getEntityLookup(), "Image")
						|| StringUtils.equals(fieldDef.getEntityLookup(), "Attachment")) {
					usedAttachment = true;
					break;
				}
			}
		}

		try {
			if (!usedAttachment) {
				return null;
			}

			ReportingEntityDefinition rEntityDef = new ReportingEntityDefinition();
			rEntityDef.setDbType(dbType);
			rEntityDef.setDomainId(domainId);
			rEntityDef.setEntityName("Attachment");
			rEntityDef.setModule(module);
			rEntityDef.setRevision(0);
			// main table name cut to fit the '_ATT' suffix
			String mainEntityName = EntityDefManager.getMainEntityNameInModule(module);
			String tableName = EntityDefManager.getLatestEntityDefinition(mainEntityName).getReportTableName();
			if (StringUtils.isEmpty(tableName)) {
				tableName = CharacterUtil.separateWordsByCapitalLetterWithUnderscore(mainEntityName).toUpperCase();
			}

			tableName = StringUtils.substring(tableName, 0, DaoFactory.getInstance().getMaxColumnNameLength() - 4) + "_ATT";
			rEntityDef.setTableName(tableName);

			EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition("Attachment");
			String[] fieldIds = { "id", "revision", "filePath", "fileName", "fileSize",
					"thumbnail", "antiVirius", "createUser", "createdOn",
					"updateUser", "updatedOn" };
			for (String fieldId : fieldIds) {
				FieldDefinition fieldDef = entityDef.getFieldDefinition(fieldId);
				if (fieldDef != null) {
					buildNormalField(domainId, dbType, rEntityDef, fieldDef, messageCollector, context);
				}
			}

			// The file content column comes from the AttachmentData entity at its latest version,
			// not from Attachment.
			FieldDefinition fieldDef = EntityDefManager.getFieldDefinition("AttachmentData",
					EntityDefManager.getLatestEntityVersion("AttachmentData"), "fileContent");
			buildNormalField(domainId, dbType, rEntityDef, fieldDef, messageCollector, context);

			return rEntityDef;
		} catch (Exception e) {
			throw new GenerationException("buildAttachmentEntity()", e);
		}
	}

	/**
	 * Returns one script in this order: CREATE TABLE statements, ALTER statements for existing
	 * tables, then primary keys, foreign keys and indexes. Constraints and indexes therefore
	 * follow every new table's CREATE.
	 */
	public static String generateReportingSchemaDDL(String module,
			List<ReportingEntityDefinition> reportingEntityDefinitions, MsgCollector messageCollector,
			Map<String, Object> context) {
		StringBuffer sb = new StringBuffer();
		StringBuffer createBuffer = new StringBuffer();
		StringBuffer alterBuffer = new StringBuffer();
		StringBuffer pkBuffer = new StringBuffer();
		StringBuffer fkBuffer = new StringBuffer();
		StringBuffer indexBuffer = new StringBuffer();

		try {
			List<EntityDefinition> reportEntityDefs = getEntityDefinitionsForReporting(module);
			List<ReportingEntityDefinition> newReportEntityDefs = new ArrayList<>();

			for (ReportingEntityDefinition red : reportingEntityDefinitions) {
				// A stored definition for the same domain, module and entity means the table
				// exists and only needs changes.
				ReportingEntityDefinition dbRed = ReportingModel.getReportingEntityDefinition(red.getDomainId(),
						red.getModule(), red.getEntityName());
				if (dbRed == null) {
					generateCreateTable(red, createBuffer, pkBuffer);
					newReportEntityDefs.add(red);
				} else {
					generateAlterTable(red, dbRed, alterBuffer);
				}
			}

			// Foreign keys and indexes are made only for tables created in this run, while parent
			// tables are looked up in the whole list.
			generateFK(fkBuffer, reportEntityDefs, reportingEntityDefinitions, newReportEntityDefs);
			generateIndex(indexBuffer, newReportEntityDefs);

			sb.append(createBuffer);
			sb.append(alterBuffer);
			sb.append(pkBuffer);
			sb.append(fkBuffer);
			sb.append(indexBuffer);
		} catch (Exception e) {
			throw new GenerationException("generateReportingSchemaDDL()", e);
		}

		return sb.toString();
	}

	/**
	 * Adds one index on the doc id column of each new table whose doc id column differs from its
	 * id column.
	 */
	private static void generateIndex(StringBuffer indexBuffer,
			List<ReportingEntityDefinition> reportingEntityDefinitions) {
		for (ReportingEntityDefinition rEntityDef : reportingEntityDefinitions) {
			// skip main entity as its doc id is the table's own id column
			if (!StringUtils.equals(rEntityDef.getDocIdColumnName(),
					rEntityDef.getReportingFieldDefinitionByFieldId("id").getColumnName())) {
				indexBuffer.append("CREATE INDEX ").append(getTableIndex(rEntityDef)).append(" ON ")
						.append(rEntityDef.getTableName()).append(" (").append(rEntityDef.getDocIdColumnName()).append(")")
						.append(";\n");
			}
		}
	}

	/**
	 * The name is normally the table name cut to max minus 4 plus _IDX1. A table name longer than
	 * max minus 5 instead uses its part before the first underscore, cut to max minus 19. That
	 * part is followed by a time value read after a 100 ms pause, then _IDX1. At a max of 30 this
	 * leaves 14 characters for the time value.
	 */
	private static String getTableIndex(ReportingEntityDefinition rEntityDef) {
		String index = "";

		if (rEntityDef.getTableName().length() > DaoFactory.getInstance().getMaxColumnNameLength() - 5) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				log.warn("getTableFK()", e);
			}

			index = StringUtils.substringBefore(rEntityDef.getTableName(), "_");
			index = StringUtils.substring(index, 0, DaoFactory.getInstance().getMaxColumnNameLength() - 19)
					+ DateTime.now().getMilliseconds(TimeZone.getDefault()) + "_IDX1";
		} else {
			index = StringUtils.substring(rEntityDef.getTableName(), 0,
					DaoFactory.getInstance().getMaxColumnNameLength() - 4) + "_IDX1";
		}

		return index;
	}

	/**
	 * Looks at each mapped column of a new table and asks getFKEntityName for a parent whose
	 * collection field points at this entity through that column's field. When one is found, it
	 * emits a foreign key to the parent table's SID column.
	 */
	private static void generateFK(StringBuffer fkBuffer, List<EntityDefinition> entityDefs,
			List<ReportingEntityDefinition> reportingEntityDefinitions,
			List<ReportingEntityDefinition> newReportEntityDefs) {
		for (ReportingEntityDefinition nred : newReportEntityDefs) {
			for (ReportingFieldDefinition nrfd : nred.getFieldDefinitions()) {
				if (StringUtils.isBlank(nrfd.getMappingField())) {
					continue;
				}

				String parentEntity = getFKEntityName(nred.getEntityName(), nrfd.getMappingField(), entityDefs);
				if (StringUtils.isNotEmpty(parentEntity)) {
					String parentTableName = null;

					for (ReportingEntityDefinition red : reportingEntityDefinitions) {
						if (StringUtils.equals(red.getEntityName(), parentEntity)) {
							parentTableName = red.getTableName();
							break;
						}
					}

					fkBuffer.append("ALTER TABLE ").append(nred.getTableName()).append(" ADD CONSTRAINT ")
							.append(getTableFK(nred)).append(" FOREIGN KEY (").append(nrfd.getColumnName()).append(")")
							.append(" REFERENCES ").append(parentTableName).append(" (SID)")
							.append(";\n");
				}
			}
		}
	}

	/**
	 * Same scheme as getTableIndex but with suffix _FK1. Over max minus 4, the part before the
	 * first underscore is cut to max minus 18 before the time value.
	 */
	private static String getTableFK(ReportingEntityDefinition rEntityDef) {
		String fk = "";

		if (rEntityDef.getTableName().length() > DaoFactory.getInstance().getMaxColumnNameLength() - 4) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				log.warn("getTableFK()", e);
			}

			fk = StringUtils.substringBefore(rEntityDef.getTableName(), "_");
			fk = StringUtils.substring(fk, 0, DaoFactory.getInstance().getMaxColumnNameLength() - 18)
					+ DateTime.now().getMilliseconds(TimeZone.getDefault()) + "_FK1";
		} else {
			fk = StringUtils.substring(rEntityDef.getTableName(), 0,
					DaoFactory.getInstance().getMaxColumnNameLength() - 4) + "_FK1";
		}

		return fk;
	}

	/**
	 * Returns the name of the first entity with a collection field that looks up entityName by key
	 * fieldId, or null.
	 */
	private static String getFKEntityName(String entityName, String fieldId, List<EntityDefinition> entityDefs) {
		try {
			for (EntityDefinition entityDef : entityDefs) {
				for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
					if (EntityDefModel.isCollectionFieldType(fieldDef.getFieldType())
							&& StringUtils.equals(fieldDef.getEntityLookup(), entityName)
							&& StringUtils.equals(fieldDef.getEntityLookupKey(), fieldId)) {
						return entityDef.getEntityName();
					}
				}
			}

			return null;
		} catch (Exception e) {
			throw new GenerationException("getFKEntityName()", e);
		}
	}

	/**
	 * Lists each column as name and type, then drops the trailing comma. It queues a primary key
	 * on SID in pkBuffer, so the key is written after every CREATE statement.
	 */
	private static void generateCreateTable(ReportingEntityDefinition rEntityDef, StringBuffer createBuffer,
			StringBuffer pkBuffer) {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE ").append(rEntityDef.getTableName()).append(" (");
		for (ReportingFieldDefinition rfd : rEntityDef.getFieldDefinitions()) {
			sb.append(rfd.getColumnName()).append(" ").append(rfd.getColumnType()).append(",");
		}

		sb.setLength(sb.length() - 1);
		sb.append(");\n");

		createBuffer.append(sb);
		pkBuffer.append("ALTER TABLE ").append(rEntityDef.getTableName()).append(" ADD CONSTRAINT ")
				.append(getTablePK(rEntityDef)).append(" PRIMARY KEY (SID);\n");
	}

	/**
	 * Same scheme with suffix _PK. Over max minus 3, the part before the first underscore is cut
	 * to max minus 17 before the time value; otherwise ORDER_ITEM, for example, gives
	 * ORDER_ITEM_PK.
	 */
	private static String getTablePK(ReportingEntityDefinition rEntityDef) {
		String pk = "";

		if (rEntityDef.getTableName().length() > DaoFactory.getInstance().getMaxColumnNameLength() - 3) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				log.warn("getTableFK()", e);
			}

			pk = StringUtils.substringBefore(rEntityDef.getTableName(), "_");
			pk = StringUtils.substring(pk, 0, DaoFactory.getInstance().getMaxColumnNameLength() - 17)
					+ DateTime.now().getMilliseconds(TimeZone.getDefault()) + "_PK";
		} else {
			pk = StringUtils.substring(rEntityDef.getTableName(), 0,
					DaoFactory.getInstance().getMaxColumnNameLength() - 3) + "_PK";
		}

		return pk;
	}

	/**
	 * Compares columns by name. A column absent from the stored definition gives ADD, the same
	 * name with another type gives MODIFY, and a column only in the stored definition gives DROP
	 * COLUMN. A renamed column therefore shows as a drop plus an add.
	 */
	private static void generateAlterTable(ReportingEntityDefinition rEntityDef, ReportingEntityDefinition dbREntityDef,
			StringBuffer alterBuffer) {
		List<ReportingFieldDefinition> newFields = new ArrayList<>();
		List<ReportingFieldDefinition> updatedFields = new ArrayList<>();
		List<ReportingFieldDefinition> deleteFields = new ArrayList<>();

		for (ReportingFieldDefinition fieldDef : rEntityDef.getFieldDefinitions()) {
			ReportingFieldDefinition dbFieldDef = dbREntityDef.getReportingFieldDefinition(fieldDef.getColumnName());
			if (dbFieldDef == null) {
				newFields.add(fieldDef);
			} else if (!StringUtils.equals(fieldDef.getColumnType(), dbFieldDef.getColumnType())) {
				updatedFields.add(fieldDef);
			}
		}

		for (ReportingFieldDefinition dbFieldDef : dbREntityDef.getFieldDefinitions()) {
			ReportingFieldDefinition fieldDef = rEntityDef.getReportingFieldDefinition(dbFieldDef.getColumnName());
			if (fieldDef == null) {
				deleteFields.add(dbFieldDef);
			}
		}

		// add
		for (ReportingFieldDefinition fieldDef : newFields) {
			alterBuffer.append("ALTER TABLE ").append(rEntityDef.getTableName()).append(" ADD ")
					.append(fieldDef.getColumnName()).append(" ").append(fieldDef.getColumnType()).append(";\n");
		}

		// update
		for (ReportingFieldDefinition fieldDef : updatedFields) {
			alterBuffer.append("ALTER TABLE ").append(rEntityDef.getTableName()).append(" MODIFY ")
					.append(fieldDef.getColumnName()).append(" ").append(fieldDef.getColumnType()).append(";\n");
		}

		// delete
		for (ReportingFieldDefinition fieldDef : deleteFields) {
			alterBuffer.append("ALTER TABLE ").append(dbREntityDef.getTableName()).append(" DROP COLUMN ")
					.append(fieldDef.getColumnName()).append(";\n");
		}
	}

	/**
	 * For each definition, deletes its stored field rows through a subselect on the entity row,
	 * then the entity row itself. It then inserts the entity row and its fields. Field rows are
	 * deleted first, while the subselect can still find their entity row. SEQ_NO is the 0-based
	 * position in the list, so the main entity gets 0.
	 */
	public static String generateReportingSchemaDML(String module,
			List<ReportingEntityDefinition> reportingEntityDefinitions, MsgCollector messageCollector,
			Map<String, Object> context) {
		StringBuffer sb = new StringBuffer();

		int i = 0;
		for (ReportingEntityDefinition rEntityDef : reportingEntityDefinitions) {
			sb.append("DELETE ").append(TABLE_NAME_RPT_FIELD_DEF).append(" WHERE PARENT_ID IN (").append("SELECT ID FROM ")
					.append(TABLE_NAME_RPT_ENTITY_DEF).append(" WHERE DOMAIN_ID = '").append(rEntityDef.getDomainId())
					.append("' AND ENTITY_NAME = '").append(rEntityDef.getEntityName()).append("' AND DB_TYPE = '")
					.append(rEntityDef.getDbType()).append("' AND MODULE = '").append(rEntityDef.getModule())
					.append("');\n");
			sb.append("DELETE ").append(TABLE_NAME_RPT_ENTITY_DEF).append(" WHERE DOMAIN_ID = '")
					.append(rEntityDef.getDomainId()).append("' AND ENTITY_NAME = '").append(rEntityDef.getEntityName())
					.append("' AND DB_TYPE = '").append(rEntityDef.getDbType()).append("' AND MODULE = '")
					.append(rEntityDef.getModule()).append("';\n");

			sb.append(generateInsertEntity(rEntityDef, i++)).append(";\n");
			for (ReportingFieldDefinition rFieldDef : rEntityDef.getFieldDefinitions()) {
				sb.append(generateInsertField(rFieldDef)).append(";\n");
			}
		}

		return sb.toString();
	}

	/**
	 * Uses MyBatis's SqlBuilder, which keeps its statement per thread: BEGIN clears it and SQL()
	 * returns the INSERT text.
	 */
	private static String generateInsertField(ReportingFieldDefinition fieldDef) {
		SqlBuilder.BEGIN();
		SqlBuilder.INSERT_INTO(TABLE_NAME_RPT_FIELD_DEF);
		// Ids come from the definition objects and are quoted; a null becomes an empty string
		// literal.
		SqlBuilder.VALUES("ID", quote(fieldDef.getId()));
		SqlBuilder.VALUES("REVISION", "0");

		SqlBuilder.VALUES("DOMAIN_ID", quote(fieldDef.getDomainId()));
		SqlBuilder.VALUES("PARENT_ID", quote(fieldDef.getParentId()));
		SqlBuilder.VALUES("COLUMN_NAME", quote(fieldDef.getColumnName()));
		SqlBuilder.VALUES("COLUMN_TYPE", quote(fieldDef.getColumnType()));
		SqlBuilder.VALUES("MAPPING_FIELD", quote(fieldDef.getMappingField()));
		SqlBuilder.VALUES("FORMULA", quote(fieldDef.getFormula()));
		SqlBuilder.VALUES("DESCRIPTION", quote(fieldDef.getDescription()));

		return SqlBuilder.SQL();
	}

	private static String generateInsertEntity(ReportingEntityDefinition entityDef, int lineNo) {
		SqlBuilder.BEGIN();
		SqlBuilder.INSERT_INTO(TABLE_NAME_RPT_ENTITY_DEF);
		SqlBuilder.VALUES("ID", quote(entityDef.getId()));
		SqlBuilder.VALUES("REVISION", "0");

		SqlBuilder.VALUES("DOMAIN_ID", quote(entityDef.getDomainId()));
		SqlBuilder.VALUES("SEQ_NO", String.valueOf(lineNo));
		SqlBuilder.VALUES("ENTITY_NAME", quote(entityDef.getEntityName()));
		SqlBuilder.VALUES("TABLE_NAME", quote(entityDef.getTableName()));
		SqlBuilder.VALUES("DOC_ID_COLUMN_NAME", quote(entityDef.getDocIdColumnName()));
		SqlBuilder.VALUES("MODULE", quote(entityDef.getModule()));
		SqlBuilder.VALUES("DB_TYPE", quote(entityDef.getDbType()));
		SqlBuilder.VALUES("REMARK", quote(entityDef.getRemark()));
		// systimestamp is passed unquoted so the database supplies the time.
		SqlBuilder.VALUES("CREATED_BY", "'system'");
		SqlBuilder.VALUES("CREATED_ON", "systimestamp");

		return SqlBuilder.SQL();
	}

	// SQL string literal with embedded single quotes doubled
	private static String quote(String s) {
		// Null becomes '', and O'Neil becomes 'O''Neil'.
		return "'" + StringUtils.replace(StringUtils.defaultString(s), "'", "''") + "'";
	}

}
