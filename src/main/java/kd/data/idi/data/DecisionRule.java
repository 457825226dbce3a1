/* A rule of a decision, and whether the bill passes it. */
package kd.data.idi.data;

public class DecisionRule {

    private boolean pass;

    public boolean isPass() {
        return pass;
    }
}
