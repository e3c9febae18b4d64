/*
 * Creates per-org copies of base-data rows so an org can hold its own version of shared data.
 * individualize finds each source's master id, drops sources whose master the org already has a
 * copy of, and builds the copies with copyOf. Then, under the entity's unified lock in one
 * transaction, it assigns bit indexes (new model only), saves the copies and swaps source indexes
 * for copy indexes in the org's bitmap.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.roaringbitmap.RoaringBitmap;

/**
 * 基础资料个性化：为使用组织生成数据的组织副本。
 * <p>
 * The copy has a new id, the source's master id, the org as create org, {@code sourcedata} = the
 * source id and {@code srcindex} = the source's bit index. On the new model it gets the next bit
 * index (same lock and index cache as every other allocation), and the org's bitmap loses the
 * source index and gains the copy's. Sources the org already has a copy of are skipped.
 */
public class IndividualizeService extends AbstractBaseDataService {

    private static final Log LOGGER = LogFactory.getLog(IndividualizeService.class);

    public IndividualizeService(String entity) {
        if (StringUtils.isEmpty(entity)) {
            throw new KDBizException("the parameters [entity] should not be empty.");
        }
        init(entity);
    }

    public void individualize(Long orgId, Set<Long> dataIds) {
        // Nothing is done without an org or ids. Without a master-id property the entity cannot be
        // individualized, and an exception is thrown.
        if (null == orgId || null == dataIds || dataIds.isEmpty()) {
            return;
        }
        if (StringUtils.isEmpty(masterIdPropName)) {
            throw new KDBizException(ResManager.loadKDString("该基础资料不支持个性化。", "IndividualizeService_0",
                    BOS_BD_BUSINESS));
        }
        DynamicObject[] sources = BusinessDataServiceHelper.load(entity, "", new QFilter[] {new QFilter("id", "in", dataIds)});
        if (sources.length == 0) {
            return;
        }
        // 已在该组织个性化过的主数据
        Set<Long> masterIds = new HashSet<>(sources.length);
        for (DynamicObject source : sources) {
            masterIds.add(masterIdOf(source));
        }
        // Rows the org created with one of these masters are its existing copies, and their
        // masters are pre-seeded into individualizedMasterIds.
        QFilter[] existFilters = {new QFilter("createorg", "=", orgId), new QFilter(masterIdPropName, "in", masterIds)};
        Set<Long> individualizedMasterIds = new HashSet<>(16);
        for (DynamicObject exist : BusinessDataServiceHelper.load(entity, masterIdPropName, existFilters)) {
            individualizedMasterIds.add(getLongPropertyFromDynamicObject(exist, masterIdPropName));
        }
        List<DynamicObject> copies = new ArrayList<>(sources.length);
        for (DynamicObject source : sources) {
            Long masterId = masterIdOf(source);
            // add both checks and records the master, so a master is copied once per call even
            // when several sources share it. Example: source 100 (master 0) and source 200 (master
            // 100) in one call give one copy of 100, and 200 is skipped.
            if (individualizedMasterIds.add(masterId)) {
                copies.add(copyOf(source, orgId, masterId));
            }
        }
        if (copies.isEmpty()) {
            return;
        }
        boolean isNewModel = BaseDataCommonService.isNewModel(entity);
        DLock lock = DLock.createReentrant(getBaseDataUnifiedLockKey(entity));
        lock.lock();
        try (TXHandle tx = TX.required("bd_individualize")) {
            try {
                RoaringBitmap delBit = new RoaringBitmap();
                RoaringBitmap addBit = new RoaringBitmap();
                // On the new model indexes are generated before saving, so each copy's bitindex is
                // already set when collected; srcindex was set by copyOf from the source.
                if (isNewModel) {
                    generateBaseDataBitIndexAndSourceId(copies.toArray(new DynamicObject[0]), entity);
                    for (DynamicObject copy : copies) {
                        delBit.add(copy.getInt("srcindex"));
                        addBit.add(copy.getInt("bitindex"));
                    }
                }
                // The copies are saved before the bitmap update, in the same transaction; on the
                // old model the save is the only write.
                SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
                if (isNewModel) {
                    // The org loses every source index and gains every copy index in one update,
                    // so it sees the copy in place of the source.
                    updateUseRelBits(java.util.Collections.singletonMap(orgId, delBit),
                            java.util.Collections.singletonMap(orgId, addBit), asyncRecord());
                }
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("个性化数据失败.", e);
                String msg = ResManager.loadKDString("个性化数据失败，请联系管理员。", "IndividualizeService_1",
                        BOS_BD_BUSINESS);
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * A stored master id of 0 means the row is itself a master, so its primary key is used.
     */
    private Long masterIdOf(DynamicObject source) {
        Long masterId = getLongPropertyFromDynamicObject(source, masterIdPropName);
        return 0L == masterId ? (Long) source.getPkValue() : masterId;
    }

    /**
     * Copies every property value except id and collection values, so entry rows are not copied;
     * property names are lower-cased before the skip check.
     */
    private DynamicObject copyOf(DynamicObject source, Long orgId, Long masterId) {
        DynamicObject copy = ORM.create().newDynamicObject(entity);
        Map<String, Object> skipped = new HashMap<>(4);
        skipped.put("id", null);
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = source.get(name);
            if (skipped.containsKey(name.toLowerCase()) || value instanceof DynamicObjectCollection) {
                continue;
            }
            copy.set(name, value);
        }
        // The new id, master, create org and, when the type has one, the org field make the copy
        // the org's own row. sourcedata and srcindex keep the link to the source, and bitindex 0
        // leaves the index to be assigned before saving on the new model.
        copy.set("id", ORM.create().genLongId(entity));
        copy.set(masterIdPropName, masterId);
        copy.set("createorg", orgId);
        if (copy.getDataEntityType().getProperties().containsKey("org")) {
            copy.set("org", orgId);
        }
        copy.set("sourcedata", source.getPkValue());
        copy.set("srcindex", source.getInt("bitindex"));
        copy.set("bitindex", 0);
        return copy;
    }
}
