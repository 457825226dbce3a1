/*
 * Reads and rewrites the field names of a start-condition script, which names a bill field as
 * billType.field and an entry field as billType.entry.field.
 */
package kd.data.idi.engine;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public class ScriptUtils {

    /** The entries of mainType that expr names. */
    public static Set<String> getEntries(MainEntityType mainType, String expr, String[] billTypes) {
        Set<String> entries = getFields(expr, billTypes);
        entries.retainAll(mainType.getEntryNames());
        return entries;
    }

    /** Rewrites each billType.entry.field of the type's entries so that it reads that row of the entry. */
    public static String supportEntryProperty(DynamicObjectType type, String expr, int row) {
        for (String entry : ((MainEntityType) type).getEntryNames()) {
            String entryRef = "\\b(" + Pattern.quote(type.getName() + "." + entry) + ")\\.";
            expr = expr.replaceAll(entryRef, "$1[" + row + "].");
        }
        return expr;
    }

    /** The names that follow billType. in expr, for each of billTypes. */
    public static Set<String> getFields(String expr, String... billTypes) {
        Set<String> fields = new LinkedHashSet<>();
        for (String billType : billTypes) {
            Matcher matcher = fieldPattern(billType).matcher(expr == null ? "" : expr);
            while (matcher.find()) {
                fields.add(matcher.group(1));
            }
        }
        return fields;
    }

    static Pattern fieldPattern(String billType) {
        return Pattern.compile("\\b" + Pattern.quote(billType) + "\\.(\\w+)");
    }
}
