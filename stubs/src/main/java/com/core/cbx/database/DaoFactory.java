/* Stand-in for the platform library: the platform's data access. It runs on embedded H2 in Oracle mode (db.url, db.user,
 * db.password, db.type in builder.properties) and on init creates the platform tables that are
 * absent, from cbx_schema.sql on the class path. */
package com.core.cbx.database;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.h2.tools.RunScript;

import com.core.cbx.data.exception.DataException;

public final class DaoFactory {

    private static final DaoFactory INSTANCE = new DaoFactory();

    /** Oracle's limit on table and column names. */
    private static final int MAX_NAME_LENGTH = 30;

    private static final String SCHEMA_FILE = "cbx_schema.sql";

    private String url;

    private String user;

    private String password;

    private String dbType;

    private DaoFactory() {
    }

    public static DaoFactory getInstance() {
        return INSTANCE;
    }

    public void init(Properties props) throws DataException {
        this.url = StringUtils.defaultIfBlank(props.getProperty("db.url"), "jdbc:h2:./cbxdb;MODE=Oracle");
        this.user = StringUtils.defaultString(props.getProperty("db.user"), "sa");
        this.password = StringUtils.defaultString(props.getProperty("db.password"));
        this.dbType = StringUtils.defaultIfBlank(props.getProperty("db.type"), "Oracle");
        Connection conn = getConnection();
        try (Reader schema = new InputStreamReader(
                DaoFactory.class.getClassLoader().getResourceAsStream(SCHEMA_FILE), StandardCharsets.UTF_8)) {
            RunScript.execute(conn, schema);
        } catch (Exception e) {
            throw new DataException("01010001", "Cannot create the platform tables from " + SCHEMA_FILE, e);
        } finally {
            DBUtility.close(conn);
        }
    }

    public Connection getConnection() throws DataException {
        try {
            return DriverManager.getConnection(url, user, password);
        } catch (SQLException e) {
            throw new DataException("01010002", "Cannot connect to " + url, e);
        }
    }

    public String getDbType() {
        return dbType;
    }

    public int getMaxTableNameLength() {
        return MAX_NAME_LENGTH;
    }

    public int getMaxColumnNameLength() {
        return MAX_NAME_LENGTH;
    }
}
