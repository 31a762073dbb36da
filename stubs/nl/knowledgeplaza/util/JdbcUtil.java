/*
 * Stand-in for the utility library's JdbcUtil, which no registry serves.
 */
package nl.knowledgeplaza.util;

import java.sql.SQLException;
import java.sql.Statement;

public class JdbcUtil {

    /**
     * Closes a statement; null and a failing close are passed over.
     */
    public static void close(Statement pStatement) {
        if (pStatement == null)
            return;
        try {
            pStatement.close();
        } catch (SQLException e) {
            // nothing to do for a statement that is done with
        }
    }
}
