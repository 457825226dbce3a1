/*
 * Compares a newly computed DecisionResult with an earlier one and returns true when the outcome
 * shown to the user has changed. convertObject first compares the decision match types, then sends
 * the case to a per-type helper. The helpers compare item lists by size and then by pass flag,
 * status and display text. When both lists are empty, they fall back to the result's own status
 * and text. sameString supplies null-safe string equality for every comparison, and the class
 * keeps no state between calls.
 */
package kd.data.idi.dataconverter;

import java.util.List;

import kd.bos.util.CollectionUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.DecisionRule;
import kd.data.idi.data.InvoiceImageRuleResult;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MatchType;
import kd.data.idi.decision.openapi.ApiDecisionResultItem;

public class IDIDecisionResultDataConvert implements IIDIDataConverter<DecisionResult, Boolean, DecisionResult> {
    /**
     * Returns true for "changed". If either side has no Decision, the method returns false, so a
     * missing decision never counts as a change. Attachment and AI-attachment results go through
     * the same list comparison as linked-bill results.
     */
    @Override
    public Boolean convertObject(DecisionResult newValue, DecisionResult oldValue) {
        Decision newDecision = newValue.getDecision();
        Decision oldDecision = oldValue.getDecision();
        if (newDecision != null && oldDecision != null) {
            String newMatchType = newDecision.getMatchType();
            String oldMatchType = oldDecision.getMatchType();
            // A different match type is always a change, whatever the items are. A null match type
            // on the new decision is not guarded here.
            if (!newMatchType.equals(oldMatchType)) {
                return true;
            } else {
                if (MatchType.LINKUP_BILL.getType().equalsIgnoreCase(newMatchType)) {
                    return handleLinkupBill(newValue, newValue.getLinkUpBillResults(), oldValue, oldValue.getLinkUpBillResults());
                }
                else if (MatchType.INVOICE.getType().equalsIgnoreCase(newMatchType)) {
                    return handleInvoice(newValue, newValue.getInvoiceImageRuleResults(), oldValue, oldValue.getInvoiceImageRuleResults());
                }
                else if (MatchType.ALARM.getType().equalsIgnoreCase(newMatchType) ||
                        MatchType.KEYWORD.getType().equalsIgnoreCase(newMatchType)) {
                    // Alarm and keyword results carry no item list, so only the top-level status
                    // and show text are compared.
                    return !sameString(newValue.getStatus(), oldValue.getStatus()) ||
                            !sameString(newValue.getShowText(), oldValue.getShowText());
                }
                else if (MatchType.ATTACHMENT.getType().equalsIgnoreCase(newMatchType) ||
                        MatchType.AIATTACHMENT.getType().equalsIgnoreCase(newMatchType)) {
                    return handleLinkupBill(newValue, newValue.getAttachmentResults(), oldValue, oldValue.getAttachmentResults());
                }
                else if (!MatchType.containsType(newMatchType)) {
                    return handleCustomDecision(newValue, newValue.getApiDecisionResultItems(),
                    oldValue, oldValue.getApiDecisionResultItems());
                }
            }
        }
        // Known match types that none of the branches above handles reach this line, so they are
        // reported as unchanged.
        return false;
    }

    /**
     * Treats the lists as unordered. A size mismatch is a change. Otherwise every new item must
     * find some old item with the same pass flag, status and show text. Matching is not
     * one-to-one, so new [A, A] against old [A, B] of equal size counts as unchanged. If exactly
     * one list is empty, the result is a change.
     */
    private boolean handleLinkupBill(DecisionResult newDecisionResult, List<LinkUpBillResult> newLinkUpBillResults,
                                     DecisionResult oldDecisionResult, List<LinkUpBillResult> oldLinkUpBillResults) {
        if (CollectionUtils.isNotEmpty(newLinkUpBillResults) && CollectionUtils.isNotEmpty(oldLinkUpBillResults)) {
            if (newLinkUpBillResults.size() != oldLinkUpBillResults.size()) {
                return true;
            } else {
                for (LinkUpBillResult newLinkUpBillResult : newLinkUpBillResults) {
                    LinkUpBillResult sameResult = null;
                    for (LinkUpBillResult oldLinkUpBillResult : oldLinkUpBillResults) {
                        if (newLinkUpBillResult.isPass() == oldLinkUpBillResult.isPass() &&
                                sameString(newLinkUpBillResult.getStatus(), oldLinkUpBillResult.getStatus()) &&
                                sameString(newLinkUpBillResult.getShowText(), oldLinkUpBillResult.getShowText())) {
                            sameResult = oldLinkUpBillResult;
                            break;
                        }
                    }
                    if (sameResult == null) {
                        return true;
                    }
                }
                return false;
            }
        } else if (CollectionUtils.isEmpty(newLinkUpBillResults) && CollectionUtils.isEmpty(oldLinkUpBillResults)) {
            //无关联的单据匹配规则，应对比rule的是否有变化
            int newMatchRule = newDecisionResult.getMatchRule();
            int oldMatchRule = oldDecisionResult.getMatchRule();
            // The rule index is only used when both sides point at the same index and the index is
            // not negative; -1 means no rule matched. The index is looked up in each side's own
            // rule list, so both lists must be at least that long.
            if (newMatchRule == oldMatchRule && newMatchRule > -1) {
                DecisionRule newDecisionRule = newDecisionResult.getDecision().getRules().get(newMatchRule);
                DecisionRule oldDecisionRule = oldDecisionResult.getDecision().getRules().get(newMatchRule);
                // Because ! binds before ==, this is true exactly when the two rules' pass flags
                // differ. For example, new false and old true gives true == true, so the method
                // returns true.
                if (!newDecisionRule.isPass() == oldDecisionRule.isPass()) {
                    return true;
                }
            }
            // If the rule check finds no difference, the outcome depends on the result-level
            // status and show text alone.
            return !sameString(newDecisionResult.getStatus(), oldDecisionResult.getStatus()) ||
                    !sameString(newDecisionResult.getShowText(), oldDecisionResult.getShowText());
        } else {
            return true;
        }
    }

    /**
     * Null-safe equality: two nulls are equal, and one null against a non-null value is unequal.
     */
    private boolean sameString(String newValue, String oldValue) {
        if (newValue != null && oldValue != null) {
            return newValue.equals(oldValue);
        } else {
            if (newValue == null && oldValue == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same size-then-any-match scheme as handleLinkupBill, but null entries on either side are
     * skipped. If every new entry is null, the method returns false. The rule number of each
     * non-null new item must be non-null, because it is read with startsWith.
     */
    private boolean handleInvoice(DecisionResult newDecisionResult, List<InvoiceImageRuleResult> newInvoiceImageRuleResults,
                                  DecisionResult oldDecisionResult, List<InvoiceImageRuleResult> oldInvoiceImageRuleResults) {
        if (CollectionUtils.isNotEmpty(newInvoiceImageRuleResults) && CollectionUtils.isNotEmpty(oldInvoiceImageRuleResults)) {
            if (newInvoiceImageRuleResults.size() != oldInvoiceImageRuleResults.size()) {
                return true;
            } else {
                for (InvoiceImageRuleResult newInvoiceImageRuleResult : newInvoiceImageRuleResults) {
                    if (newInvoiceImageRuleResult == null) {
                        continue;
                    }
                    InvoiceImageRuleResult sameResult = null;
                    // A new item whose rule number starts with "A0" only matches an old item with
                    // the same rule number. Any other new item may match an old item with a
                    // different rule number.
                    boolean fixCheck = newInvoiceImageRuleResult.getRuleNo().startsWith("A0");
                    for (InvoiceImageRuleResult oldInvoiceImageRuleResult : oldInvoiceImageRuleResults) {
                        if (oldInvoiceImageRuleResult == null) {
                            continue;
                        }
                        if (fixCheck) {
                            if (sameString(newInvoiceImageRuleResult.getRuleNo(), oldInvoiceImageRuleResult.getRuleNo()) &&
                                    newInvoiceImageRuleResult.isPass() == oldInvoiceImageRuleResult.isPass() &&
                                    sameString(newInvoiceImageRuleResult.getStatus(), oldInvoiceImageRuleResult.getStatus()) &&
                                    sameString(newInvoiceImageRuleResult.getText(), oldInvoiceImageRuleResult.getText())) {
                                sameResult = oldInvoiceImageRuleResult;
                                break;
                            }
                        } else {
                            // In this branch, the old item's rule number must start with "C00",
                            // and pass, status and text must be equal. The new item's own rule
                            // number is not compared.
                            if (oldInvoiceImageRuleResult.getRuleNo().startsWith("C00") &&
                                    newInvoiceImageRuleResult.isPass() == oldInvoiceImageRuleResult.isPass() &&
                                    sameString(newInvoiceImageRuleResult.getStatus(), oldInvoiceImageRuleResult.getStatus()) &&
                                    sameString(newInvoiceImageRuleResult.getText(), oldInvoiceImageRuleResult.getText())) {
                                sameResult = oldInvoiceImageRuleResult;
                                break;
                            }
                        }
                    }
                    if (sameResult == null) {
                        return true;
                    }
                }
                return false;
            }
        } else if (CollectionUtils.isEmpty(newInvoiceImageRuleResults) && CollectionUtils.isEmpty(oldInvoiceImageRuleResults)) {
            // With no invoice items on either side, the comparison falls back to the result's
            // status and show text.
            return !sameString(newDecisionResult.getStatus(), oldDecisionResult.getStatus()) ||
                    !sameString(newDecisionResult.getShowText(), oldDecisionResult.getShowText());
        } else {
            return true;
        }
    }

    /**
     * Compares custom API decision items by status and show text only, using the same size check
     * and any-match loop. If exactly one list is empty, the result is a change.
     */
    private boolean handleCustomDecision(DecisionResult newDecisionResult, List<ApiDecisionResultItem> newApiDecisionResultItemList,
                                  DecisionResult oldDecisionResult, List<ApiDecisionResultItem> oldApiDecisionResultItemList) {
        if (CollectionUtils.isNotEmpty(newApiDecisionResultItemList) && CollectionUtils.isNotEmpty(oldApiDecisionResultItemList)) {
            if (newApiDecisionResultItemList.size() != oldApiDecisionResultItemList.size()) {
                return true;
            } else {
                for (ApiDecisionResultItem newApiDecisionResultItem : newApiDecisionResultItemList) {
                    ApiDecisionResultItem sameResult = null;
                    for (ApiDecisionResultItem oldApiDecisionResultItem : oldApiDecisionResultItemList) {
                        if (sameString(newApiDecisionResultItem.getStatus(), oldApiDecisionResultItem.getStatus()) &&
                                sameString(newApiDecisionResultItem.getShowText(), oldApiDecisionResultItem.getShowText())) {
                            sameResult = oldApiDecisionResultItem;
                            break;
                        }
                    }
                    if (sameResult == null) {
                        return true;
                    }
                }
                return false;
            }
        } else if (CollectionUtils.isEmpty(newApiDecisionResultItemList) && CollectionUtils.isEmpty(oldApiDecisionResultItemList)) {
            return !sameString(newDecisionResult.getStatus(), oldDecisionResult.getStatus()) ||
                    !sameString(newDecisionResult.getShowText(), oldDecisionResult.getShowText());
        } else {
            return true;
        }
    }
}
