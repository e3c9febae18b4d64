/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.cache;

import java.util.Map;

import kd.host.Caches;

/** A cache region kept in memory by the host; a fresh host (Caches.clear) empties it even where a cache is held in a static field. */
public class DistributeSessionlessCache {
    private final String regionName;
    private final Map<String, Object> fixedRegion;

    public DistributeSessionlessCache(Map<String, Object> region) {
        this.regionName = null;
        this.fixedRegion = region;
    }

    public DistributeSessionlessCache(String regionName) {
        this.regionName = regionName;
        this.fixedRegion = null;
    }

    private Map<String, Object> region() {
        return regionName == null ? fixedRegion : Caches.region(regionName);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) region().get(key);
    }

    public void put(String key, Object value) {
        region().put(key, value);
    }

    public void put(String key, Object value, int timeoutSeconds) {
        region().put(key, value);
    }

    public void remove(String key) {
        region().remove(key);
    }

    public boolean contains(String key) {
        return region().containsKey(key);
    }
}
