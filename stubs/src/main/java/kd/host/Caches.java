/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The in-memory caches of the host, by region. */
public final class Caches {
    private static final Map<String, Map<String, Object>> REGIONS = new ConcurrentHashMap<>();

    private Caches() {
    }

    public static Map<String, Object> region(String name) {
        return REGIONS.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }

    public static void clear() {
        REGIONS.clear();
    }
}
