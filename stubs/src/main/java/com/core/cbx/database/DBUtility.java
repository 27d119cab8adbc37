/* Stand-in for the platform library: JDBC helpers. */
package com.core.cbx.database;

import java.sql.Connection;
import java.sql.SQLException;

public final class DBUtility {

    private DBUtility() {
    }

    public static void close(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                // the connection is gone either way
            }
        }
    }
}
