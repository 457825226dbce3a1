/*
 * The result of a decision on a bill: what the user is shown (status and show text), the index of
 * the matched rule (-1 when none), and the item results of its match type.
 */
package kd.data.idi.data;

import java.util.List;

import kd.data.idi.decision.openapi.ApiDecisionResultItem;

public class DecisionResult {

    private Decision decision;
    private String status;
    private String showText;
    private int matchRule = -1;
    private List<LinkUpBillResult> linkUpBillResults;
    private List<LinkUpBillResult> attachmentResults;
    private List<InvoiceImageRuleResult> invoiceImageRuleResults;
    private List<ApiDecisionResultItem> apiDecisionResultItems;

    public Decision getDecision() {
        return decision;
    }

    public String getStatus() {
        return status;
    }

    public String getShowText() {
        return showText;
    }

    public int getMatchRule() {
        return matchRule;
    }

    public List<LinkUpBillResult> getLinkUpBillResults() {
        return linkUpBillResults;
    }

    public List<LinkUpBillResult> getAttachmentResults() {
        return attachmentResults;
    }

    public List<InvoiceImageRuleResult> getInvoiceImageRuleResults() {
        return invoiceImageRuleResults;
    }

    public List<ApiDecisionResultItem> getApiDecisionResultItems() {
        return apiDecisionResultItems;
    }
}
