// Platform stand-in: query filter (=, != and in, comparing values as text).
package kd.bos.orm.query;

import java.util.*;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class QFilter {

    private final String property;

    private final String op;

    private final Object value;

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public boolean test(Map<String, Object> row) {
        Object field = row.get(property);
        Collection<?> values = "in".equals(op) ? (Collection<?>)value : Collections.singleton(value);
        return field != null
                && values.stream().anyMatch(item -> field.toString().equals(String.valueOf(item))) != "!=".equals(op);
    }
}
