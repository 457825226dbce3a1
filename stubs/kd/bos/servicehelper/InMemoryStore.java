/*
 * The platform stand-in's store: the saved objects of each entity, kept in memory. It hands out
 * copies, so that what a caller changes after a save or a query is not stored until it is saved.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class InMemoryStore {

    private static final Map<String, List<DynamicObject>> ENTITIES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    /** Gives a new object its id, then stores a copy in place of the one with that id. */
    public static void save(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", IDS.incrementAndGet());
        }
        String entityName = obj.getDataEntityType().getName();
        delete(entityName, new QFilter[]{new QFilter("id", "=", obj.get("id"))});
        ENTITIES.computeIfAbsent(entityName, name -> new ArrayList<>()).add(obj.copy(null));
    }

    /** Copies of the selected fields of the rows that pass every filter, sorted by the order fields. */
    public static DynamicObjectCollection find(String entityName, QFilter[] filters, String selectFields, String orderBy) {
        List<String> fields = names(selectFields);
        Comparator<DynamicObject> order = (left, right) -> 0;
        for (String field : names(orderBy)) {
            order = order.thenComparing(obj -> obj.get(field), Comparator.nullsFirst(InMemoryStore::compare));
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        ENTITIES.getOrDefault(entityName, List.of()).stream()
                .filter(obj -> Arrays.stream(filters).allMatch(filter -> filter.test(obj)))
                .sorted(order)
                .forEach(obj -> result.add(obj.copy(fields)));
        return result;
    }

    public static int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = ENTITIES.getOrDefault(entityName, new ArrayList<>());
        int before = rows.size();
        rows.removeIf(obj -> Arrays.stream(filters).allMatch(filter -> filter.test(obj)));
        return before - rows.size();
    }

    public static void clear() {
        ENTITIES.clear();
    }

    /** Compares as numbers when both values are numbers, else as text. */
    public static int compare(Object left, Object right) {
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        return String.valueOf(left).compareTo(String.valueOf(right));
    }

    private static List<String> names(String fields) {
        List<String> names = new ArrayList<>();
        for (String name : fields.split(",")) {
            if (!name.isBlank()) {
                names.add(name.trim());
            }
        }
        return names;
    }
}
