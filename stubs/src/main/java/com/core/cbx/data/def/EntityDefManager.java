/* Stand-in for the platform library: looks up stored entity definitions (through EntityDefModel)
 * by entity name, module and version. */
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

public final class EntityDefManager {

    private static final EntityDefManager INSTANCE = new EntityDefManager();

    private boolean initiated;

    private EntityDefManager() {
    }

    public static EntityDefManager getInstance() {
        return INSTANCE;
    }

    /** Definitions are read from the database when asked for, so there is nothing to load. */
    public void init() throws DataException {
        initiated = true;
    }

    public boolean isInitiated() {
        return initiated;
    }

    public static EntityDefinition getEntityDefinition(String entityName, Integer entityVersion) throws DataException {
        return entityVersion == null ? null : EntityDefModel.getEntityDefinition(entityName, entityVersion);
    }

    public static EntityDefinition getLatestEntityDefinition(String entityName) throws DataException {
        Connection conn = DaoFactory.getInstance().getConnection();
        try {
            return EntityDefModel.getLatestEntityDefinition(conn, entityName);
        } finally {
            DBUtility.close(conn);
        }
    }

    public static int getLatestEntityVersion(String entityName) throws DataException {
        EntityDefinition def = getLatestEntityDefinition(entityName);
        if (def == null) {
            throw new DataException("01030001", "No definition of entity " + entityName);
        }
        return def.getEntityVersion();
    }

    public static FieldDefinition getFieldDefinition(String entityName, Integer entityVersion, String fieldId)
            throws DataException {
        EntityDefinition def = getEntityDefinition(entityName, entityVersion);
        return def == null ? null : def.getFieldDefinition(fieldId);
    }

    /** The paths from the main entity to this entity, such as "entity" or "entity.items". */
    public static List<String> getFieldPathByEntityName(String entityName) throws DataException {
        List<String> paths = new ArrayList<String>();
        EntityDefinition def = getLatestEntityDefinition(entityName);
        if (def != null) {
            for (FieldDefinition fieldDef : def.getFieldDefinitions()) {
                String path = StringUtils.removeEnd(fieldDef.getFieldPath(), "." + fieldDef.getFieldId());
                if (StringUtils.isNotEmpty(path) && !paths.contains(path)) {
                    paths.add(path);
                }
            }
        }
        return paths;
    }

    public static String getMainEntityNameInModule(String module) throws DataException {
        Connection conn = DaoFactory.getInstance().getConnection();
        try (PreparedStatement ps = conn.prepareStatement("SELECT ENTITY_NAME FROM CNT_ENTITY_DEFINITION"
                + " WHERE MODULE = ? AND TYPE = ? ORDER BY ENTITY_VERSION DESC")) {
            ps.setString(1, module);
            ps.setString(2, "main");
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new DataException("01030002", "Cannot find the main entity of module " + module, e);
        } finally {
            DBUtility.close(conn);
        }
    }

    public static String getModuleCodeByEntityName(String entityName) throws DataException {
        EntityDefinition def = getLatestEntityDefinition(entityName);
        return def == null ? null : def.getModule();
    }

    public static boolean isMainEntity(String entityName) {
        try {
            EntityDefinition def = getLatestEntityDefinition(entityName);
            return def != null && EntityDefModel.isMainEntity(def.getType());
        } catch (DataException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** A reference to an inner entity, one that lives inside another entity's document. */
    public static boolean isInternalReferenceEntityField(FieldDefinition fieldDef) throws DataException {
        EntityDefinition def = getLatestEntityDefinition(fieldDef.getEntityLookup());
        return def != null && !EntityDefModel.isMainEntity(def.getType());
    }
}
