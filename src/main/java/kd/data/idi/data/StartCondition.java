/*
 * The start condition of a schema: a JavaScript boolean expression over the bill. It names a bill
 * field as billType.field and an entry field as billType.entry.field, for example
 * er_bill.amount > 100 && er_bill.entry.qty > 0.
 */
package kd.data.idi.data;

import java.util.Set;

import kd.data.idi.engine.ScriptUtils;

public class StartCondition {

    private String script;

    public String getScript() {
        return script;
    }

    /**
     * Adds to props the properties of billType that the script names; an entry field adds its
     * entry. billTypes are the form ids of the whole run, of which only billType loads with the bill.
     */
    public void extractProperties(Set<String> props, String billType, String[] billTypes) {
        props.addAll(ScriptUtils.getFields(script, billType));
    }
}
