/*
 * Lists the orgs, other than the use org and the node's create org, that hold another row with the
 * same master as a parent node or that created a direct child of it. Two queries collect the org
 * ids, and one query on bos_org then fetches their names.
 */
package kd.bos.bd.service;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 基础资料个性化信息：上级资料在哪些组织存在下级资料或个性化记录。
 */
public class BaseDataCustomService extends AbstractBaseDataService {

    public BaseDataCustomService(String entity) {
        if (StringUtils.isEmpty(entity)) {
            throw new KDBizException("the parameters [entity] should not be empty.");
        }
        init(entity);
    }

    /**
     * 上级资料在其他组织（使用组织与上级的创建组织以外）的个性化记录（同主数据的其他数据）和下级资料所属的组织。
     *
     * @param parentNode 上级资料
     * @param useOrgId   使用组织
     * @return 组织ID -> 组织名称，没有时为空
     */
    public Map<Long, String> getCustomOrgInfo(DynamicObject parentNode, Long useOrgId) {
        Map<Long, String> result = new LinkedHashMap<>(4);
        // Returns an empty map for a null node or when the entity has no master id field.
        if (null == parentNode || StringUtils.isEmpty(masterIdPropName)) {
            return result;
        }
        Long parentId = getLongPropertyFromDynamicObject(parentNode, "id");
        Long masterId = getLongPropertyFromDynamicObject(parentNode, masterIdPropName);
        // A master id of 0 means the node is its own master, so its own id is used.
        if (0L == masterId) {
            masterId = parentId;
        }
        Set<Long> orgIds = new LinkedHashSet<>(4);
        // 个性化记录
        QFilter[] customFilters = {new QFilter(masterIdPropName, "=", masterId), new QFilter("id", "!=", parentId)};
        for (DynamicObject row : QueryServiceHelper.query(entity, "createorg.id", customFilters)) {
            orgIds.add(row.getLong("createorg.id"));
        }
        // 下级资料
        QFilter[] childFilters = {new QFilter("parent.id", "=", parentId)};
        for (DynamicObject row : QueryServiceHelper.query(entity, "createorg.id", childFilters)) {
            orgIds.add(row.getLong("createorg.id"));
        }
        // Only orgs other than the use org and the node's creator count, and 0 is removed so that
        // it is not looked up as an org.
        orgIds.remove(useOrgId);
        orgIds.remove(getLongPropertyFromDynamicObject(parentNode, "createorg"));
        orgIds.remove(0L);
        if (orgIds.isEmpty()) {
            return result;
        }
        QFilter[] orgFilters = {new QFilter("id", "in", orgIds)};
        Map<Long, String> names = new LinkedHashMap<>(orgIds.size());
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id, name", orgFilters)) {
            names.put(org.getLong("id"), org.getString("name"));
        }
        for (Long orgId : orgIds) {
            // The order is personalized-record orgs first, then child orgs. An org with no row in
            // bos_org falls back to its id as text.
            result.put(orgId, names.getOrDefault(orgId, String.valueOf(orgId)));
        }
        return result;
    }
}
