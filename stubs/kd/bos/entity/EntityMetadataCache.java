// Platform stand-in: metadata cache of the registered entity types.
package kd.bos.entity;

import java.util.*;

public class EntityMetadataCache {

    public static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static MainEntityType getDataEntityType(String entity) {
        return TYPES.get(entity);
    }
}
