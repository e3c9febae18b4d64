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
        SERVICES.put(kd.bos.license.api.ILicenseService.class, (kd.bos.license.api.ILicenseService) () -> false);
        SERVICES.put(kd.bos.org.api.IOrgService.class,
            (kd.bos.org.api.IOrgService) (view, org) -> kd.bos.servicehelper.org.OrgUnitServiceHelper.getAllSuperiorOrgs(view, org));
    }

    public static synchronized <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }

    /** A service by its interface's simple name. */
    public static synchronized Object getService(String name) {
        for (Map.Entry<Class<?>, Object> e : SERVICES.entrySet()) {
            if (e.getKey().getSimpleName().equals(name)) {
                return e.getValue();
            }
        }
        return null;
    }
}
