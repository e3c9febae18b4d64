/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.permission.api.PermissionService;

/** Hands out the host's service implementations by interface. */
public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(PermissionService.class, new kd.host.HostPermissionService());
    }

    public static synchronized <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }

    public static synchronized <T> void register(Class<T> type, T service) {
        SERVICES.put(type, service);
    }
}
