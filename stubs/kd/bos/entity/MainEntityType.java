/* Stand-in for the platform's main entity metadata: an entity type and the names of its entries. */
package kd.bos.entity;

import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final Set<String> entryNames;

    public MainEntityType(String name, String... entryNames) {
        super(name);
        this.entryNames = Set.of(entryNames);
    }

    public Set<String> getEntryNames() {
        return entryNames;
    }
}
