/*
 * Changes the control strategy of data rows and keeps the org bitmaps in line with the change.
 * changeStrategyOnNewModel loads the rows, skips those already on the new strategy, and sorts the
 * bit indexes of the rest into add and delete maps keyed by create org. expandToSubCuOrgs turns
 * those create orgs into their sub CU orgs in the control view. The save and the bitmap update
 * then run under the entity's unified lock in one transaction, and a failure in either marks it
 * for rollback.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.roaringbitmap.RoaringBitmap;

/**
 * 新模型变更管控策略：更新数据的管控策略并重算组织位图。
 * <p>
 * Data that becomes CU-share ("6") is added to the bitmaps of every CU org under its creating org;
 * data that stops being CU-share is removed from them again. The creating org keeps the index.
 */
public class BaseDataStrategyService extends AbstractBaseDataService {

    private static final Log LOGGER = LogFactory.getLog(BaseDataStrategyService.class);

    /**
     * Accepted strategy codes. Any other value is rejected before the data ids are checked, so a
     * bad code throws even for an empty id list.
     */
    private static final Set<String> STRATEGIES = new HashSet<>(Arrays.asList("1", "2", "3", "4", "5", "6", "7"));

    public BaseDataStrategyService(String entity) {
        if (StringUtils.isEmpty(entity)) {
            throw new KDBizException("the parameters [entity] should not be empty.");
        }
        init(entity);
    }

    public void changeStrategyOnNewModel(String newStrategy, List<Long> dataIds) {
        if (!STRATEGIES.contains(newStrategy)) {
            throw new KDBizException(ResManager.loadKDString("管控策略不正确：%s", "BaseDataStrategyService_0",
                    BOS_BD_BUSINESS).replace("%s", String.valueOf(newStrategy)));
        }
        if (null == dataIds || dataIds.isEmpty()) {
            return;
        }
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(entity, "id, ctrlstrategy, createorg, bitindex",
                new QFilter[] {new QFilter("id", "in", dataIds)});
        List<DynamicObject> changed = new ArrayList<>(dataArr.length);
        // 组织 -> 需增加/删除的索引（下级CU组织）
        Map<Long, List<Integer>> addShareMap = new HashMap<>(16);
        Map<Long, List<Integer>> delShareMap = new HashMap<>(16);
        // 全局共享（5）的数据没有位图，改为其他策略时写入创建组织
        Map<Long, List<Integer>> addOwnMap = new HashMap<>(16);
        for (DynamicObject data : dataArr) {
            // A row already on the new strategy is skipped; it is neither saved nor counted.
            String oldStrategy = data.getString("ctrlstrategy");
            if (newStrategy.equals(oldStrategy)) {
                continue;
            }
            Long createOrgId = getLongPropertyFromDynamicObject(data, "createorg");
            int bitIndex = data.getInt("bitindex");
            // Moving to "6" adds the index to the sub CUs of the create org, and moving away from
            // "6" deletes it there. A move from "5" also gives the index to the create org itself,
            // so "5" to "6" lands in both addShareMap and addOwnMap.
            if ("6".equals(newStrategy)) {
                addShareMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
            } else if ("6".equals(oldStrategy)) {
                delShareMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
            }
            if ("5".equals(oldStrategy)) {
                addOwnMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
            }
            data.set("ctrlstrategy", newStrategy);
            changed.add(data);
        }
        // When every row already had the new strategy, nothing is saved and the control view is
        // not read.
        if (changed.isEmpty()) {
            return;
        }
        Long viewId = (Long) BaseDataServiceHelper.getCtrlview(entity).getPkValue();
        // Both maps are expanded against the same control view, and addOwnMap is merged in
        // afterwards, so an org present in both gets one bitmap holding both sets of indexes.
        Map<Long, RoaringBitmap> addBits = expandToSubCuOrgs(addShareMap, viewId);
        Map<Long, RoaringBitmap> delBits = expandToSubCuOrgs(delShareMap, viewId);
        addOwnMap.forEach((orgId, indexes) ->
                addBits.computeIfAbsent(orgId, k -> new RoaringBitmap()).add(covertIntegerList2IntArr(indexes)));
        boolean asyncRecord = asyncRecord();

        // The lock is taken before the transaction opens. try-with-resources closes the
        // transaction before the finally block runs, so the lock is released only after commit or
        // rollback.
        DLock lock = DLock.createReentrant(getBaseDataUnifiedLockKey(entity));
        lock.lock();
        try (TXHandle tx = TX.required("bd_change_strategy")) {
            try {
                SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
                // The save comes first, then the bitmap changes. Any exception marks the rollback,
                // is logged, and is rethrown as a business exception with a localized message.
                updateUseRelBits(delBits, addBits, asyncRecord);
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("变更管控策略失败.", e);
                String msg = ResManager.loadKDString("变更管控策略失败，请联系管理员。", "BaseDataStrategyService_1",
                        BOS_BD_BUSINESS);
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Each create org's indexes go into the bitmap of every sub CU org the mapping lists for it.
     * Orgs missing from the mapping contribute nothing, and indexes from several create orgs for
     * one CU merge into one bitmap.
     */
    private Map<Long, RoaringBitmap> expandToSubCuOrgs(Map<Long, List<Integer>> orgIndexes, Long viewId) {
        Map<Long, RoaringBitmap> result = new HashMap<>(16);
        if (orgIndexes.isEmpty()) {
            return result;
        }
        Map<Long, List<Long>> subCuOrgMapping = getAllSubCuOrgMapping(viewId, new ArrayList<>(orgIndexes.keySet()));
        orgIndexes.forEach((orgId, indexes) -> {
            int[] indexArr = covertIntegerList2IntArr(indexes);
            subCuOrgMapping.getOrDefault(orgId, new ArrayList<>(0))
                    .forEach(e -> result.computeIfAbsent(e, k -> new RoaringBitmap()).add(indexArr));
        });
        return result;
    }
}
