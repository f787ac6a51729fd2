// Platform stand-in: query service, distinct projected rows of an in-memory table.
package kd.bos.servicehelper;

import java.util.*;

import kd.bos.algo.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * orderBy is ignored in this stub, unlike the platform query service, whose orderBy argument
     * sorts the returned rows.
     */
    public static DataSet queryDataSet(String key, String entity, String selectFields, QFilter[] filters, String orderBy) {
        Set<Row> rows = new LinkedHashSet<>();
        for (DynamicObject object : BusinessDataServiceHelper.load(entity, selectFields, filters)) {
            Row row = new DynamicObject(entity);
            for (String field : selectFields.split(",")) {
                String[] path = field.trim().split(" +");
                row.put(path[path.length - 1], object.get(path[0]));
            }
            rows.add(row);
        }
        return new DataSet(new ArrayList<>(rows));
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DataSet set = queryDataSet(null, entity, selectFields, filters, null);
        return set.hasNext() ? (DynamicObject)set.next() : null;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, null, filters).length > 0;
    }
}
