/* One item of the result of a custom decision, answered through the open API. */
package kd.data.idi.decision.openapi;

public class ApiDecisionResultItem {

    private String status;
    private String showText;

    public String getStatus() {
        return status;
    }

    public String getShowText() {
        return showText;
    }
}
