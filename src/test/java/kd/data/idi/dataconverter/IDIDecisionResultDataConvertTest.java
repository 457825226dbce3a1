/*
 * Checks IDIDecisionResultDataConvert.convertObject(new, old), which answers true when what the
 * user is shown changed between two decision results. Each case builds both results from JSON
 * through the result helper with a chosen match type, so the match type picks which list is
 * compared: linked bills, attachments, invoice image rules, or the items of a custom decision.
 * Alarm and keyword results compare status and show text. When the lists are absent, the pass of
 * the matched rule decides, then status and text. A result without a decision counts as no change.
 */
package kd.data.idi.dataconverter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.data.idi.data.DecisionResult;
import kd.data.idi.util.IDIJSONUtils;

class IDIDecisionResultDataConvertTest {

    private final IDIDecisionResultDataConvert convert = new IDIDecisionResultDataConvert();

    /** A decision result of this match type, with more JSON members after it. */
    private static DecisionResult result(String matchType, String members) {
        // Each result gets the same two rules, the first passing and the second failing, and
        // matchRule stays -1 unless members set it.
        return IDIJSONUtils.cast("{\"decision\": {\"matchType\": \"" + matchType + "\", \"rules\": [{\"pass\": true},"
                + " {\"pass\": false}]}" + (members.isEmpty() ? "" : ", " + members) + "}", DecisionResult.class);
    }

    private boolean changed(String matchType, String newMembers, String oldMembers) {
        return convert.convertObject(result(matchType, newMembers), result(matchType, oldMembers));
    }

    @Test
    void tellsWhetherWhatTheUserIsShownChanged() {
        String shown = "\"linkUpBillResults\": [{\"pass\": true, \"status\": \"pass\", \"showText\": \"Order linked\"}]";
        String hidden = "\"linkUpBillResults\": [{\"pass\": false, \"status\": \"fail\", \"showText\": \"No order\"}]";
        assertFalse(changed("linkupbill", shown, shown));
        assertTrue(changed("linkupbill", shown, hidden));
        // Results of different match types count as changed whatever they hold.
        assertTrue(convert.convertObject(result("alarm", ""), result("keyword", "")));
    }

    @Test
    void linkedBillAndAttachmentListsCompareSizeThenPassStatusAndText() {
        String a = "{\"pass\": true, \"status\": \"s\", \"showText\": \"a\"}";
        String b = "{\"pass\": true, \"status\": \"s\", \"showText\": \"b\"}";
        String failedA = "{\"pass\": false, \"status\": \"s\", \"showText\": \"a\"}";
        // The same two items in another order are no change, so the lists are compared without
        // regard to position.
        assertFalse(changed("linkupbill", "\"linkUpBillResults\": [" + a + ", " + b + "]",
                "\"linkUpBillResults\": [" + b + ", " + a + "]"));
        assertTrue(changed("linkupbill", "\"linkUpBillResults\": [" + a + "]", "\"linkUpBillResults\": [" + a + ", " + b + "]"));
        assertTrue(changed("linkupbill", "\"linkUpBillResults\": [" + a + "]", "\"linkUpBillResults\": [" + failedA + "]"));
        // An old result without the list against a new one with it is a change.
        assertTrue(changed("linkupbill", "\"linkUpBillResults\": [" + a + "]", ""));
        assertTrue(changed("attachment", "\"attachmentResults\": [" + a + "]", "\"attachmentResults\": [" + b + "]"));
        // aiattachment reads attachmentResults too.
        assertFalse(changed("aiattachment", "\"attachmentResults\": [" + a + "]", "\"attachmentResults\": [" + a + "]"));
    }

    @Test
    void invoiceRulesMatchA0ByRuleNumberAndOthersAgainstOldC00Rules() {
        String a01 = "{\"ruleNo\": \"A01\", \"pass\": true, \"status\": \"s\", \"text\": \"t\"}";
        String a02 = "{\"ruleNo\": \"A02\", \"pass\": true, \"status\": \"s\", \"text\": \"t\"}";
        String b01 = "{\"ruleNo\": \"B01\", \"pass\": true, \"status\": \"s\", \"text\": \"t\"}";
        String c001 = "{\"ruleNo\": \"C001\", \"pass\": true, \"status\": \"s\", \"text\": \"t\"}";
        assertFalse(changed("invoice", "\"invoiceImageRuleResults\": [" + a01 + "]", "\"invoiceImageRuleResults\": [" + a01 + "]"));
        // A rule numbered A0… is looked up by its number among the old rules; A01 finds no A01
        // there, so the result changed.
        assertTrue(changed("invoice", "\"invoiceImageRuleResults\": [" + a01 + "]", "\"invoiceImageRuleResults\": [" + a02 + "]"));
        // A rule not numbered A0… is matched against the old C00… rules, so B01 against C001 with
        // equal pass, status and text is no change.
        assertFalse(changed("invoice", "\"invoiceImageRuleResults\": [" + b01 + "]", "\"invoiceImageRuleResults\": [" + c001 + "]"));
        // B01 against an old B01 finds no C00… rule to compare with, so it counts as changed.
        assertTrue(changed("invoice", "\"invoiceImageRuleResults\": [" + b01 + "]", "\"invoiceImageRuleResults\": [" + b01 + "]"));
        // Null entries are skipped on both sides.
        assertFalse(changed("invoice", "\"invoiceImageRuleResults\": [null, " + a01 + "]",
                "\"invoiceImageRuleResults\": [" + a01 + ", null]"));
        // Without rule lists the status decides.
        assertTrue(changed("invoice", "\"status\": \"s\"", "\"status\": \"x\""));
    }

    @Test
    void alarmKeywordAndCustomTypesCompareStatusAndShowText() {
        assertTrue(changed("alarm", "\"status\": \"s\", \"showText\": \"a\"", "\"status\": \"s\", \"showText\": \"b\""));
        assertFalse(changed("keyword", "\"status\": \"s\", \"showText\": \"a\"", "\"status\": \"s\", \"showText\": \"a\""));
        String item = "\"apiDecisionResultItems\": [{\"status\": \"s\", \"showText\": \"a\"}]";
        assertFalse(changed("custom", item, item));
        assertTrue(changed("custom", item, "\"apiDecisionResultItems\": [{\"status\": \"x\", \"showText\": \"a\"}]"));
        // A custom type, not one of MatchType, compares apiDecisionResultItems; a missing old list
        // is a change.
        assertTrue(changed("custom", item, ""));
    }

    @Test
    void emptyListsFallBackToTheMatchedRulesPassThenStatusAndText() {
        // matchRule 0 selects the only rule, whose pass turns from false to true in the new
        // result.
        String passed = "{\"decision\": {\"matchType\": \"linkupbill\", \"rules\": [{\"pass\": true}]}, \"matchRule\": 0}";
        assertTrue(convert.convertObject(IDIJSONUtils.cast(passed, DecisionResult.class),
                IDIJSONUtils.cast(passed.replace("true", "false"), DecisionResult.class)));
        // With matchRule 1 both sides read the second rule, failing in each, and the status is
        // equal, so no change.
        assertFalse(changed("linkupbill", "\"matchRule\": 1, \"status\": \"s\"", "\"matchRule\": 1, \"status\": \"s\""));
        // matchRule -1 points at no rule, so only status and text decide.
        assertTrue(changed("linkupbill", "\"status\": \"s\"", "\"status\": \"x\""));
    }

    @Test
    void aMissingDecisionIsNoChange() {
        DecisionResult noDecision = IDIJSONUtils.cast("{\"status\": \"s\"}", DecisionResult.class);
        assertFalse(convert.convertObject(noDecision, result("alarm", "")));
        assertFalse(convert.convertObject(result("alarm", ""), noDecision));
    }
}
