/* Stand-in for the platform's delete service, over the stand-in's in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.InMemoryStore;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return InMemoryStore.delete(entityName, filters);
    }
}
