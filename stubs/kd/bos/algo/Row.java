// Platform stand-in: query row, a map of column -> value.
package kd.bos.algo;

import java.util.*;

public class Row extends HashMap<String, Object> {

    public Long getLong(String key) {
        Object value = get(key);
        return value == null ? null : Long.valueOf(value.toString());
    }

    public String getString(String key) {
        return Objects.toString(get(key), null);
    }

    public Date getDate(String key) {
        Object value = get(key);
        return value instanceof String ? java.sql.Date.valueOf((String)value) : (Date)value;
    }
}
