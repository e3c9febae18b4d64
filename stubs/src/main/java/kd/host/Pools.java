/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.LogFactory;

/** Work submitted to the host's thread pools: counts what is running so the host can wait for it, and keeps failures. */
public final class Pools {
    private static final Object LOCK = new Object();
    private static int running;
    private static final List<String> FAILURES = new ArrayList<>();

    private Pools() {
    }

    public static void submitted() {
        synchronized (LOCK) {
            running++;
        }
    }

    public static void finished() {
        synchronized (LOCK) {
            running--;
            LOCK.notifyAll();
        }
    }

    public static void failed(String pool, Throwable e) {
        LogFactory.getLog(Pools.class).error(pool + " task failed", e);
        synchronized (LOCK) {
            FAILURES.add(pool + ": " + e);
        }
    }

    /** Waits until no submitted work runs any more; returns the failures since the last call. */
    public static List<String> awaitIdle() {
        synchronized (LOCK) {
            while (running > 0) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }
            List<String> failures = new ArrayList<>(FAILURES);
            FAILURES.clear();
            return failures;
        }
    }
}
