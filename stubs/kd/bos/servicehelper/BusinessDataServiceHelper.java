/* Stand-in for the platform's business-data service: new objects, and loads from the in-memory store. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** The saved object with this primary key, holding its id and the selected properties; null when none. */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        DynamicObjectCollection rows = InMemoryStore.find(entityName, new QFilter[]{new QFilter("id", "=", pk)},
                "id," + selectProperties, "");
        return rows.isEmpty() ? null : rows.get(0);
    }
}
