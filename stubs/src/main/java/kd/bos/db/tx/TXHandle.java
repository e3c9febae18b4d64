/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import kd.host.Db;

/**
 * One transaction scope on the one connection. The outermost scope commits or rolls back when it
 * closes; an inner "requires new" scope is a savepoint that rolls back alone when marked.
 */
public class TXHandle implements AutoCloseable {
    private final boolean outermost;
    private final Savepoint savepoint;
    private boolean rollback;
    private boolean closed;

    TXHandle(boolean outermost, Savepoint savepoint) {
        this.outermost = outermost;
        this.savepoint = savepoint;
    }

    public void markRollback() {
        rollback = true;
        if (!outermost && savepoint == null) {
            TX.markOuterRollback();
        }
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        Connection c = Db.connection();
        try {
            if (outermost) {
                if (rollback || TX.outerRollback()) {
                    c.rollback();
                } else {
                    c.commit();
                }
                c.setAutoCommit(true);
            } else if (savepoint != null) {
                if (rollback) {
                    c.rollback(savepoint);
                } else {
                    c.releaseSavepoint(savepoint);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            TX.closed(this);
        }
    }
}
