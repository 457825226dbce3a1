/* Stand-in for the platform's collection of data objects: the rows of an entry or a query. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
