/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.host.Db;

/**
 * Transactions on the one connection: "required" joins the open transaction (or opens one),
 * "requires new" opens one or, inside another, a savepoint of its own.
 */
public class TX {
    private static final Deque<TXHandle> OPEN = new ArrayDeque<>();
    private static boolean outerRollback;

    public static TXHandle required() {
        return open(false);
    }

    public static TXHandle required(String name) {
        return open(false);
    }

    public static TXHandle requiresNew() {
        return open(true);
    }

    public static TXHandle requiresNew(String name) {
        return open(true);
    }

    private static synchronized TXHandle open(boolean requiresNew) {
        Connection c = Db.connection();
        try {
            TXHandle handle;
            if (OPEN.isEmpty()) {
                c.setAutoCommit(false);
                outerRollback = false;
                handle = new TXHandle(true, null);
            } else {
                handle = new TXHandle(false, requiresNew ? c.setSavepoint() : null);
            }
            OPEN.push(handle);
            return handle;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized void markOuterRollback() {
        outerRollback = true;
    }

    static synchronized boolean outerRollback() {
        return outerRollback;
    }

    static synchronized void closed(TXHandle handle) {
        OPEN.remove(handle);
    }
}
