/* The result of one invoice image rule, by its rule number. */
package kd.data.idi.data;

public class InvoiceImageRuleResult {

    private String ruleNo;
    private boolean pass;
    private String status;
    private String text;

    public String getRuleNo() {
        return ruleNo;
    }

    public boolean isPass() {
        return pass;
    }

    public String getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }
}
