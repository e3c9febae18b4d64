/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.cache;

import java.util.Map;

/** A cache region kept in memory by the host. */
public class DistributeSessionlessCache {
    private final Map<String, Object> region;

    public DistributeSessionlessCache(Map<String, Object> region) {
        this.region = region;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) region.get(key);
    }

    public void put(String key, Object value) {
        region.put(key, value);
    }

    public void put(String key, Object value, int timeoutSeconds) {
        region.put(key, value);
    }

    public void remove(String key) {
        region.remove(key);
    }

    public boolean contains(String key) {
        return region.containsKey(key);
    }
}
