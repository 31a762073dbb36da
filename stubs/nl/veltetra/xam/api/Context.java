/*
 * Stand-in for the XAM forms system's Context, which no registry serves: a form context and its
 * questions, kept in xamquestion (stubs/xam-stub.sql) in the database of the default pool.
 */
package nl.veltetra.xam.api;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.pool.JdbcConnectionPool;
import nl.knowledgeplaza.util.pool.JdbcConnectionPoolFactory;

public class Context {

    private final String iAddress;
    private final Map<Integer, Question> iQuestions = new LinkedHashMap<Integer, Question>();

    /**
     * Loads the questions of the context at that address.
     */
    public Context(String pAddress) throws SQLException {
        iAddress = pAddress;
        JdbcConnectionPool lPool = pool();
        Connection lConnection = lPool.borrowConnection();
        try (PreparedStatement lStatement = lConnection
                .prepareStatement("select id, name from xamquestion where address=? order by id")) {
            lStatement.setString(1, pAddress);
            ResultSet lResultSet = lStatement.executeQuery();
            while (lResultSet.next())
                iQuestions.put(lResultSet.getInt(1), new Question(lResultSet.getString(2)));
        } finally {
            lPool.returnConnection(lConnection);
        }
    }

    /**
     * Question id to question, in question id order.
     */
    public Map<Integer, Question> getQuestions() {
        return iQuestions;
    }

    String getAddress() {
        return iAddress;
    }

    static JdbcConnectionPool pool() {
        return JdbcConnectionPoolFactory.getConnectionPool(
                ConfigurationProperties.get().get("defaultJdbcConnectionName"));
    }
}
