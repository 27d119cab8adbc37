/* Stand-in for the platform library: finds and creates DynamicEntity instances. An entity's table
 * and columns come from its stored definition (EntityDefManager); entity fields hold the id of the
 * entity they refer to, and the children of a collection field point back through their parentId
 * field. Named queries run through MyBatis, with the mappers that cbx_mybatis.xml lists. */
package com.core.cbx.data;

import java.io.InputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;

public final class DynamicEntityModel {

    private static final String MYBATIS_CONFIG = "cbx_mybatis.xml";

    private static final String PARENT_FIELD = "parentId";

    private static SqlSessionFactory sessionFactory;

    private DynamicEntityModel() {
    }

    /** A new, empty entity of a defined entity name. */
    public static DynamicEntity createDynamicEntity(String entityName) throws DataException {
        if (EntityDefManager.getLatestEntityDefinition(entityName) == null) {
            throw new DataException("01040008", "No definition of entity " + entityName);
        }
        return new DynamicEntity(entityName);
    }

    public static DynamicEntity findUniqueBy(Criterion criterion, boolean withChildren) throws DataException {
        List<DynamicEntity> found = findEntities(criterion, withChildren);
        return found.isEmpty() ? null : found.get(0);
    }

    public static List<DynamicEntity> findEntities(Criterion criterion, boolean withChildren) throws DataException {
        EntityDefinition def = EntityDefManager.getLatestEntityDefinition(criterion.getEntityName());
        if (def == null) {
            throw new DataException("01040003", "No definition of entity " + criterion.getEntityName());
        }
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(def.getProductTableName()).append(" WHERE 1 = 1");
        List<Object> params = new ArrayList<Object>();
        for (Restriction restriction : criterion.getRestrictions()) {
            sql.append(" AND ").append(columnOf(def, restriction.getFieldId())).append(" = ?");
            params.add(restriction.getValue());
        }
        Connection conn = DaoFactory.getInstance().getConnection();
        try {
            return select(conn, def, sql.toString(), params, withChildren);
        } finally {
            DBUtility.close(conn);
        }
    }

    /** Runs a named MyBatis statement; each row becomes an entity whose fields are its columns. */
    public static List<DynamicEntity> findByQuery(String queryId, Map<String, Object> params) throws DataException {
        Connection conn = DaoFactory.getInstance().getConnection();
        try (SqlSession session = getSessionFactory().openSession(conn)) {
            List<DynamicEntity> result = new ArrayList<DynamicEntity>();
            for (Object row : session.selectList(queryId, params)) {
                DynamicEntity entity = new DynamicEntity(StringUtils.substringAfterLast(queryId, "."));
                for (Map.Entry<?, ?> column : ((Map<?, ?>) row).entrySet()) {
                    entity.put(toFieldId(column.getKey().toString()), column.getValue());
                }
                result.add(entity);
            }
            return result;
        } catch (RuntimeException e) {
            throw new DataException("01040004", "Cannot run query " + queryId, e);
        } finally {
            DBUtility.close(conn);
        }
    }

    private static List<DynamicEntity> select(Connection conn, EntityDefinition def, String sql, List<Object> params,
            boolean withChildren) throws DataException {
        List<DynamicEntity> result = new ArrayList<DynamicEntity>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicEntity entity = new DynamicEntity(def.getEntityName());
                    for (FieldDefinition field : def.getFieldDefinitions()) {
                        if (!EntityDefModel.isChildrenType(field.getFieldType())) {
                            entity.put(field.getFieldId(), rs.getObject(field.getColumnName()));
                        }
                    }
                    result.add(entity);
                }
            }
        } catch (SQLException e) {
            throw new DataException("01040005", "Cannot read entity " + def.getEntityName(), e);
        }
        for (DynamicEntity entity : result) {
            loadReferences(conn, def, entity, withChildren);
        }
        return result;
    }

    private static void loadReferences(Connection conn, EntityDefinition def, DynamicEntity entity,
            boolean withChildren) throws DataException {
        for (FieldDefinition field : def.getFieldDefinitions()) {
            if (EntityDefModel.isChildrenType(field.getFieldType())) {
                if (withChildren) {
                    EntityDefinition childDef = EntityDefManager.getLatestEntityDefinition(field.getEntityLookup());
                    List<Object> params = new ArrayList<Object>();
                    params.add(entity.getId());
                    entity.put(field.getFieldId(), select(conn, childDef, "SELECT * FROM "
                            + childDef.getProductTableName() + " WHERE " + columnOf(childDef, PARENT_FIELD) + " = ?",
                            params, true));
                }
            } else if (EntityDefModel.isEntityType(field.getFieldType()) && entity.get(field.getFieldId()) != null) {
                EntityDefinition refDef = EntityDefManager.getLatestEntityDefinition(field.getEntityLookup());
                List<Object> params = new ArrayList<Object>();
                params.add(entity.get(field.getFieldId()));
                List<DynamicEntity> refs = select(conn, refDef, "SELECT * FROM " + refDef.getProductTableName()
                        + " WHERE " + columnOf(refDef, "id") + " = ?", params, false);
                entity.put(field.getFieldId(), refs.isEmpty() ? null : refs.get(0));
            }
        }
    }

    private static String columnOf(EntityDefinition def, String fieldId) throws DataException {
        FieldDefinition field = def.getFieldDefinition(fieldId);
        if (field == null) {
            throw new DataException("01040006", "Entity " + def.getEntityName() + " has no field " + fieldId);
        }
        return field.getColumnName();
    }

    /** VIEW_NAME gives viewName. */
    private static String toFieldId(String column) {
        String[] words = StringUtils.split(column.toLowerCase(), "_");
        StringBuilder fieldId = new StringBuilder(words[0]);
        for (int i = 1; i < words.length; i++) {
            fieldId.append(StringUtils.capitalize(words[i]));
        }
        return fieldId.toString();
    }

    private static synchronized SqlSessionFactory getSessionFactory() throws DataException {
        if (sessionFactory == null) {
            try (InputStream config = DynamicEntityModel.class.getClassLoader().getResourceAsStream(MYBATIS_CONFIG)) {
                sessionFactory = new SqlSessionFactoryBuilder().build(config);
            } catch (IOException e) {
                throw new DataException("01040007", "Cannot read " + MYBATIS_CONFIG, e);
            }
        }
        return sessionFactory;
    }
}
