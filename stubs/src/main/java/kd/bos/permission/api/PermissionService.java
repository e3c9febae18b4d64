/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.permission.api;

import java.util.Map;

public interface PermissionService {
    Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNum, String permItemId, Long[] dataIds, Map<String, Object> params);
}
