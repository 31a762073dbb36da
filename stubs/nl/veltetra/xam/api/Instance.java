/*
 * Stand-in for the XAM forms system's Instance, which no registry serves: one filled-in form of a
 * context, kept in xaminstance and xamanswer (stubs/xam-stub.sql).
 */
package nl.veltetra.xam.api;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.knowledgeplaza.util.pool.JdbcConnectionPool;

public class Instance {

    private Context iContext;
    private int iFillingSubject;
    private int iInstanceId;
    private boolean iNew = false;
    private final Map<Integer, String> iAnswers = new LinkedHashMap<Integer, String>();

    public void setContext(Context pContext) {
        iContext = pContext;
    }

    public void setFillingSubject(int pFillingSubject) {
        iFillingSubject = pFillingSubject;
    }

    /**
     * Makes this a new instance of the context; it gets its id in process.
     */
    public void create() {
        iNew = true;
    }

    public void setInstanceId(int pInstanceId) {
        iInstanceId = pInstanceId;
    }

    /**
     * The answer to a question; null clears it.
     */
    public void addAnswer(int pQuestionId, String pValue) {
        iAnswers.put(pQuestionId, pValue);
    }

    /**
     * Writes the instance and its answers and commits.
     */
    public void process() throws SQLException {
        JdbcConnectionPool lPool = Context.pool();
        Connection lConnection = lPool.borrowConnection();
        try {
            if (iNew) {
                try (PreparedStatement lInsert = lConnection.prepareStatement(
                        "insert into xaminstance (address, fillingsubject) values (?,?)",
                        Statement.RETURN_GENERATED_KEYS)) {
                    lInsert.setString(1, iContext.getAddress());
                    lInsert.setInt(2, iFillingSubject);
                    lInsert.executeUpdate();
                    ResultSet lKeys = lInsert.getGeneratedKeys();
                    lKeys.next();
                    iInstanceId = lKeys.getInt(1);
                    iNew = false;
                }
            }
            try (PreparedStatement lDelete = lConnection.prepareStatement(
                    "delete from xamanswer where instanceid=? and questionid=?");
                 PreparedStatement lInsert = lConnection.prepareStatement(
                    "insert into xamanswer (instanceid, questionid, answer) values (?,?,?)")) {
                for (Map.Entry<Integer, String> lAnswer : iAnswers.entrySet()) {
                    lDelete.setInt(1, iInstanceId);
                    lDelete.setInt(2, lAnswer.getKey());
                    lDelete.executeUpdate();
                    if (lAnswer.getValue() != null) {
                        lInsert.setInt(1, iInstanceId);
                        lInsert.setInt(2, lAnswer.getKey());
                        lInsert.setString(3, lAnswer.getValue());
                        lInsert.executeUpdate();
                    }
                }
            }
            lConnection.commit();
        } finally {
            lPool.returnConnection(lConnection);
        }
    }
}
