/*
 * Stand-in for the XAM forms system's InstanceTable, which no registry serves: the instances of a
 * context with their answers, read page by page from xaminstance and xamanswer
 * (stubs/xam-stub.sql).
 */
package nl.veltetra.xam.api;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.knowledgeplaza.util.JdbcUtil;
import nl.knowledgeplaza.util.pool.JdbcConnectionPool;

public class InstanceTable {

    private static final int PAGE_SIZE = 100;

    private final Map<Integer, String> iHeaders = new LinkedHashMap<Integer, String>();
    private final List<Integer> iInstanceIds = new ArrayList<Integer>();
    private int iPosition = 0;
    private final JdbcConnectionPool iPool;
    private final Connection iConnection;
    private final PreparedStatement iAnswerStatement;

    /**
     * The instances of the context at pAddress, ordered by their answers to the question named
     * pOrder, then by instance id.
     */
    public InstanceTable(String pAddress, String pOrder) throws SQLException {
        for (Map.Entry<Integer, Question> lQuestion : new Context(pAddress).getQuestions().entrySet())
            iHeaders.put(lQuestion.getKey(), lQuestion.getValue().getQuestionName());
        iPool = Context.pool();
        iConnection = iPool.borrowConnection();
        try (PreparedStatement lStatement = iConnection.prepareStatement(
                "select i.id from xaminstance i left join xamanswer a on a.instanceid=i.id"
                + " and a.questionid=(select min(q.id) from xamquestion q"
                + " where q.address=i.address and q.name=?)"
                + " where i.address=? order by a.answer, i.id")) {
            lStatement.setString(1, pOrder);
            lStatement.setString(2, pAddress);
            ResultSet lResultSet = lStatement.executeQuery();
            while (lResultSet.next())
                iInstanceIds.add(lResultSet.getInt(1));
        }
        iAnswerStatement = iConnection.prepareStatement(
                "select questionid, answer from xamanswer where instanceid=?");
    }

    /**
     * Question id to question name, in question id order.
     */
    public Map<Integer, String> getHeaders() {
        return iHeaders;
    }

    public boolean hasNextPage() {
        return iPosition < iInstanceIds.size();
    }

    /**
     * Instance id to (question id to answer) for the next instances; each row has every header's
     * question, in header order, with "" where there is no answer.
     */
    public Map<Integer, Map<Integer, String>> getNextPage() throws SQLException {
        Map<Integer, Map<Integer, String>> lPage = new LinkedHashMap<Integer, Map<Integer, String>>();
        int lEnd = Math.min(iPosition + PAGE_SIZE, iInstanceIds.size());
        for (; iPosition < lEnd; iPosition++) {
            Integer lInstanceId = iInstanceIds.get(iPosition);
            Map<Integer, String> lRow = new LinkedHashMap<Integer, String>();
            for (Integer lQuestionId : iHeaders.keySet())
                lRow.put(lQuestionId, "");
            iAnswerStatement.setInt(1, lInstanceId);
            ResultSet lResultSet = iAnswerStatement.executeQuery();
            while (lResultSet.next())
                if (lRow.containsKey(lResultSet.getInt(1)))
                    lRow.put(lResultSet.getInt(1), lResultSet.getString(2));
            lPage.put(lInstanceId, lRow);
        }
        return lPage;
    }

    public void close() {
        JdbcUtil.close(iAnswerStatement);
        iPool.returnConnection(iConnection);
    }
}
