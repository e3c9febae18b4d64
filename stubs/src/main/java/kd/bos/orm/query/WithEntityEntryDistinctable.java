/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.orm.query;

/** One row per header when a query reaches into entries; the stand-in's queries give one row per header anyway. */
public final class WithEntityEntryDistinctable implements Distinctable {
    private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

    private WithEntityEntryDistinctable() {
    }

    public static WithEntityEntryDistinctable get() {
        return INSTANCE;
    }
}
