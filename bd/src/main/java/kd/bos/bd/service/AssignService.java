/*
 * Assigns base data from an assign org to use orgs, and records every refused data and org pair
 * with a reason. assign optionally validates, then builds for each use org a set of data ids from
 * what passed. For tree entities, prepareTreeData widens those sets with ancestors and narrows
 * them by the control-view rule and the personalized-copy rule. saveUseRel writes the final sets
 * under the entity's unified distributed lock in a new transaction, and the log and response are
 * built from the refusal map. The per-org sets and the refusal map are changed in place by each
 * step, so the steps must run in this order: validate, tree preparation, save, log.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.validator.AutoAssignValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 基础资料分配服务：把分配组织的数据分配给使用组织。
 * <p>
 * On the new model the data's bit indexes go into each use org's bitmap; on the old model each pair
 * becomes a row of {@code <表名>_U}. Tree data brings its parents along, so a use org sees whole
 * branches. Tree data of the assign strategies ("1"/"3") goes only to orgs below the assign org in
 * the control view. Where a use org already has its own copy of a node, the rest of that node's
 * branch is individualized for the org too, and the org keeps its copies instead of the assigned
 * rows. The assign log is written with the source the caller set on the thread.
 */
public class AssignService extends BaseDataCommonService {

    private static final Log LOGGER = LogFactory.getLog(AssignService.class);

    /**
     * A null or empty entity id is rejected before init is called.
     */
    public AssignService(String entityId) {
        if (StringUtils.isEmpty(entityId)) {
            throw new KDBizException("the parameters [entity] should not be empty.");
        }
        init(entityId);
    }

    /**
     * 分配
     *
     * @param assignOrgId 分配组织
     * @param appId       应用
     * @param dataIds     分配的数据
     * @param useOrgIds   使用组织
     * @param isValidate  true 时先校验（权限、主数据、分配给自己、树形规则），只分配校验通过的部分
     * @return 分配结果，未分配的数据按数据和使用组织给出原因
     */
    public BaseDataResponse assign(Long assignOrgId, String appId, Set<Long> dataIds, Set<Long> useOrgIds, boolean isValidate) {
        // The default response is a success with an empty message, and it is returned as is when
        // either set is empty, so nothing is saved or logged.
        BaseDataResponse response = new BaseDataResponse(true, "");
        if (CollectionUtils.isEmpty(dataIds) || CollectionUtils.isEmpty(useOrgIds)) {
            return response;
        }
        if (isValidate) {
            response = new AutoAssignValidator().validateAssignData(entity, assignOrgId, appId, dataIds, useOrgIds);
            // A failure without per-data detail (no permission, tree rules) assigns nothing.
            if (!response.isSuccess() && CollectionUtils.isEmpty(response.getResult())) {
                return response;
            }
        }
        // unPass copies the validator's inner maps so that the tree rules can add refusals without
        // changing the validator's maps. Its shape is data id to (use org id to reason): {10: {}}
        // means data 10 failed for every org, while {10: {200: msg}} means it failed only for org
        // 200.
        Map<Long, Map<Long, String>> unPass = new HashMap<>(16);
        if (null != response.getResult()) {
            response.getResult().forEach((dataId, orgMsgs) -> unPass.put(dataId, new HashMap<>(orgMsgs)));
        }
        // Only rows that exist come back, keyed by id in query order. Requested ids with no row
        // drop out of every org's set without any reason being recorded. For tree entities,
        // prepareTreeData later adds ancestor rows to this same map.
        Map<Long, DynamicObject> dataMap = loadData(dataIds);
        // 使用组织 - 分配给它的数据
        Map<Long, Set<Long>> orgDataIds = new LinkedHashMap<>(useOrgIds.size());
        for (Long orgId : useOrgIds) {
            Set<Long> ids = new LinkedHashSet<>(dataMap.size());
            // With unPass {10: {200: msg}}, org 200 does not get data 10 but org 300 does.
            for (Long dataId : dataMap.keySet()) {
                Map<Long, String> orgMsgs = unPass.get(dataId);
                // A data id listed without orgs failed for every org.
                if (null == orgMsgs || (!orgMsgs.isEmpty() && !orgMsgs.containsKey(orgId))) {
                    ids.add(dataId);
                }
            }
            orgDataIds.put(orgId, ids);
        }
        if (isTreeTypeBaseData(entity)) {
            prepareTreeData(assignOrgId, dataMap, orgDataIds, unPass);
        }
        // This runs after every set adjustment. If it fails, it rolls back and throws, so the log
        // below is not written.
        saveUseRel(dataMap, orgDataIds);

        // The log gets the ids the caller requested, not the per-org sets widened with ancestors,
        // together with the final refusal map.
        BDCtrlLogHelper.saveAssignLog(entity, assignOrgId, new ArrayList<>(dataIds), new ArrayList<>(useOrgIds), unPass, null);
        // Any refusal, whether from validation or from the tree rules, makes the whole response a
        // failure that carries the map, although the pairs that passed were already saved.
        if (!unPass.isEmpty()) {
            response.setSuccess(false);
            response.setResult(unPass);
        }
        return response;
    }

    private Map<Long, DynamicObject> loadData(Collection<Long> ids) {
        // The fields are the ones later steps read: bitindex only when the entity defines it,
        // parent only for tree entities, and the master id field when one is configured. An empty
        // id collection returns an empty map without running a query.
        StringBuilder fields = new StringBuilder("id, number, createorg, ctrlstrategy");
        if (EntityMetadataCache.getDataEntityType(entity).getProperties().containsKey("bitindex")) {
            fields.append(", bitindex");
        }
        if (isTreeTypeBaseData(entity)) {
            fields.append(", parent");
        }
        if (StringUtils.isNotEmpty(masterIdPropName)) {
            fields.append(", ").append(masterIdPropName);
        }
        Map<Long, DynamicObject> dataMap = new LinkedHashMap<>(ids.size());
        if (ids.isEmpty()) {
            return dataMap;
        }
        for (DynamicObject data : QueryServiceHelper.query(entity, fields.toString(), new QFilter[]{new QFilter("id", "in", ids)})) {
            dataMap.put(data.getLong("id"), data);
        }
        return dataMap;
    }

    private Long masterIdOf(DynamicObject data) {
        // Falls back to the row's own id when no master id field exists or the master id is 0. For
        // example, id 10 with master 0 gives 10, and id 11 with master 10 gives 10.
        Long masterId = StringUtils.isEmpty(masterIdPropName) ? 0L : getLongPropertyFromDynamicObject(data, masterIdPropName);
        return 0L == masterId ? data.getLong("id") : masterId;
    }

    /**
     * Tree data: adds each data's parents for every org that gets it, keeps assign-strategy data
     * within the assign org's branch of the control view, individualizes the branches under nodes
     * a use org already has its own copy of, and leaves out whatever the org now has a copy of.
     */
    private void prepareTreeData(Long assignOrgId, Map<Long, DynamicObject> dataMap, Map<Long, Set<Long>> orgDataIds,
                                 Map<Long, Map<Long, String>> unPass) {
        // Maps each row's id to its parent id, where 0 marks a root.
        Map<Long, Long> parentMap = new HashMap<>(dataMap.size());
        Set<Long> toLoad = new HashSet<>(16);
        for (DynamicObject data : dataMap.values()) {
            parentMap.put(data.getLong("id"), getLongPropertyFromDynamicObject(data, "parent"));
        }
        // Climbs the tree one level per pass: each pass loads the parents not yet in parentMap, so
        // a chain n levels deep costs n queries. A parent that cannot be loaded is recorded with
        // parent 0, which ends the climb, and it is not added to dataMap.
        while (true) {
            toLoad.clear();
            for (Long pid : parentMap.values()) {
                if (0L != pid && !parentMap.containsKey(pid)) {
                    toLoad.add(pid);
                }
            }
            if (toLoad.isEmpty()) {
                break;
            }
            Map<Long, DynamicObject> parents = loadData(toLoad);
            for (Long pid : toLoad) {
                DynamicObject parent = parents.get(pid);
                parentMap.put(pid, null == parent ? 0L : getLongPropertyFromDynamicObject(parent, "parent"));
                if (null != parent) {
                    dataMap.put(pid, parent);
                }
            }
        }

        // Built lazily, only when the first assign-strategy data is met. It is then shared by all
        // orgs, as the union of the child sets that getParen2ChildOrgMap returns for the assign
        // org and the listed use orgs.
        Set<Long> subOrgIds = null;
        for (Map.Entry<Long, Set<Long>> entry : orgDataIds.entrySet()) {
            Long orgId = entry.getKey();
            // The loop iterates over a copy because the set is changed during it: refused ids are
            // removed and ancestors are added. The ancestors added here are not checked by the
            // strategy rule in this loop.
            for (Long dataId : new ArrayList<>(entry.getValue())) {
                DynamicObject data = dataMap.get(dataId);
                if (isAssignStrategy(data.getString("ctrlstrategy"))) {
                    if (null == subOrgIds) {
                        subOrgIds = new HashSet<>(16);
                        for (Set<Long> children : getParen2ChildOrgMap(assignOrgId, new ArrayList<>(orgDataIds.keySet()), entity).values()) {
                            subOrgIds.addAll(children);
                        }
                    }
                    if (!subOrgIds.contains(orgId)) {
                        entry.getValue().remove(dataId);
                        // The reason includes the data number and is merged into any reasons the
                        // validator already gave for that data.
                        unPass.computeIfAbsent(dataId, k -> new HashMap<>(4)).put(orgId, String.format(ResManager.loadKDString(
                                "%s：使用组织不是分配组织的下级，不允许分配。", "AssignService_0", BOS_BD_BUSINESS), data.getString("number")));
                        continue;
                    }
                }
                Long pid = parentMap.get(dataId);
                // Climbing stops at a root, at a parent that was not loaded, or at an ancestor
                // already in the set. For example, with chain 30 → 20 → 10 → 0, assigning 30 also
                // adds 20 and 10.
                while (null != pid && 0L != pid && dataMap.containsKey(pid) && entry.getValue().add(pid)) {
                    pid = parentMap.get(pid);
                }
            }
        }

        Map<Long, Set<Long>> personalizedMap = getPersonalizedIds(orgDataIds, dataMap);
        // For each org, holds every loaded id, ancestors included, that is not in that org's set.
        // It is passed to the tree service along with the personalized map.
        Map<Long, Set<Long>> unableAssignMap = new HashMap<>(orgDataIds.size());
        for (Map.Entry<Long, Set<Long>> entry : orgDataIds.entrySet()) {
            Set<Long> unable = new HashSet<>(dataMap.keySet());
            unable.removeAll(entry.getValue());
            unableAssignMap.put(entry.getKey(), unable);
        }
        // Data is split by strategy: "1" and "3" take the gradually path with their master ids,
        // and all other strategies take the free path. Personalized ids are queried again after
        // both calls, so the final exclusion reflects the copies that exist once those calls
        // return.
        if (!personalizedMap.isEmpty()) {
            List<Long> freeIds = new ArrayList<>(dataMap.size());
            List<Long> graduallyIds = new ArrayList<>(dataMap.size());
            Map<Long, Long> id2MstIdMap = new HashMap<>(dataMap.size());
            for (DynamicObject data : dataMap.values()) {
                Long dataId = data.getLong("id");
                id2MstIdMap.put(dataId, masterIdOf(data));
                (isAssignStrategy(data.getString("ctrlstrategy")) ? graduallyIds : freeIds).add(dataId);
            }
            TreeBaseDataCommonService treeService = new TreeBaseDataCommonService(entity);
            if (!freeIds.isEmpty()) {
                treeService.autoIndividualOnFreeStrategy(freeIds, personalizedMap, unableAssignMap);
            }
            if (!graduallyIds.isEmpty()) {
                treeService.autoIndividualOnGraduallyStrategy(graduallyIds, personalizedMap, unableAssignMap, id2MstIdMap);
            }
            // 组织已有自己副本的数据不再分配
            getPersonalizedIds(orgDataIds, dataMap).forEach((orgId, ids) -> orgDataIds.get(orgId).removeAll(ids));
        }
    }

    private static boolean isAssignStrategy(String ctrlStrategy) {
        // These two strategies get the subordinate-org rule and the gradually individualization
        // path.
        return "1".equals(ctrlStrategy) || "3".equals(ctrlStrategy);
    }

    /**
     * The data of each org of which the org has its own copy: a row the org created with the same
     * master id and another id.
     */
    private Map<Long, Set<Long>> getPersonalizedIds(Map<Long, Set<Long>> orgDataIds, Map<Long, DynamicObject> dataMap) {
        // Returns an empty map when the entity has no master id field, so no branch is
        // individualized.
        Map<Long, Set<Long>> result = new LinkedHashMap<>(orgDataIds.size());
        if (StringUtils.isEmpty(masterIdPropName)) {
            return result;
        }
        // 各组织的个性化副本：主数据 - 副本
        Map<Long, Map<Long, Long>> orgCopies = new HashMap<>(orgDataIds.size());
        // A copy is a row created by one of the use orgs whose id differs from its master id. If
        // an org has several copies of one master, the last row queried wins.
        QFilter[] filters = {new QFilter("createorg", "in", orgDataIds.keySet()), QFilter.of(String.format("id <> %s", masterIdPropName))};
        for (DynamicObject copy : QueryServiceHelper.query(entity, "id, createorg," + masterIdPropName, filters)) {
            orgCopies.computeIfAbsent(getLongPropertyFromDynamicObject(copy, "createorg"), k -> new HashMap<>(16))
                    .put(getLongPropertyFromDynamicObject(copy, masterIdPropName), copy.getLong("id"));
        }
        orgDataIds.forEach((orgId, ids) -> {
            Map<Long, Long> copies = orgCopies.getOrDefault(orgId, new HashMap<>(0));
            for (Long dataId : ids) {
                // For example, data 10 has master 10 and org 200 created row 15 with master 10, so
                // data 10 goes into result[200]. A row whose own id equals the copy id is not
                // counted.
                Long copyId = copies.get(masterIdOf(dataMap.get(dataId)));
                if (null != copyId && !copyId.equals(dataId)) {
                    result.computeIfAbsent(orgId, k -> new HashSet<>(16)).add(dataId);
                }
            }
        });
        return result;
    }

    private void saveUseRel(Map<Long, DynamicObject> dataMap, Map<Long, Set<Long>> orgDataIds) {
        boolean isNewModel = isNewModel(entity);
        // The lock is taken before the transaction opens and released in finally after it closes,
        // so concurrent assignments of the same entity run one at a time.
        DLock lock = DLock.createReentrant(getBaseDataUnifiedLockKey(entity));
        lock.lock();
        // requiresNew gives the write its own transaction, which commits or rolls back apart from
        // the caller's. Any failure marks it for rollback and is rethrown wrapped with a localized
        // message.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                if (isNewModel) {
                    // Each org gets the bitindex of every id in its set, and an org with an empty
                    // set gets an empty list. This relies on loadData having read bitindex, which
                    // it does only when the entity defines that field.
                    Map<Long, List<Integer>> orgIndexes = new HashMap<>(orgDataIds.size());
                    orgDataIds.forEach((orgId, ids) -> {
                        List<Integer> indexes = new ArrayList<>(ids.size());
                        ids.forEach(id -> indexes.add(dataMap.get(id).getInt("bitindex")));
                        orgIndexes.put(orgId, indexes);
                    });
                    saveOrUpdateRelBit(orgIndexes, entity);
                } else {
                    saveOldModelUseRel(dataMap, orgDataIds);
                }
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("基础资料分配失败.", e);
                throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("基础资料分配失败，请联系管理员。",
                        "AssignService_1", BOS_BD_BUSINESS)));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 旧模型：使用关系写入 {@code <表名>_U}，已有的数据与组织对跳过。
     */
    private void saveOldModelUseRel(Map<Long, DynamicObject> dataMap, Map<Long, Set<Long>> orgDataIds) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        DBRoute route = DBRoute.of(dt.getDBRouteKey());
        // The table name is the entity alias plus "_U" in upper case. The table is created on
        // first use with the key (FDataID, FUseOrgID), so each pair may be stored only once.
        String useRelTable = (dt.getAlias() + "_U").toUpperCase();
        if (!DB.exitsTable(route, useRelTable)) {
            DB.execute(route, "create table " + useRelTable + " (FDataID bigint not null, FCreateOrgID bigint null, "
                    + "FUseOrgID bigint not null, constraint PK_" + useRelTable + " primary key (FDataID, FUseOrgID))");
        }
        List<Object[]> params = new ArrayList<>(16);
        for (Map.Entry<Long, Set<Long>> entry : orgDataIds.entrySet()) {
            // Orgs with empty sets are skipped, so no query is built with an empty IN list.
            if (entry.getValue().isEmpty()) {
                continue;
            }
            SqlBuilder builder = new SqlBuilder();
            builder.append("select FDataID from " + useRelTable + " where FUseOrgID = ? and ", entry.getKey())
                    .appendIn("FDataID", entry.getValue().toArray());
            // Pairs that already exist are read first so that the insert below does not break the
            // primary key.
            Set<Long> existIds = DB.query(route, builder, rs -> {
                Set<Long> ids = new HashSet<>(16);
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
                return ids;
            });
            for (Long dataId : entry.getValue()) {
                if (!existIds.contains(dataId)) {
                    Long createOrgId = getLongPropertyFromDynamicObject(dataMap.get(dataId), "createorg");
                    params.add(new Object[]{dataId, createOrgId, entry.getKey()});
                }
            }
        }
        if (!params.isEmpty()) {
            // The inserts for all orgs go in one batch, inside the caller's transaction.
            DB.executeBatch(route, "insert into " + useRelTable + " (FDataID, FCreateOrgID, FUseOrgID) values (?, ?, ?)", params);
        }
    }
}
