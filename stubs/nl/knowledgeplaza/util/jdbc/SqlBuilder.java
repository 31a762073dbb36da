/*
 * Stand-in for the utility library's SqlBuilder, which no registry serves:
 * collects SQL text and prepares it on a connection.
 */
package nl.knowledgeplaza.util.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SqlBuilder {

    private final StringBuilder iSql = new StringBuilder();

    public SqlBuilder append(String pSql) {
        iSql.append(pSql);
        return this;
    }

    /**
     * A statement for the SQL appended so far.
     */
    public PreparedStatement prepareStatement(Connection pConnection) throws SQLException {
        return pConnection.prepareStatement(iSql.toString());
    }
}
