/*
 * Stand-in for the XAM forms system's Question, which no registry serves: one question of a
 * context, a row of xamquestion (stubs/xam-stub.sql).
 */
package nl.veltetra.xam.api;

public class Question {

    private final String iQuestionName;

    Question(String pQuestionName) {
        iQuestionName = pQuestionName;
    }

    public String getQuestionName() {
        return iQuestionName;
    }
}
