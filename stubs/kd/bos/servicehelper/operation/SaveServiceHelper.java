/* Stand-in for the platform's save service, over the stand-in's in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.InMemoryStore;

public class SaveServiceHelper {

    public static void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            InMemoryStore.save(obj);
        }
    }
}
