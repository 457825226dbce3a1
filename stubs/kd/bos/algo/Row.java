/* Stand-in for the platform's query row: one row of a DataSet, read by field name. */
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : ((Number) value).longValue();
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : String.valueOf(value);
    }
}
