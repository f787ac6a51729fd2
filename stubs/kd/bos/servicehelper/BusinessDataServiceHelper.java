// Platform stand-in: data service, an in-memory table per entity.
package kd.bos.servicehelper;

import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static final Map<String, List<DynamicObject>> TABLES = new HashMap<>();

    public static List<DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, key -> new ArrayList<>());
    }

    /**
     * The select list is ignored, so whole stored rows come back; the platform loads only the
     * listed properties.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return table(entity).stream().filter(row -> Arrays.stream(filters).allMatch(filter -> filter.test(row)))
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return Arrays.stream(load(entity, selectProperties, filters)).findFirst().orElse(null);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            List<DynamicObject> table = table(object.getEntity());
            if (table.stream().noneMatch(row -> row == object)) {
                table.add(object);
            }
        }
    }

    public static void delete(String entity, QFilter[] filters) {
        table(entity).removeAll(Arrays.asList(load(entity, null, filters)));
    }
}
