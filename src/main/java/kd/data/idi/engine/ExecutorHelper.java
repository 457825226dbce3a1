/* Loads the saved business objects that the schemas run against. */
package kd.data.idi.engine;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ExecutorHelper {

    /** The saved bill with this primary key, holding the given properties. */
    public static DynamicObject loadObject(Object pk, String billType, Set<String> props) {
        return BusinessDataServiceHelper.loadSingle(pk, billType, String.join(",", props));
    }
}
