/*
 * Maintains per-org RoaringBitmaps of the data indexes each org may use, for one controlled base
 * data entity. Subclasses must call init or setEntity first, because most methods read the entity
 * field. Bitmaps are read through BaseDataUseRelQueryEngine, changed in memory and written back
 * through BaseDataUseRelUpdateEngine. When asyncrecord is set, the same changes are also packed
 * into message batches and appended to the static SOLIDIFY_QUEUE, which every instance shares. New
 * data gets its bitmap index under a distributed lock, and the CU helpers expand an org to its
 * subordinate control-unit orgs in a view.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.pojo.BaseDataSolidifyMessage;
import kd.bos.bd.pojo.BaseDataSolidifyMessageDTO;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dlock.DLock;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.roaringbitmap.RoaringBitmap;

/**
 * 受控基础资料服务基类：组织使用关系位图、位图索引与固化消息。
 */
public abstract class AbstractBaseDataService extends AbstractBaseService {

    private static final Log LOGGER = LogFactory.getLog(AbstractBaseDataService.class);

    /**
     * 已发布、待异步固化的消息（消费方按顺序取走）。
     */
    static final Queue<BaseDataSolidifyMessageDTO> SOLIDIFY_QUEUE = new ConcurrentLinkedQueue<>();

    /**
     * 基础资料标识
     */
    protected String entity;
    /**
     * 主数据属性名
     */
    protected String masterIdPropName;
    /**
     * 主数据字段名
     */
    protected String masterIdFieldName;

    /**
     * Sets all three fields together. The master id names come from BaseDataServiceHelper for this
     * entity, so changing entity without this call would leave the old names in place.
     */
    protected void init(String entity) {
        this.entity = entity;
        this.masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        this.masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(entity);
    }

    /**
     * Another entry point to init, so all three fields are recomputed.
     */
    protected void setEntity(String entity) {
        init(entity);
    }

    /**
     * 是否异步记录（发布固化消息），由基础资料管控策略配置决定。
     */
    protected boolean asyncRecord() {
        // Reads the config on every call through the cached loader. A missing config means false,
        // so no messages are published.
        DynamicObject config = getCtrlStrategyConfig(entity);
        return null != config && config.getBoolean("asyncrecord");
    }

    /**
     * 该管控策略的数据是否写入位图关系：全局共享（5）对所有组织可见，不写位图。
     */
    protected boolean needWriteBitRel(String ctrlStrategy) {
        // Any other code, including null or an empty string, returns true; for example, "6" and
        // "7" both write bits.
        return !"5".equals(ctrlStrategy);
    }

    /**
     * 同一账套、同一基础资料的位图读写共用一把锁。
     */
    protected String getBaseDataUnifiedLockKey(String entity) {
        // The key includes the current account id, so the same entity in two accounts uses two
        // locks. For account "A" and entity "bd_x" the key is "BD_UNIFIED_BIT_A_bd_x".
        return String.format("BD_UNIFIED_BIT_%s_%s", RequestContext.get().getAccountId(), entity);
    }

    /**
     * 把索引并入各组织的位图（没有位图的组织新建）。
     */
    public void saveOrUpdateRelBit(Map<Long, List<Integer>> orgIndexes, String entityId) throws Exception {
        // Null or empty input returns before any database access.
        if (null == orgIndexes || orgIndexes.isEmpty()) {
            return;
        }
        Map<Long, BaseDataUseRelBit> useRelBitMap =
                BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIndexes.keySet(), entityId);
        for (Map.Entry<Long, List<Integer>> entry : orgIndexes.entrySet()) {
            BaseDataUseRelBit useRelBit = useRelBitMap.get(entry.getKey());
            if (null != useRelBit) {
                // Indexes are OR-ed into the existing bitmap, so repeated or already present
                // indexes change nothing. Null list elements are dropped by the conversion.
                useRelBit.getBit().add(covertIntegerList2IntArr(entry.getValue()));
            }
        }
        // All entries go to the update engine. Stored ones are rewritten even if unchanged, and an
        // org without a row that gained nothing stays without one.
        BaseDataUseRelUpdateEngine.update(useRelBitMap.values(), entityId);
    }

    /**
     * Takes each org's removed indexes out of its bitmap and adds its added indexes, stores the
     * bitmaps and, when the change is recorded, publishes one message per org.
     */
    protected void updateUseRelBits(Map<Long, RoaringBitmap> delBits, Map<Long, RoaringBitmap> addBits,
                                    boolean asyncRecord) throws Exception {
        // Orgs from both maps are loaded in one query, and each org gets exactly one message.
        Set<Long> orgIds = new HashSet<>(addBits.keySet());
        orgIds.addAll(delBits.keySet());
        Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity);
        BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(orgIds.size());
        for (Long orgId : orgIds) {
            RoaringBitmap bit = useRelBitMap.get(orgId).getBit();
            BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, orgId);
            if (delBits.containsKey(orgId)) {
                // Removal runs before addition, so an index in both maps ends up set: {1,2,3}
                // minus {2,3} plus {3,4} gives {1,3,4}. The message lists del before add, in the
                // same order.
                bit.andNot(delBits.get(orgId));
                message.add(createDelSolidifyMessage(delBits.get(orgId)));
            }
            if (addBits.containsKey(orgId)) {
                bit.or(addBits.get(orgId));
                message.add(createAddSolidifyMessage(addBits.get(orgId)));
            }
            messageDto.add(message);
        }
        // The bitmaps are stored before publishing, so a failed write publishes nothing.
        BaseDataUseRelUpdateEngine.update(useRelBitMap.values(), entity);
        if (asyncRecord) {
            publish(messageDto);
        }
    }

    /**
     * CU共享数据：创建组织的索引同时写入其下所有CU组织。
     */
    protected void handleShareTypeBaseData(Map<Long, List<Integer>> rel, Map<Long, List<Integer>> shareTypeBdMap,
                                           Long viewId) {
        // Adds to rel in place. Each creating org's indexes are appended to the lists of its
        // subordinate CU orgs, but never to the creating org itself, because the mapping excludes
        // it. Duplicate indexes in a list collapse once the list becomes a bitmap.
        if (shareTypeBdMap.isEmpty()) {
            return;
        }
        Map<Long, List<Long>> subCuOrgMapping = getAllSubCuOrgMapping(viewId, new ArrayList<>(shareTypeBdMap.keySet()));
        for (Map.Entry<Long, List<Integer>> entry : shareTypeBdMap.entrySet()) {
            for (Long subOrgId : subCuOrgMapping.getOrDefault(entry.getKey(), new ArrayList<>(0))) {
                rel.computeIfAbsent(subOrgId, k -> new ArrayList<>(10)).addAll(entry.getValue());
            }
        }
    }

    protected BaseDataSolidifyMessageDTO createAddMessageDto(OpDataContext context, boolean asyncRecord, Long viewId) {
        // Returns null when nothing is recorded, and publish treats null as nothing to send.
        if (!asyncRecord) {
            return null;
        }
        // Global share indexes are expanded here to all CU orgs of the view, so the messages cover
        // every org that receives them.
        Map<Long, RoaringBitmap> useOrgBitmap = context.buildUseOrgBitmap(viewId, true);
        BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(useOrgBitmap.size());
        for (Map.Entry<Long, RoaringBitmap> entry : useOrgBitmap.entrySet()) {
            BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, entry.getKey());
            message.add(createAddSolidifyMessage(entry.getValue()));
            messageDto.add(message);
        }
        return messageDto;
    }

    protected BaseDataSolidifyMessage.Item createAddSolidifyMessage(RoaringBitmap bit) {
        // toArray copies the bitmap's values in ascending order at this moment, so later changes
        // to the bitmap do not reach the message.
        return new BaseDataSolidifyMessage.Item(BaseDataSolidifyMessage.Item.ADD, bit.toArray());
    }

    protected BaseDataSolidifyMessage.Item createDelSolidifyMessage(RoaringBitmap bit) {
        return new BaseDataSolidifyMessage.Item(BaseDataSolidifyMessage.Item.DEL, bit.toArray());
    }

    /**
     * 发布固化消息，由异步消费方固化组织使用关系。
     */
    protected void publish(BaseDataSolidifyMessageDTO messageDto) {
        // A null or empty batch is dropped without logging.
        if (null == messageDto || messageDto.getMessages().isEmpty()) {
            return;
        }
        // An unbounded in-memory queue, so messages exist only in this process until they are
        // taken from it.
        SOLIDIFY_QUEUE.add(messageDto);
        LOGGER.info("publish base data solidify message: " + messageDto);
    }

    /**
     * 控制视图中组织下级（各层）的所有CU组织，不含自身。
     */
    protected Collection<Long> getAllCuSubordinateOrgIds(Long viewId, Long orgId) {
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(orgId);
        List<Long> subCuOrgIds = getAllSubCuOrgMapping(viewId, orgIds).get(orgId);
        // Returns an empty list rather than null when no mapping entry exists.
        return null == subCuOrgIds ? new ArrayList<>(0) : subCuOrgIds;
    }

    /**
     * 组织到其下级（各层）CU组织的映射，不含自身。
     */
    protected Map<Long, List<Long>> getAllSubCuOrgMapping(Long viewId, List<Long> orgIds) {
        // One query loads every CU org of the view. After that, each requested org costs one
        // subordinate-org lookup, so the work grows with the size of orgIds.
        Map<Long, List<Long>> result = new HashMap<>(orgIds.size());
        Set<Long> cuOrgIds = new LinkedHashSet<>(16);
        QFilter[] filters = {new QFilter("view.id", "=", viewId), new QFilter("isctrlunit", "=", true)};
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org.id", filters)) {
            cuOrgIds.add(row.getLong("org.id"));
        }
        for (Long orgId : orgIds) {
            List<Long> subOrgIds = new ArrayList<>(16);
            for (Long subOrgId : OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, singleton(orgId), false)) {
                // Keeps only subordinates that are CU orgs of this view, and drops the org itself.
                if (cuOrgIds.contains(subOrgId) && !orgId.equals(subOrgId)) {
                    subOrgIds.add(subOrgId);
                }
            }
            // Every requested org gets an entry, which may be an empty list. A repeated org id
            // simply overwrites its own result.
            result.put(orgId, subOrgIds);
        }
        return result;
    }

    private static List<Long> singleton(Long orgId) {
        List<Long> list = new ArrayList<>(1);
        list.add(orgId);
        return list;
    }

    /**
     * Null input gives an empty array, and null elements are dropped: [3, null, 5] becomes {3, 5}.
     */
    protected static int[] covertIntegerList2IntArr(Collection<Integer> values) {
        if (null == values) {
            return new int[0];
        }
        return values.stream().filter(v -> null != v).mapToInt(Integer::intValue).toArray();
    }

    /**
     * Unlike getLongPropertyFromDynamicObject, this does not parse strings. "12" and null both
     * give 0, and so does a reference whose primary key is not a Number.
     */
    protected Long getLongDataFromDynamicObject(Object value) {
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk instanceof Number ? ((Number) pk).longValue() : 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return 0L;
    }

    /**
     * 读取引用或数值属性的长整型值；引用取其主键，为空时返回 0。
     */
    public static Long getLongPropertyFromDynamicObject(DynamicObject data, String prop) {
        // A missing data object, property name or property on the type gives 0 instead of an
        // exception.
        if (null == data || null == prop || !data.getDataEntityType().getProperties().containsKey(prop)) {
            return 0L;
        }
        Object value = data.get(prop);
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk instanceof Number ? ((Number) pk).longValue() : 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Only a non-blank string is parsed, after trimming, so " 42 " gives 42. A non-numeric
        // string makes Long.valueOf throw NumberFormatException.
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return Long.valueOf(((String) value).trim());
        }
        return 0L;
    }

    /**
     * 树形基础资料：有上级属性、长编码和是否叶子。
     */
    static boolean isTreeTypeBaseData(String entity) {
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entity);
        if (null == dt) {
            return false;
        }
        boolean hasParent = false;
        for (IDataEntityProperty property : dt.getProperties()) {
            if (property instanceof ParentBasedataProp) {
                hasParent = true;
                break;
            }
        }
        // All three are required: a parent reference property alone is not enough without
        // longnumber and isleaf.
        return hasParent && dt.getProperties().containsKey("longnumber") && dt.getProperties().containsKey("isleaf");
    }

    /**
     * 主数据为其他实体的数据（主数据类型 2）。
     */
    static boolean isOtherMasterIdType(String entity) {
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entity);
        // A null or non-base-data type fails the instanceof check and gives false.
        return dt instanceof BasedataEntityType && 2 == ((BasedataEntityType) dt).getMasteridType();
    }

    static DynamicObject getCtrlStrategyConfig(String entity) {
        // Matches the config row by base data id, and asyncRecord guards against a null result.
        QFilter[] filters = {new QFilter("basedataid", "=", entity)};
        return BusinessDataServiceHelper.loadSingleFromCache("bd_bddefctrlstrtgy",
                "basedataid, ctrlview, ctrlstrategy, assignundetail, asyncrecord", filters);
    }

    /**
     * 基础资料服务所在应用：管控策略配置实体所属的应用。
     */
    static String getAppId() {
        return EntityMetadataCache.getDataEntityType("bd_bddefctrlstrtgy").getAppId();
    }

    /**
     * 为新增数据生成位图索引：未有索引的数据取下一个索引；数据源为自身的数据，sourcedata 为自身主键、
     * srcindex 为自身索引；个性化数据的 srcindex 为数据源的索引。索引分配与升级服务共用锁和索引缓存。
     */
    public void generateBaseDataBitIndexAndSourceId(DynamicObject[] dataEntities, String entityId) {
        // Null or empty input does nothing and takes no lock.
        if (null == dataEntities || dataEntities.length == 0) {
            return;
        }
        List<DynamicObject> newDataList = new ArrayList<>(dataEntities.length);
        for (DynamicObject data : dataEntities) {
            // Only rows whose bitindex is 0 get a new index. Rows that already have one keep it
            // and are not touched further here.
            if (data.getInt("bitindex") == 0) {
                newDataList.add(data);
            }
        }
        if (newDataList.isEmpty()) {
            return;
        }
        // The lock is taken only when some row needs an index. It serialises index allocation on
        // the key that getGenIndexLockKey returns for this entity id.
        DLock lock = DLock.create(getGenIndexLockKey(entityId));
        lock.lock();
        try {
            // The counter is incremented before each use, so if this returns 10 for three new
            // rows, they get 11, 12 and 13.
            int bitIndex = getMaxBitIndex(entityId, newDataList.size());
            for (DynamicObject data : newDataList) {
                bitIndex++;
                data.set("bitindex", bitIndex);
                // A row without a primary key gets a generated id first, so that sourcedata below
                // can point at the row itself.
                if (0L == getLongDataFromDynamicObject(data.getPkValue())) {
                    data.set("id", ORM.create().genLongId(entityId));
                }
                Long dataId = getLongDataFromDynamicObject(data.getPkValue());
                Long sourceId = getLongPropertyFromDynamicObject(data, "sourcedata");
                // When the row has no source, or is its own source, sourcedata becomes its own id
                // and srcindex becomes its own new index.
                if (0L == sourceId || dataId.equals(sourceId)) {
                    data.set("sourcedata", dataId);
                    data.set("srcindex", bitIndex);
                } else if (data.getInt("srcindex") == 0) {
                    DynamicObject source = BusinessDataServiceHelper.loadSingleFromCache(sourceId, entityId);
                    data.set("srcindex", null == source ? bitIndex : source.getInt("bitindex"));
                }
            }
            // The last index assigned (13 in the example above) is passed on while the lock is
            // still held.
            updateBaseDataBitIndexCache(entityId, String.valueOf(bitIndex));
        } finally {
            // Released in finally, so an exception while setting values does not leave the lock
            // held.
            lock.unlock();
        }
    }

    /**
     * 一次操作中需要记录的组织与位图索引。
     */
    class OpDataContext {
        /**
         * 只记录到当前（创建）组织的索引
         */
        Map<Long, List<Integer>> currentOrgIndexes = new HashMap<>(16);
        /**
         * CU共享（6）的索引：创建组织及其下级CU组织
         */
        Map<Long, List<Integer>> cuShareTypeMap = new HashMap<>(16);
        /**
         * 全局共享（5）的索引
         */
        Map<Long, List<Integer>> shareTypeMap = new HashMap<>(16);

        /**
         * 各组织的位图：当前组织的索引记到创建组织，CU共享的索引记到创建组织及其下级CU组织；
         * 全局共享的索引在 expandGlobal 时记到控制视图的所有CU组织，否则只记到创建组织。
         */
        Map<Long, RoaringBitmap> buildUseOrgBitmap(Long viewId, boolean expandGlobal) {
            // An org that appears in more than one map gets a single bitmap holding all its
            // indexes.
            Map<Long, RoaringBitmap> useOrgBitmap = new HashMap<>(16);
            currentOrgIndexes.forEach((orgId, indexes) ->
                    useOrgBitmap.computeIfAbsent(orgId, k -> new RoaringBitmap()).add(covertIntegerList2IntArr(indexes)));
            if (!cuShareTypeMap.isEmpty()) {
                // One mapping call covers all creating orgs. The same index array is then added to
                // the creating org and to each of its subordinate CU orgs.
                Map<Long, List<Long>> subCuOrgMapping = getAllSubCuOrgMapping(viewId, new ArrayList<>(cuShareTypeMap.keySet()));
                cuShareTypeMap.forEach((orgId, indexes) -> {
                    int[] indexArr = covertIntegerList2IntArr(indexes);
                    useOrgBitmap.computeIfAbsent(orgId, k -> new RoaringBitmap()).add(indexArr);
                    subCuOrgMapping.getOrDefault(orgId, new ArrayList<>(0))
                            .forEach(e -> useOrgBitmap.computeIfAbsent(e, k -> new RoaringBitmap()).add(indexArr));
                });
            }
            if (!shareTypeMap.isEmpty()) {
                List<Long> targetOrgIds = new ArrayList<>(16);
                // Without expandGlobal the target list stays empty, and global share indexes go
                // only to their creating org.
                if (expandGlobal) {
                    QFilter[] filters = {new QFilter("view.id", "=", viewId), new QFilter("isctrlunit", "=", true)};
                    QueryServiceHelper.query("bos_org_structure", "org.id", filters)
                            .forEach(row -> targetOrgIds.add(row.getLong("org.id")));
                }
                // With expandGlobal, shareTypeMap {100: [7]} and CU orgs 100 and 200 give 100 ->
                // {7} and 200 -> {7}. Adding 7 twice to org 100 changes nothing.
                shareTypeMap.forEach((orgId, indexes) -> {
                    int[] indexArr = covertIntegerList2IntArr(indexes);
                    useOrgBitmap.computeIfAbsent(orgId, k -> new RoaringBitmap()).add(indexArr);
                    targetOrgIds.forEach(e -> useOrgBitmap.computeIfAbsent(e, k -> new RoaringBitmap()).add(indexArr));
                });
            }
            return useOrgBitmap;
        }
    }
}
