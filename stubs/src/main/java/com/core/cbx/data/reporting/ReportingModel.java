/* Stand-in for the platform library: reads a reporting table's stored definition from the
 * CNT_RPT_ENTITY_DEF and CNT_RPT_FIELD_DEF rows that the reportingSchema target's DML writes. */
package com.core.cbx.data.reporting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.reporting.entity.ReportingEntityDefinition;
import com.core.cbx.data.reporting.entity.ReportingFieldDefinition;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;

public final class ReportingModel {

    private ReportingModel() {
    }

    /** The stored definition, or null when there is none. */
    public static ReportingEntityDefinition getReportingEntityDefinition(String domainId, String module,
            String entityName) throws DataException {
        Connection conn = DaoFactory.getInstance().getConnection();
        try {
            ReportingEntityDefinition def = null;
            try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM CNT_RPT_ENTITY_DEF"
                    + " WHERE DOMAIN_ID = ? AND MODULE = ? AND ENTITY_NAME = ?")) {
                ps.setString(1, domainId);
                ps.setString(2, module);
                ps.setString(3, entityName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        return null;
                    }
                    def = new ReportingEntityDefinition();
                    def.setId(rs.getString("ID"));
                    def.setDomainId(rs.getString("DOMAIN_ID"));
                    def.setEntityName(rs.getString("ENTITY_NAME"));
                    def.setTableName(rs.getString("TABLE_NAME"));
                    def.setDocIdColumnName(rs.getString("DOC_ID_COLUMN_NAME"));
                    def.setModule(rs.getString("MODULE"));
                    def.setDbType(rs.getString("DB_TYPE"));
                    def.setRemark(rs.getString("REMARK"));
                }
            }
            try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM CNT_RPT_FIELD_DEF WHERE PARENT_ID = ?")) {
                ps.setString(1, def.getId());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        ReportingFieldDefinition fieldDef = new ReportingFieldDefinition();
                        fieldDef.setId(rs.getString("ID"));
                        fieldDef.setDomainId(rs.getString("DOMAIN_ID"));
                        fieldDef.setColumnName(rs.getString("COLUMN_NAME"));
                        fieldDef.setColumnType(rs.getString("COLUMN_TYPE"));
                        fieldDef.setMappingField(rs.getString("MAPPING_FIELD"));
                        fieldDef.setFormula(rs.getString("FORMULA"));
                        fieldDef.setDescription(rs.getString("DESCRIPTION"));
                        def.addReportingFieldDefinition(fieldDef);
                    }
                }
            }
            return def;
        } catch (SQLException e) {
            throw new DataException("01060001", "Cannot read the reporting definition of " + entityName, e);
        } finally {
            DBUtility.close(conn);
        }
    }
}
