/*
 * Moves the management of new-model base data from one creating org to another. Only the given
 * rows still created by the old org are loaded. Their createorg, and org where the entity has it,
 * are set to the new org, and for each affected org the bit indexes to remove and to add are
 * computed. The rows and the bitmap changes are saved together under the entity's unified lock in
 * a transaction, and any failure rolls back and is rethrown.
 */
package kd.bos.bd.service;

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
 * 新模型变更管理组织（数据管理权转移）。
 * <p>
 * The data of the old creating org moves to the new org: its create org (and management org) is
 * changed, and its indexes leave the old org's bitmap and join the new org's. For CU-share data
 * ("6") the CU orgs under the old org lose the indexes and those under the new org gain them.
 * Data created by another org is left alone.
 */
public class BaseDataDrmService extends AbstractBaseDataService {

    private static final Log LOGGER = LogFactory.getLog(BaseDataDrmService.class);

    /**
     * createOrgId is the old creating org, used to filter rows; newOrg is the object set onto each
     * row.
     */
    private final Long createOrgId;
    private final DynamicObject newOrg;

    public BaseDataDrmService(String entity, Long createOrgId, DynamicObject newOrg) {
        if (StringUtils.isEmpty(entity)) {
            throw new KDBizException("the parameters [entity] should not be empty.");
        }
        init(entity);
        this.createOrgId = createOrgId;
        this.newOrg = newOrg;
    }

    /**
     * The org checks run before the empty-list check, so bad org arguments throw even when there
     * is nothing to move.
     */
    public void transferDataManagementRight(List<Long> dataIds) {
        if (null == newOrg || null == createOrgId) {
            throw new KDBizException(ResManager.loadKDString("新的管理组织或原创建组织为空。", "BaseDataDrmService_0",
                    BOS_BD_BUSINESS));
        }
        Long newOrgId = getLongDataFromDynamicObject(newOrg);
        if (createOrgId.equals(newOrgId)) {
            throw new KDBizException(ResManager.loadKDString("新的管理组织与原创建组织相同。", "BaseDataDrmService_1",
                    BOS_BD_BUSINESS));
        }
        if (null == dataIds || dataIds.isEmpty()) {
            return;
        }
        // The createorg filter skips rows created by any other org without an error.
        QFilter[] filters = {new QFilter("id", "in", dataIds), new QFilter("createorg", "=", createOrgId)};
        DynamicObject[] dataArr = BusinessDataServiceHelper.load(entity, "id, createorg, org, ctrlstrategy, bitindex", filters);
        if (dataArr.length == 0) {
            return;
        }
        RoaringBitmap ownBit = new RoaringBitmap();
        RoaringBitmap shareBit = new RoaringBitmap();
        // Only the first row's type is checked, since every row comes from the same entity.
        boolean hasOrgProp = dataArr[0].getDataEntityType().getProperties().containsKey("org");
        for (DynamicObject data : dataArr) {
            String ctrlStrategy = data.getString("ctrlstrategy");
            // needWriteBitRel decides which indexes the creating org's own bitmap holds, and
            // strategy "6" separately collects the indexes shared to CU orgs.
            if (needWriteBitRel(ctrlStrategy)) {
                ownBit.add(data.getInt("bitindex"));
            }
            if ("6".equals(ctrlStrategy)) {
                shareBit.add(data.getInt("bitindex"));
            }
            data.set("createorg", newOrg);
            if (hasOrgProp) {
                data.set("org", newOrg);
            }
        }
        // The CU subordinates of both orgs in the entity's control view, plus the two orgs
        // themselves, are every org whose bitmap can change.
        Long viewId = (Long) BaseDataServiceHelper.getCtrlview(entity).getPkValue();
        Set<Long> oldShareOrgIds = new HashSet<>(getAllCuSubordinateOrgIds(viewId, createOrgId));
        Set<Long> newShareOrgIds = new HashSet<>(getAllCuSubordinateOrgIds(viewId, newOrgId));
        Set<Long> orgIds = new HashSet<>(oldShareOrgIds);
        orgIds.addAll(newShareOrgIds);
        orgIds.add(createOrgId);
        orgIds.add(newOrgId);
        boolean asyncRecord = asyncRecord();

        DLock lock = DLock.createReentrant(getBaseDataUnifiedLockKey(entity));
        lock.lock();
        // TX.required joins a running transaction or starts one, so the row save and the bitmap
        // update commit or roll back together.
        try (TXHandle tx = TX.required("bd_transfer_drm")) {
            try {
                SaveServiceHelper.save(dataArr);
                Map<Long, RoaringBitmap> delBits = new HashMap<>(orgIds.size());
                Map<Long, RoaringBitmap> addBits = new HashMap<>(orgIds.size());
                // Example: old org 100 with CU sub 101, new org 200 with CU sub 201, ownBit {5}
                // and shareBit {7}. Then 100 removes {5}, 101 removes {7}, 200 adds {5}, and 201
                // adds {7}. The old org only loses ownBit even if it is also in its own CU set,
                // and an org under both orgs both loses and gains shareBit.
                for (Long orgId : orgIds) {
                    RoaringBitmap del = new RoaringBitmap();
                    RoaringBitmap add = new RoaringBitmap();
                    if (createOrgId.equals(orgId)) {
                        del.or(ownBit);
                    } else if (oldShareOrgIds.contains(orgId)) {
                        del.or(shareBit);
                    }
                    if (newOrgId.equals(orgId)) {
                        add.or(ownBit);
                    } else if (newShareOrgIds.contains(orgId)) {
                        add.or(shareBit);
                    }
                    delBits.put(orgId, del);
                    addBits.put(orgId, add);
                }
                // One call covers all orgs, including those whose bitmaps are empty.
                updateUseRelBits(delBits, addBits, asyncRecord);
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("变更管理组织失败.", e);
                String msg = ResManager.loadKDString("变更管理组织失败，请联系管理员。", "BaseDataDrmService_2",
                        BOS_BD_BUSINESS);
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        } finally {
            lock.unlock();
        }
    }
}
