/* Stand-in for the platform library: reads search views from the CNT_VIEW and CNT_VIEW_COLUMN rows
 * that the searchView target's DML writes; a view that is not there is an ActionException. */
package com.core.cbx.view;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.view.entity.ViewColumn;
import com.core.cbx.view.entity.ViewDefinition;

public final class ViewModel {

    private ViewModel() {
    }

    public static ViewDefinition getViewDefinitionById(String id) throws ActionException {
        return find("SELECT ID, NAME FROM CNT_VIEW WHERE ID = ?", id);
    }

    public static ViewDefinition getViewDefinitionByName(String name) throws ActionException {
        return find("SELECT ID, NAME FROM CNT_VIEW WHERE NAME = ?", name);
    }

    private static ViewDefinition find(String sql, String key) throws ActionException {
        Connection conn = null;
        try {
            conn = DaoFactory.getInstance().getConnection();
            ViewDefinition viewDef = null;
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, key);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        throw new ActionException("01050002", "No view " + key, null);
                    }
                    viewDef = new ViewDefinition();
                    viewDef.setId(rs.getString("ID"));
                    viewDef.setName(rs.getString("NAME"));
                }
            }
            try (PreparedStatement ps = conn.prepareStatement("SELECT FIELD_ID, COLUMN_WIDTH FROM CNT_VIEW_COLUMN"
                    + " WHERE VIEW_ID = ? ORDER BY CAST(COLUMN_SEQ AS INT)")) {
                ps.setString(1, viewDef.getId());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        ViewColumn column = new ViewColumn();
                        column.setFieldId(rs.getString("FIELD_ID"));
                        column.setColumnWidth(rs.getString("COLUMN_WIDTH"));
                        viewDef.getColumns().add(column);
                    }
                }
            }
            return viewDef;
        } catch (DataException | SQLException e) {
            throw new ActionException("01050001", "Cannot read view " + key, e);
        } finally {
            DBUtility.close(conn);
        }
    }
}
