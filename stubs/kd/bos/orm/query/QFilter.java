/*
 * Stand-in for the platform's query filter: property, comparison ("=", "<", ">" or "in") and value,
 * with filters joined on by and/or, which change this filter and return it. A chain is evaluated
 * with AND binding before OR; a joined filter is evaluated whole, with its own chain.
 */
package kd.bos.orm.query;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.InMemoryStore;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** The joined filters, each with true for AND and false for OR. */
    private final List<Map.Entry<Boolean, QFilter>> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new SimpleEntry<>(true, filter));
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new SimpleEntry<>(false, filter));
        return this;
    }

    public boolean test(DynamicObject obj) {
        boolean any = false;
        boolean term = compare(obj.get(property));
        for (Map.Entry<Boolean, QFilter> nest : nests) {
            if (nest.getKey()) {
                term = term && nest.getValue().test(obj);
            } else {
                any = any || term;
                term = nest.getValue().test(obj);
            }
        }
        return any || term;
    }

    private boolean compare(Object fieldValue) {
        if (fieldValue == null) {
            return false;
        }
        switch (cp) {
            case "in":
                return ((Collection<?>) value).stream().anyMatch(item -> InMemoryStore.compare(fieldValue, item) == 0);
            case "<":
                return InMemoryStore.compare(fieldValue, value) < 0;
            case ">":
                return InMemoryStore.compare(fieldValue, value) > 0;
            default:
                return InMemoryStore.compare(fieldValue, value) == 0;
        }
    }
}
