/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.host.Store;

/** Function permissions from the scenario's host_permission rows; where none grants, it is refused. */
public class PermissionServiceHelper {
    /**
     * This stub ignores orgViewType and includeSub and always reports no all-org permission,
     * listing only the orgs of matching grant rows; the platform answers per org view and, with
     * includeSub, also adds the subordinate orgs.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId,
        boolean includeSub) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : grants(userId, appId, entityNum, permItemId)) {
            if (!orgs.contains(row.getLong("org"))) {
                orgs.add(row.getLong("org"));
            }
        }
        return new HasPermOrgResult(false, orgs);
    }

    public static int checkPermission(long userId, String orgViewType, Long orgId, String appId, String entityNum, String permItemId) {
        for (DynamicObject row : grants(userId, appId, entityNum, permItemId)) {
            if (orgId != null && row.getLong("org") == orgId) {
                return 1;
            }
        }
        return 0;
    }

    public static boolean checkFunctionPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        return checkPermission(userId, "DIM_ORG", orgId, appId, entityNum, permItemId) == 1;
    }

    private static List<DynamicObject> grants(long userId, String appId, String entityNum, String permItemId) {
        List<DynamicObject> rows = new ArrayList<>();
        QFilter[] filters = {new QFilter("user", "=", userId), new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId)};
        for (DynamicObject row : Store.query("host_permission", "org,app", filters, null, -1)) {
            String app = row.getString("app");
            if (app == null || app.isEmpty() || app.equals(appId)) {
                rows.add(row);
            }
        }
        return rows;
    }

    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        return checkPermission(userId.longValue(), "DIM_ORG", orgId, appId, entityNum, permItemId);
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
        return getAllPermOrgs(userId.longValue(), "DIM_ORG", appId, entityNum, permItemId, true);
    }
}
