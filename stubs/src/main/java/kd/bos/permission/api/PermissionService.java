/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.permission.api;

import java.util.List;

import kd.bos.orm.query.QFilter;

import java.util.Map;

public interface PermissionService {
    /** The data rule of a permission item for the user as a filter, null when no rule limits the data. */
    QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> orgIds);

    Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNum, String permItemId, Long[] dataIds, Map<String, Object> params);
}
