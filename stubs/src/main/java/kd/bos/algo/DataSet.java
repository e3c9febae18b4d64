/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/** Rows read at once from the one database. */
public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /** Whether a row is there to read (the stand-in reads a DataSet only through its iterator). */
    public boolean hasNext() {
        return !rows.isEmpty();
    }

    @Override
    public void close() {
    }
}
