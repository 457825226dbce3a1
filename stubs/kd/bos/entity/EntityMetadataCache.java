/*
 * Stand-in for the platform's metadata cache. The platform loads entity metadata from its designer;
 * here the host registers each type. An entity that nobody registered, such as this plug-in's own
 * idi_schema and execution-record entities, gets a plain main entity type with no entries.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, MainEntityType::new);
    }
}
