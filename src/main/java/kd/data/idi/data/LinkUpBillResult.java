/* The result of a decision on one linked bill or attachment. */
package kd.data.idi.data;

public class LinkUpBillResult {

    private boolean pass;
    private String status;
    private String showText;

    public boolean isPass() {
        return pass;
    }

    public String getStatus() {
        return status;
    }

    public String getShowText() {
        return showText;
    }
}
