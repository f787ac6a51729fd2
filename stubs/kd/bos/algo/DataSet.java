// Platform stand-in: query result, its rows read once in order.
package kd.bos.algo;

import java.util.*;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {

    private final List<Row> rows;

    private int next;

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return rows.get(next++);
    }

    public Iterator<Row> iterator() {
        return this;
    }

    public DataSet copy() {
        return new DataSet(rows.subList(next, rows.size()));
    }

    /**
     * Empty here; the platform's close frees the query's resources.
     */
    public void close() {
    }
}
