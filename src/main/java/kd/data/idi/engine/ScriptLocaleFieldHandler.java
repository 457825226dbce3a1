/*
 * Rewrites the multi-language fields of a start-condition script, so that billType.field compares
 * the field's text in the current language.
 */
package kd.data.idi.engine;

import java.util.regex.Matcher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class ScriptLocaleFieldHandler {

    /**
     * For each bill type, each billType.field whose value on the bill is a LocaleString gets
     * .getLocaleValue() appended, so er_bill.name == 'Travel' becomes
     * er_bill.name.getLocaleValue() == 'Travel'. Other fields, an entry among them, stay as
     * written.
     */
    public String processLocaleField(String expr, String[] billTypes, DynamicObject bill) {
        if (expr == null) {
            return null;
        }
        for (String billType : billTypes) {
            Matcher matcher = ScriptUtils.fieldPattern(billType).matcher(expr);
            StringBuilder rewritten = new StringBuilder();
            while (matcher.find()) {
                String ref = matcher.group();
                if (bill.get(matcher.group(1)) instanceof LocaleString) {
                    ref += ".getLocaleValue()";
                }
                // quoteReplacement keeps ref literal in appendReplacement.
                matcher.appendReplacement(rewritten, Matcher.quoteReplacement(ref));
            }
            expr = matcher.appendTail(rewritten).toString();
        }
        return expr;
    }
}
