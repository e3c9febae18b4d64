/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.host;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;

/** Data rules from the scenario's data: a host_datarule row with allow false denies that record. */
public class HostPermissionService implements PermissionService {
    @Override
    public Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNum, String permItemId, Long[] dataIds,
        Map<String, Object> params) {
        Map<Object, Boolean> result = new HashMap<>();
        for (Long id : dataIds) {
            result.put(id, Boolean.TRUE);
        }
        QFilter[] filters = {new QFilter("user", "=", userId), new QFilter("entity", "=", entityNum),
            new QFilter("dataid", "in", dataIds), new QFilter("allow", "=", false)};
        for (DynamicObject row : Store.query("host_datarule", "dataid,permitem", filters, null, -1)) {
            String item = row.getString("permitem");
            if (item == null || item.isEmpty() || item.equals(permItemId)) {
                result.put(row.getLong("dataid"), Boolean.FALSE);
            }
        }
        return result;
    }

    /** The records a host_datarule row with allow false denies to the user for the item are left out. */
    @Override
    public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> orgIds) {
        List<Object> denied = new java.util.ArrayList<>();
        QFilter[] filters = {new QFilter("user", "=", userId), new QFilter("entity", "=", entityNum), new QFilter("allow", "=", false)};
        for (DynamicObject row : Store.query("host_datarule", "dataid,permitem", filters, null, -1)) {
            String item = row.getString("permitem");
            if (item == null || item.isEmpty() || item.equals(permItemId)) {
                denied.add(row.getLong("dataid"));
            }
        }
        return denied.isEmpty() ? null : new QFilter("id", "not in", denied);
    }
}
