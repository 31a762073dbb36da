/*
 * Stand-in for the utility library's JdbcConnectionPool, which no registry serves;
 * commons-dbcp2 does the pooling.
 */
package nl.knowledgeplaza.util.pool;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp2.BasicDataSource;

public class JdbcConnectionPool {

    private final BasicDataSource iDataSource;

    JdbcConnectionPool(BasicDataSource pDataSource) {
        iDataSource = pDataSource;
    }

    /**
     * A connection with auto-commit off.
     */
    public Connection borrowConnection() throws SQLException {
        return iDataSource.getConnection();
    }

    /**
     * Hands a connection back to the pool; null is passed over.
     */
    public void returnConnection(Connection pConnection) {
        if (pConnection == null)
            return;
        try {
            pConnection.close();
        } catch (SQLException e) {
            // the pool drops a connection it cannot take back
        }
    }
}
