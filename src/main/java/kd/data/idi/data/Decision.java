/* A decision of a schema: its match type and its rules. */
package kd.data.idi.data;

import java.util.List;

public class Decision {

    private String matchType;
    private List<DecisionRule> rules;

    public String getMatchType() {
        return matchType;
    }

    public List<DecisionRule> getRules() {
        return rules;
    }
}
