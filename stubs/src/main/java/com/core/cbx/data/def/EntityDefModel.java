/* Stand-in for the platform library: reads entity definitions from CNT_ENTITY_DEFINITION and
 * CNT_FIELD_DEFINITION (the rows the entity target's DML writes), asks the database catalogue
 * about tables and constraints, and knows the platform's field types. */
package com.core.cbx.data.def;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;

public final class EntityDefModel {

    private static final String SELECT_ENTITY = "SELECT * FROM CNT_ENTITY_DEFINITION WHERE ENTITY_NAME = ?";

    private EntityDefModel() {
    }

    // ---------------------------------------------------------------- field types

    public static boolean isMainEntity(String entityType) {
        return "main".equals(entityType);
    }

    /** entity, entity-dynamic, entity-copied ... : a field that refers to another entity. */
    public static boolean isEntityType(String fieldType) {
        return StringUtils.startsWith(fieldType, "entity");
    }

    public static boolean isEntityDynamicFieldType(String fieldType) {
        return "entity-dynamic".equals(fieldType);
    }

    public static boolean isEntityCopiedFieldType(String fieldType) {
        return "entity-copied".equals(fieldType);
    }

    /** collection, collection-... : a field that holds other entities. */
    public static boolean isCollectionFieldType(String fieldType) {
        return StringUtils.startsWith(fieldType, "collection");
    }

    /** The child entities that a field holds live in their own table, not in a column. */
    public static boolean isChildrenType(String fieldType) {
        return isCollectionFieldType(fieldType);
    }

    /** A value looked up through another field, held in no column of its own. */
    public static boolean isLookupFieldType(String fieldType) {
        return "lookup".equals(fieldType);
    }

    public static boolean isSelectionFieldType(String fieldType) {
        return "selection".equals(fieldType);
    }

    public static boolean isCodelistDataType(String dataType) {
        return StringUtils.equalsIgnoreCase("codelist", dataType);
    }

    /** Custom fields are numbered: cust1, cust2 ... */
    public static boolean isCustomFieldId(String fieldId) {
        return StringUtils.startsWith(fieldId, "cust");
    }

    public static String constructFieldIdByPostfix(String fieldId, String postfix) {
        return fieldId + postfix;
    }

    // ---------------------------------------------------------------- stored definitions

    public static EntityDefinition getEntityDefinition(Connection conn, String entityName, int entityVersion)
            throws DataException {
        List<EntityDefinition> defs = query(conn, SELECT_ENTITY + " AND ENTITY_VERSION = ?", entityName,
                entityVersion);
        return defs.isEmpty() ? null : defs.get(0);
    }

    public static EntityDefinition getEntityDefinition(String entityName, int entityVersion) throws DataException {
        Connection conn = DaoFactory.getInstance().getConnection();
        try {
            return getEntityDefinition(conn, entityName, entityVersion);
        } finally {
            DBUtility.close(conn);
        }
    }

    public static EntityDefinition getLatestEntityDefinition(Connection conn, String entityName)
            throws DataException {
        List<EntityDefinition> defs = query(conn, SELECT_ENTITY + " ORDER BY ENTITY_VERSION DESC", entityName);
        return defs.isEmpty() ? null : defs.get(0);
    }

    public static List<EntityDefinition> getEntityDefinitionsInModule(String module, int entityVersion)
            throws DataException {
        Connection conn = DaoFactory.getInstance().getConnection();
        try {
            return query(conn, "SELECT * FROM CNT_ENTITY_DEFINITION WHERE MODULE = ? AND ENTITY_VERSION = ?"
                    + " ORDER BY ENTITY_NAME", module, entityVersion);
        } finally {
            DBUtility.close(conn);
        }
    }

    /** The fields that hold child entities. */
    public static List<FieldDefinition> getChildrenFieldDefinitions(EntityDefinition entityDef) {
        List<FieldDefinition> result = new ArrayList<FieldDefinition>();
        for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
            if (isChildrenType(fieldDef.getFieldType())) {
                result.add(fieldDef);
            }
        }
        return result;
    }

    /** The definitions of the entities that the collection fields hold, at the entity's version. */
    public static List<EntityDefinition> getCollectionDefinitions(EntityDefinition entityDef) throws DataException {
        List<EntityDefinition> result = new ArrayList<EntityDefinition>();
        for (FieldDefinition fieldDef : getChildrenFieldDefinitions(entityDef)) {
            EntityDefinition childDef = getEntityDefinition(fieldDef.getEntityLookup(), entityDef.getEntityVersion());
            if (childDef != null) {
                result.add(childDef);
            }
        }
        return result;
    }

    public static boolean isTableNameExistsInSameEntity(Connection conn, String entityName, String tableName,
            int entityVersion) throws DataException {
        return exists(conn, "SELECT 1 FROM CNT_ENTITY_DEFINITION WHERE ENTITY_NAME = ? AND ENTITY_VERSION = ?"
                + " AND (UPPER(PRODUCT_TABLE_NAME) = UPPER(?) OR UPPER(CUSTOM_TABLE_NAME) = UPPER(?))",
                entityName, entityVersion, tableName, tableName);
    }

    public static boolean isFiledExistsUnderEntity(Connection conn, String entityName, int entityVersion,
            String fieldId) throws DataException {
        return exists(conn, "SELECT 1 FROM CNT_FIELD_DEFINITION F JOIN CNT_ENTITY_DEFINITION E ON F.PARENT_ID = E.ID"
                + " WHERE E.ENTITY_NAME = ? AND E.ENTITY_VERSION = ? AND F.FIELD_ID = ?",
                entityName, entityVersion, fieldId);
    }

    /** A table, index or constraint of that name, in any letter case. */
    public static boolean isDbObjectExists(Connection conn, String name) throws DataException {
        return exists(conn, "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?)"
                + " UNION SELECT 1 FROM INFORMATION_SCHEMA.INDEXES WHERE UPPER(INDEX_NAME) = UPPER(?)", name, name)
                || isDbConstraintExists(conn, name);
    }

    public static boolean isDbConstraintExists(Connection conn, String name) throws DataException {
        return exists(conn, "SELECT 1 FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS"
                + " WHERE UPPER(CONSTRAINT_NAME) = UPPER(?)", name);
    }

    // ---------------------------------------------------------------- JDBC

    private static boolean exists(Connection conn, String sql, Object... params) throws DataException {
        try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
            return rs.next();
        } catch (SQLException e) {
            throw new DataException("01020001", "Cannot query " + sql, e);
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    private static List<EntityDefinition> query(Connection conn, String sql, Object... params) throws DataException {
        List<EntityDefinition> result = new ArrayList<EntityDefinition>();
        try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.add(toEntityDefinition(rs));
            }
            for (EntityDefinition def : result) {
                readFields(conn, def);
            }
        } catch (SQLException e) {
            throw new DataException("01020002", "Cannot read entity definitions", e);
        }
        return result;
    }

    private static EntityDefinition toEntityDefinition(ResultSet rs) throws SQLException {
        EntityDefinition def = new EntityDefinition();
        def.setId(text(rs, "ID"));
        def.setEntityName(text(rs, "ENTITY_NAME"));
        def.setEntityVersion(rs.getInt("ENTITY_VERSION"));
        def.setProductTableName(text(rs, "PRODUCT_TABLE_NAME"));
        def.setCustomTableName(text(rs, "CUSTOM_TABLE_NAME"));
        def.setReportTableName(text(rs, "REPORT_TABLE_NAME"));
        def.setModule(text(rs, "MODULE"));
        def.setType(text(rs, "TYPE"));
        def.setRevisionTracking(text(rs, "REVISION_TRACKING"));
        def.setVersionTracking(text(rs, "VERSION_TRACKING"));
        def.setHistoryEntityName(text(rs, "HISTORY_ENTITY_NAME"));
        def.setRefPattern(text(rs, "REF_PATTERN"));
        def.setSystemEntity(rs.getInt("SYSTEM_ENTITY") == 1);
        def.setForExternal(rs.getInt("IS_FOR_EXTERNAL") == 1);
        return def;
    }

    private static void readFields(Connection conn, EntityDefinition def) throws SQLException {
        try (PreparedStatement ps = prepare(conn,
                "SELECT * FROM CNT_FIELD_DEFINITION WHERE PARENT_ID = ? ORDER BY CAST(LINE_NO AS INT)", def.getId());
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                FieldDefinition field = new FieldDefinition();
                field.setId(text(rs, "ID"));
                field.setParentId(text(rs, "PARENT_ID"));
                field.setFieldId(text(rs, "FIELD_ID"));
                field.setColumnName(text(rs, "COLUMN_NAME"));
                field.setColumnType(text(rs, "COLUMN_TYPE"));
                field.setReportColumnName(text(rs, "REPORT_COLUMN_NAME"));
                field.setProductField(rs.getInt("PRODUCT_FIELD") == 1);
                field.setFieldType(text(rs, "FIELD_TYPE"));
                field.setEntityLookup(text(rs, "ENTITY_LOOKUP"));
                field.setEntityLookupKey(text(rs, "ENTITY_LOOKUP_KEY"));
                field.setEntityLookupType(text(rs, "ENTITY_LOOKUP_TYPE"));
                field.setOrderBy(text(rs, "ORDER_BY"));
                field.setGenerator(text(rs, "GENERATOR"));
                field.setReferTable(text(rs, "REFER_TABLE"));
                field.setKeyColumn(text(rs, "KEY_COLUMN"));
                field.setLookupColumn(text(rs, "LOOKUP_COLUMN"));
                field.setMandatory(rs.getInt("MANDATORY") == 1);
                field.setMinLength(rs.getInt("MIN_LENGTH"));
                field.setMaxLength(rs.getInt("MAX_LENGTH"));
                field.setMinValue(rs.getBigDecimal("MIN_VALUE"));
                field.setMaxValue(rs.getBigDecimal("MAX_VALUE"));
                field.setConstantValue(text(rs, "CONSTANT_VALUE"));
                field.setUniqueKey(text(rs, "UNIQUE_KEY"));
                field.setManaged(rs.getInt("MANAGED") == 1);
                field.setFieldPath(text(rs, "FIELD_PATH"));
                field.setDataType(text(rs, "DATA_TYPE"));
                field.setData1(text(rs, "DATA1"));
                field.setData2(text(rs, "DATA2"));
                field.setTransitiveFields(text(rs, "TRANSITIVE_FIELDS"));
                field.setFormula(text(rs, "FORMULA"));
                def.getFieldDefinitions().add(field);
            }
        }
    }

    /** '' reads as null, as it does on Oracle. */
    private static String text(ResultSet rs, String column) throws SQLException {
        return StringUtils.defaultIfEmpty(rs.getString(column), null);
    }
}
