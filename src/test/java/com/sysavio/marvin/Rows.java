package com.sysavio.marvin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Rows of the platform tables the stand-ins read (sites, MSOs, configured metadata options),
 * written straight into the test database, as the platform's own modules would have.
 */
public final class Rows {

    private Rows() {
    }

    /**
     * Runs a statement with its values as parameters; one ending in "returning id" gives that id.
     * 
     * @return the id returned, or null
     */
    public static Integer insert(String sql, Object... values) throws Exception {
        Number id = (Number) sql(sql, values);
        return id == null ? null : id.intValue();
    }

    /**
     * Runs a statement with its values as parameters.
     * 
     * @return the first column of its first row, or null
     */
    public static Object sql(String sql, Object... values) throws Exception {
        String url = System.getProperty("rulesds.JdbcUrl", "jdbc:postgresql://127.0.0.1:5432/rules");
        try (Connection connection = DriverManager.getConnection(url, "postgres", "");
                PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            if (!statement.execute()) {
                return null;
            }
            try (ResultSet rows = statement.getResultSet()) {
                return rows.next() ? rows.getObject(1) : null;
            }
        }
    }

    /** A site of the given type (DISTRIBUTION or LOGICAL), under the given parent site. */
    public static Integer site(String type, String name, Integer parentId) throws Exception {
        Integer id = insert("insert into site (site_type, name) values (?, ?) returning id", type, name);
        if (parentId != null) {
            insert("insert into site_parent (child_id, parent_id) values (?, ?)", id, parentId);
        }
        return id;
    }
}
