package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the hosting platform's query result set: its rows held in memory.
 */
public class DataSet implements AutoCloseable, Iterator<Row> {
    private final Iterator<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }

    @Override
    public void close() {
    }
}
