/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy() {
    }

    public DistributeCacheHAPolicy(boolean ha, boolean persistent) {
    }
}
