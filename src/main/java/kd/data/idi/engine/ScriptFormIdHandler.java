/*
 * Runs start-condition scripts in the JavaScript engine. The script names the bill by its form id;
 * a bill reads its fields by name, an entry is an array of its rows.
 */
package kd.data.idi.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ScriptFormIdHandler {

    private static final ScriptEngine ENGINE = new NashornScriptEngineFactory().getScriptEngine();

    /**
     * Runs script with the values of ctx, and with the bill, which ctx holds as formId + "_billObj",
     * under the name formId.
     *
     * @param view the form view of the run; SchemaSearcher runs without one
     */
    public static void runScript(String formId, Object view, Map<String, Object> ctx, String script) {
        Bindings bindings = ENGINE.createBindings();
        for (Map.Entry<String, Object> entry : ctx.entrySet()) {
            bindings.put(entry.getKey(), toScript(entry.getValue()));
        }
        bindings.put(formId, toScript(ctx.get(formId + "_billObj")));
        try {
            ENGINE.eval(script, bindings);
        } catch (ScriptException e) {
            throw new IllegalArgumentException("The start-condition script failed: " + e.getMessage(), e);
        }
    }

    private static Object toScript(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            return new AbstractJSObject() {
                @Override
                public Object getMember(String name) {
                    return toScript(obj.get(name));
                }
            };
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(toScript(row));
            }
            return rows;
        }
        return value;
    }
}
