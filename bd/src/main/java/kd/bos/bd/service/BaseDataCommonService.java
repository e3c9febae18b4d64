/*
 * Maintains control settings and per-organization use-relation bitmaps for base-data entities, and
 * exposes filters and queries over organization use ranges. Static helpers decide whether an
 * entity runs on the new model by reading its row in bd_bddefctrlstrtgy and, when that row has not
 * been checked yet, the tenant's stored initial version. On add or submit, handleNewCtrlData
 * collects each record's bit index under its creating org. It then writes the bits and optionally
 * publishes a message in a new transaction, holding a distributed lock keyed by the entity;
 * afterSetCtrlUintHandle takes the same lock to strip bits from orgs that are not control units.
 * Hierarchy helpers relate parent and child orgs through long-number prefixes, and most range
 * queries delegate to a new BaseDataOrgUseRangService built for each call.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.pojo.BaseDataSolidifyMessageDTO;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.service.internal.BaseDataSupplementService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.roaringbitmap.RoaringBitmap;

/**
 * 基础资料通用服务.
 */
public class BaseDataCommonService extends AbstractBaseDataService {

    /**
     * 日志信息.
     */
    private static final Log LOGGER = LogFactory.getLog(BaseDataCommonService.class);

    /**
     * 判断基础数据水平是否为新模型.
     *
     * @param entity 基础数据实体.
     * @return 为新模型返回true.
     */
    public static boolean isNewModel(String entity) {
        // The form config turns the given form id into its entity type id; when there is no config
        // the entity is treated as the old model and the strategy table is never read.
        FormConfig config = FormMetadataCache.getFormConfig(entity);
        if (null == config) {
            return false;
        } else {
            entity = config.getEntityTypeId();
        }

        // Strategy rows are looked up by the resolved entity type id, so two forms that share one
        // entity type share one strategy row.
        QFilter[] filters = {new QFilter("basedataid", "=", entity)};
        String selectFields = "upgradestatus, checkstatus";
        DynamicObject strategyConfig =
                BusinessDataServiceHelper.loadSingleFromCache(
                        "bd_bddefctrlstrtgy", selectFields, filters);

        // Without a strategy row only the source org id column is supplemented and the old model
        // is assumed; with a row, the decided model is passed to modelSupplement so the supplement
        // matches the model.
        if (null == strategyConfig) {
            new BaseDataSupplementService().addSrcOrgIdColumn(entity);
            return false;
        }

        boolean isNewModel = judgmentModel(entity, strategyConfig);
        new BaseDataSupplementService().modelSupplement(isNewModel, entity);
        return isNewModel;
    }

    /**
     * 判断是否采用新模型.
     *
     * @param entity          基础资料标识
     * @param strategyConfig  基础资料管控策略配置
     * @return true为新模型, false为旧模型
     */
    private static boolean judgmentModel(final String entity, final DynamicObject strategyConfig) {
        try {
            // 升级状态为2时直接确定为新模型
            String status = strategyConfig.getString("upgradestatus");
            if ("2".equals(status)) {
                return true;
            }
            // 已检查过模型状态的按旧模型处理
            if (strategyConfig.getBoolean("checkstatus")) {
                return false;
            }

            // Reached only when upgradestatus is not "2" and checkstatus is false; from here the
            // tenant's initial version decides between only updating the check status and running
            // the index generation and bit fill.
            BaseDataAutoUpgradeService autoUpgrade = new BaseDataAutoUpgradeService();
            // 老租户只更新检查状态, 新租户执行模型升级
            if (! isNewTenantByFeatureOfCosmic("6.0")) {
                autoUpgrade.updateCheckStatus(entity);
                LOGGER.info("当前租户为历史老客户，更新模型检查状态.");
                return false;
            }
            LOGGER.info("当前租户为新上线客户，首次加载资料，执行模型升级.");
            return autoUpgrade.generateIndexAndFillBit(entity);
        } catch (KDBizException e) {
            // Business exceptions pass through unchanged, while any other exception is logged and
            // rethrown, so no model is guessed when the upgrade state is unknown.
            throw e;
        } catch (Exception e) {
            LOGGER.error("获取升级状态异常直接抛出，防止不确定是否已经进行升级而进行乱选模式导致最终数据问题", e);
            throw e;
        }
    }

    /**
     * 获取请求容器AppID.
     *
     * @return 应用ID.
     */
    public static String getRequestContainerAppId() {
        return getAppId();
    }

    /**
     * 根据feature获取新租户标识.
     *
     * @param versionNumber 需判断版本号字符串的值, 例如: 6.0
     * @return 判断结果.
     */
    public static boolean isNewTenantByFeatureOfCosmic(final String versionNumber) {
        // A blank versionNumber gives false before any database access, and an exact string match
        // with the stored value gives true before either string is parsed.
        if (StringUtils.isBlank(versionNumber)) {
            return false;
        }

        // 指定参数id: 11536202212195552  参数key: cosmic_initial_version_6

        String selectSql = "SELECT fparam_value FROM T_BAS_DEFAULT_PARAMS " +
                "WHERE fid = 11536202212195552 AND fparam_key = 'cosmic_initial_version_6';";
        // The lambda returns an empty string when no row matches, so a missing parameter is
        // handled by the blank check below and yields false.
        String value = DB.query(DBRoute.base, selectSql, rs -> rs.next() ? rs.getString("fparam_value") : "");
        if (StringUtils.isBlank(value)) {
            return false;
        }
        if (versionNumber.equals(value)) {
            return true;
        }

        // A requested version with no digits cannot be compared and yields false, while a stored
        // value with no digits yields true.
        List<Integer> versionArray = getVersionArray(versionNumber);
        if (versionArray.isEmpty()) {
            return false;
        }

        List<Integer> cosmicInitVerArr = getVersionArray(value);
        if (cosmicInitVerArr.isEmpty()) {
            return true;
        }

        // The stored version is compared with versionNumber part by part, and true means the
        // stored initial version is equal to or above versionNumber. "6.0" against "5.12" compares
        // [6,0] with [5,12] and returns false at the first part, while against "6.1" it returns
        // true at the second part. Once all stored parts match, extra requested parts do not
        // matter: "6.0.1" against "6.0" is true, and "6.0" against "6.0.1" runs out of requested
        // parts and falls through to true.
        int size = cosmicInitVerArr.size() - 1;
        for (int i = 0; i < versionArray.size(); i++) {
            if (i > size) {
                return true;
            }
            Integer ver = versionArray.get(i);
            Integer cosmicVer = cosmicInitVerArr.get(i);
            // A requested part lower than the stored part means the stored initial version is
            // newer, so the tenant counts as new; a higher part means it is older.
            if (ver < cosmicVer) {
                return true;
            }
            if (ver > cosmicVer) {
                return false;
            }

            if (i == size) {
                return true;
            }
        }
        return true;
    }

    /**
     * 根据版本号获取版本号数字集合.
     */
    private static List<Integer> getVersionArray(String versionNumber) {
        // Each maximal run of digits becomes one number and every other character only ends a run,
        // so "v6.0-rc2" gives [6, 0, 2], "6..0" gives [6, 0] and a string with no digits gives an
        // empty list; a run too long for an int makes parseInt throw NumberFormatException.
        List<Integer> result = new ArrayList<>(3);
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < versionNumber.length(); i++) {
            char c = versionNumber.charAt(i);
            if (Character.isDigit(c)) {
                builder.append(c);
                continue;
            }

            if (builder.length() > 0) {
                result.add(Integer.parseInt(builder.toString()));
                builder = new StringBuilder();
            }
        }

        // The loop adds a run only when a non-digit follows it, so the final run is added here.
        if (builder.length() > 0) {
            result.add(Integer.parseInt(builder.toString()));
        }

        return result;
    }

    /**
     * 基础资源是否同步数据.
     *
     * @param entity 基础资料标识.
     * @return 同步数据则为true.
     */
    public static boolean isSyncData(String entity) {
        // Any failure, including a missing strategy row that leaves strategyConfig null and makes
        // getBoolean throw, is caught and reported as not syncing.
        try {
            QFilter[] filters = {new QFilter("basedataid", "=", entity)};
            DynamicObject strategyConfig = BusinessDataServiceHelper.loadSingleFromCache(
                    "bd_bddefctrlstrtgy", "issyncdata", filters);
            return strategyConfig.getBoolean("issyncdata");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 是否为树形基础数据
     *
     * @param entity 实体标识
     * @return 是否为树形基础数据
     */
    public static boolean isTreeType(final String entity) {
        return isTreeTypeBaseData(entity);
    }

    /**
     * 是否为其他主档类型
     *
     * @param entity 实体标识
     * @return 是其他主档类型则为true
     */
    public static boolean isOtherMasterIdType(final String entity) {
        return AbstractBaseDataService.isOtherMasterIdType(entity);
    }

    /**
     * 新增数据后写入组织使用关系位图
     *
     * @param dataArr 新增的数据
     */
    public void handleNewCtrlData(DynamicObject[] dataArr) throws Exception {
        // Null or empty input returns before any lock or transaction; the batch is taken to share
        // the first element's entity type, whose name becomes this service's entity and later the
        // lock key.
        if (null == dataArr || dataArr.length == 0) {
            return;
        }

        String entityId = dataArr[0].getDataEntityType().getName();
        setEntity(entityId);

        // asyncRecord is read once so every record in the batch is collected, and the message
        // published, under the same setting.
        boolean asyncRecord = asyncRecord();

        OpDataContext context = new OpDataContext();

        // rel maps each creating org to the bit indexes to set in that org's bitmap;
        // shareTypeBdMap holds indexes of approved strategy "6" records and is handed with rel to
        // handleShareTypeBaseData before the write.
        Map<Long, List<Integer>> shareTypeBdMap = new HashMap<>(16);
        Map<Long, List<Integer>> rel = new HashMap<>(dataArr.length);
        for (DynamicObject data : dataArr) {
            eachCollectRel(asyncRecord, context, shareTypeBdMap, rel, data);
        }

        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        Long viewId = (Long) ctrlView.getPkValue();
        // 处理CU共享类型数据的位图关系
        handleShareTypeBaseData(rel, shareTypeBdMap, viewId);
        // The message is built before locking, so the lock covers only the bitmap write and the
        // publish.
        BaseDataSolidifyMessageDTO messageDto = createAddMessageDto(context, asyncRecord, viewId);

        // 加锁
        String lockKey = getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        // The write runs in its own transaction apart from the caller's; a failing write or
        // publish marks it for rollback and is rethrown as a KDBizException with a localized
        // message, so no message is published for a failed write.
        try(TXHandle tx = TX.requiresNew()) {
            try {
                saveOrUpdateRelBit(rel, entity);
                if(asyncRecord) {
                    publish(messageDto);
                }
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("数据新曾失败.", e);
                String msg = ResManager.loadKDString("组织数据关系新增失败，请联系管理员。",
                        "BaseDataCommonService_3", BOS_BD_BUSINESS);
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Public override that only forwards to the inherited write, so callers outside the class
     * hierarchy can reach it.
     */
    @Override
    public void saveOrUpdateRelBit(Map<Long, List<Integer>> mainRel, String entityId) throws Exception {
        super.saveOrUpdateRelBit(mainRel, entityId);
    }

    /**
     * 单个基础资源数据新增事件, 汇总需处理的数据.
     */
    private void eachCollectRel(boolean asyncRecord, OpDataContext context, Map<Long, List<Integer>> shareTypeBdMap,
                                Map<Long, List<Integer>> rel, DynamicObject data) {
        // Sorts one record into the shared maps by its strategy code. Strategy "5" never enters
        // rel, and other strategies enter only when needWriteBitRel accepts them. For example,
        // with asyncRecord true, a strategy "1" record of org 100 with bitindex 7 adds 7 to
        // currentOrgIndexes[100], and also to rel[100] if needWriteBitRel accepts "1".
        Long createOrgId = getLongPropertyFromDynamicObject(data, "createorg");
        int bitIndex = data.getInt("bitindex");
        String ctrlStrategy = data.getString("ctrlstrategy");
        boolean needWriteBitRel = needWriteBitRel(ctrlStrategy);
        boolean isGlobalData = "5".equals(ctrlStrategy);
        // 是否需要处理数据关系位图信息
        if(!isGlobalData && needWriteBitRel){
            rel.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
        }

        if (asyncRecord) {
            boolean isAssign = "1".equals(ctrlStrategy) || "3".equals(ctrlStrategy);
            boolean isFree = "2".equals(ctrlStrategy) || "4".equals(ctrlStrategy);
            // 分配型、自由型及策略为7的数据记录到当前组织
            if (isAssign || isFree || "7".equals(ctrlStrategy)) {
                context.currentOrgIndexes.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
            }
        }

        // 读取单据状态, 状态字段不入库时视为空
        BillEntityType billEntityType = (BillEntityType) data.getDataEntityType();
        String billStatusKey = billEntityType.getBillStatus();
        String status = "";
        if (StringUtils.isNotBlank(billStatusKey) && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
            status = data.getString(billStatusKey);
        }

        // 判断CU共享数据
        boolean isCuShareData = "6".equals(ctrlStrategy);
        // 不存在单据状态 || 存在单据状态且此时为审核则走更新位图逻辑
        if (StringUtils.isBlank(billStatusKey) || BillStatus.C.name().equals(status)) {
            // Only records of entities without a status field, or records in status C, get here.
            // Strategy "6" indexes go to shareTypeBdMap when bits are written and to
            // cuShareTypeMap when async recording is on.
            if (isCuShareData) {
                if (needWriteBitRel) {
                    shareTypeBdMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
                }
                if (asyncRecord) {
                    context.cuShareTypeMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
                }
            }
            if (isGlobalData && asyncRecord) {
                context.shareTypeMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
            }
        } else if (asyncRecord && (isGlobalData || isCuShareData)) {
            // 未审核时只记录当前组织
            context.currentOrgIndexes.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
        }
    }

    /**
     * 基础资料提交时写入组织使用关系位图
     *
     * @param dataArr 提交的数据
     */
    public void handleSubmitNewCtrlData(DynamicObject[] dataArr) throws Exception {
        // 与新增处理一致
        handleNewCtrlData(dataArr);
    }

    /**
     * 基础资料删除处理.
     *
     * @param dataArr    被删除的基础资料数据
     * @param entity     实体标识
     * @param createOrgId 创建组织ID
     */
    public void deleteData(DynamicObject[] dataArr, String entity, Long createOrgId) {
        // A new BaseDataDeleteService bound to the given entity is built for each call, and the
        // data and org are handed over unchanged.
        BaseDataDeleteService deleteService = new BaseDataDeleteService(entity);
        deleteService.deleteData(dataArr, createOrgId);
    }

    /**
     * 根据数据偏移量删除数据关系
     *
     * @param entityId 基础资料标识
     * @param mainRel  数据创建组织对应的数据偏移量集合
     */
    public void deleteBitFromOrgUseRel(String entityId, Map<Long, List<Integer>> mainRel) throws Exception {
        // Deletion by bit offsets goes through a fresh BaseDataDeleteService for the entity;
        // mainRel maps each creating org to the offsets to remove.
        BaseDataDeleteService deleteService = new BaseDataDeleteService(entityId);
        deleteService.deleteBitFromOrgUseRel(mainRel);
    }

    /**
     * 新模型变更管控策略.
     *
     * @param entity 基础资料标识.
     * @param newStrategy 新策略.
     * @param dataIds 基础资料数据主键.
     */
    public void changeStrategyOnNewModel(final String entity, String newStrategy
            , final List<Long> dataIds) {
        // Strategy changes are handed to a new BaseDataStrategyService bound to the entity, with
        // the new strategy and data ids passed as given.
        BaseDataStrategyService strategyService = new BaseDataStrategyService(entity);
        strategyService.changeStrategyOnNewModel(newStrategy, dataIds);
    }

    /**
     * 新模型变更管理组织.
     *
     * @param entity 基础资料标识.
     * @param newOrg 新的管理组织.
     * @param dataIds 基础资料数据主键.
     * @param createOrgId 创建组织
     */
    public void changeOrgPermOnNewModel(final String entity, DynamicObject newOrg,
                                        final List<Long> dataIds, final Long createOrgId) {
        // Management-right transfer is handed to a BaseDataDrmService built from the entity, the
        // creating org and the new org.
        BaseDataDrmService dataDrmService = new BaseDataDrmService(entity, createOrgId, newOrg);
        dataDrmService.transferDataManagementRight(dataIds);
    }

    /**
     * 设置CU组织后, 从非CU组织的位图中清理非CU共享策略的数据。
     */
    public void afterSetCtrlUintHandle(String entity, List<String> orgIds) {
        // Returns quietly on an empty org list or a missing control view; nothing is locked or
        // queried for the orgs before these checks.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (CollectionUtils.isEmpty(orgIds) || null == ctrlView) {
            return;
        }
        List<Long> selectOrgIds = new ArrayList<>(orgIds.size());
        // Each id string must parse as a long, or Long.valueOf throws NumberFormatException before
        // any org query runs.
        orgIds.forEach(orgId -> selectOrgIds.add(Long.valueOf(orgId)));
        QFilter[] filters =  {
                new QFilter("view.id", "=", ctrlView.getPkValue()),
                new QFilter("isctrlunit", "=", Boolean.FALSE),
                new QFilter("org.id", "in", selectOrgIds)};
        // 非CU组织集合
        List<Long> unCuOrgIds = new ArrayList<>(orgIds.size());
        // Of the given orgs, only those in this control view that are not control units are kept;
        // if none remain the method returns without locking.
        ORM orm = ORM.create();
        try(DataSet ds = orm.queryDataSet(BaseDataCommonService.class.getName(), "bos_org_structure",
                "org.id", filters)) {
            for (Row row : ds) {
                unCuOrgIds.add(row.getLong("org.id"));
            }
        }
        if (CollectionUtils.isEmpty(unCuOrgIds)) {
            return;
        }

        // 加锁
        String lockKey = getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        // The lock is held across reading the bitmaps, subtracting and writing back, so the update
        // is computed from a state that no other locked writer on the entity changes meanwhile.
        try {
            Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(unCuOrgIds
                    , entity);
            // 获取非CU组织下的所有数据位图信息
            Set<Integer> indexes = new HashSet<>(16);
            // Gathers every bit index set in any of these orgs' bitmaps; the set drops indexes
            // shared by several orgs.
            for (BaseDataUseRelBit useRelBit : useRelBitMap.values()) {
                RoaringBitmap bit = useRelBit.getBit();
                indexes.addAll(Arrays.stream(bit.toArray()).boxed().collect(Collectors.toSet()));
            }
            if (CollectionUtils.isEmpty(indexes)) {
                return;
            }
            // CU共享策略的数据不需要清理
            QFilter[] baseDataFilters  = {new QFilter("bitindex", "in", indexes)
                    , new QFilter("ctrlstrategy", "=", "6")};
            // Indexes belonging to strategy "6" records are removed, so only other-strategy
            // indexes are cleared. For example, bitmaps holding {1, 2, 3} where index 2 is
            // strategy "6" leave {1, 3} to clear.
            try(DataSet ds = orm.queryDataSet(BaseDataCommonService.class.getName(), entity, "bitindex",
                    baseDataFilters)) {
                for (Row row : ds) {
                    indexes.remove(row.getInteger("bitindex"));
                }
            }
            if (CollectionUtils.isEmpty(indexes)) {
                return;
            }

            // 从非CU组织位图中删除其余数据
            RoaringBitmap deleteBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(indexes));
            deleteBit.runOptimize();
            for (BaseDataUseRelBit useRelBit : useRelBitMap.values()) {
                RoaringBitmap bit = useRelBit.getBit();
                bit.andNot(deleteBit);
            }
            // 更新使用范围
            BaseDataUseRelUpdateEngine.update(useRelBitMap.values(), entity);
        } catch (Exception e) {
            // 异常仅记录日志
            LOGGER.error("设置非CU组织为CU组织同步变更位图信息异常", e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 基础资料代理过滤查询组织范围FILTER
     *
     * @param entity   基础资料标识
     * @param orgId    组织ID
     * @param property 基础资料属性字段
     * @return QFilter filter
     */
    public QFilter getBaseDataProFilter(String entity, Long orgId, String property) {
        // Each filter helper builds a fresh BaseDataOrgUseRangService for the entity and passes
        // its arguments through unchanged.
        return new BaseDataOrgUseRangService(entity).getBaseDataProFilter(orgId, property);
    }

    /**
     * 基础资料组织范围FILTER.
     *
     * @param entityId
     *            基础资料标识
     * @param orgId
     *            用户所在组织ID
     * @return QFileter filter
     */
    public QFilter getBaseDataFilter(String entityId, Long orgId) {
        return new BaseDataOrgUseRangService(entityId).getBaseDataFilter(orgId);
    }

    /**
     * 多组织过滤
     *
     * @param entityId        基础资料
     * @param orgIds          组织id集合
     * @param isRemoveDup boolean型 true：去除重复数据 false：不去除重复数据
     * @return filter
     */
    public QFilter getBaseDataFilter(String entityId, List<Long> orgIds, boolean isRemoveDup) {
        return new BaseDataOrgUseRangService(entityId).getBaseDataFilter(orgIds, isRemoveDup);
    }

    /**
     * 基础资料控制范围模糊查询
     *
     * @param entityId
     *            基础资料标识
     * @param fastFilters
     *            过滤条件
     * @return QFileter fastFilters
     */
    public QFilter getBaseDataFuzzQueryFilter(String entityId, List<QFilter> fastFilters, Set<Long> orgIds) {
        return new BaseDataOrgUseRangService(entityId).getBaseDataFuzzQueryFilter(fastFilters, orgIds);
    }

    /**
     * 根据子组织获取启用的父级组织的映射
     *
     * @param orgIds 组织id
     * @param topOrgId 父级组织
     * @return Map key 子组织，value 父级组织
     */
    public Map<Long, Long> getChild2ParentOrgMap(Collection<Long> orgIds, Long topOrgId, String entity) {
        // The ids are copied so appending topOrgId leaves the caller's collection untouched;
        // topOrgId is included so its own long number can be found.
        List<Long> allOrgIds = new ArrayList<>(orgIds);
        allOrgIds.add(topOrgId);

        Set<String> allLongNumSet = getAllLongNumberSet(allOrgIds, topOrgId, entity);
        Map<Long, Long> result = new HashMap<>(orgIds.size());
        // Rows are read again by long number under the same control-view filters, so orgs that are
        // disabled, frozen or not control units are left out.
        QFilter[] longNumFilters = buildQueryFilters(new QFilter("longnumber", "in", allLongNumSet), entity);
        try(DataSet ds = ORM.create().queryDataSet(getClass().getName(), "bos_org_structure",
                "org.id, parent.id, longnumber", longNumFilters, "longnumber")) {
            for (Row row : ds) {
                Long orgId = row.getLong("org.id");
                Long pid = row.getLong("parent.id");
                String longNumber = row.getString("longnumber");
                boolean isInvalidData = null == pid || null == orgId || null == longNumber;
                // Each kept org maps to its direct parent, including the intermediate ancestors
                // found by getAllLongNumberSet, so the map can be walked up to topOrgId. With top
                // "01", separator "." and requested org "01.02.03", it gives {01.02.03 → 01.02,
                // 01.02 → top}.
                boolean needExcludeData = !topOrgId.equals(pid) && !allLongNumSet.contains(longNumber);
                if (isInvalidData || needExcludeData) {
                    continue;
                }
                result.put(orgId, pid);
            }
        }
        return result;
    }

    /**
     * 构建查询过滤条件
     *
     * @param customFilter 自定义的过滤条件
     * @param entity 基础资料标识
     * @return 启用，未冻结的CU组织
     */
    private QFilter[] buildQueryFilters(QFilter customFilter, String entity) {
        // The three hierarchy helpers all query through these filters, so they see only enabled,
        // unfrozen control units in the entity's control view; a missing control view fails on
        // getPkValue.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        Long viewId = (Long) ctrlView.getPkValue();
        QFilter viewFilter = new QFilter("view.id", "=", viewId);
        QFilter enableFilter = new QFilter("org.enable", "=", true);
        QFilter unitFilter = new QFilter("isctrlunit", "=", true);
        QFilter freezeFilter = new QFilter("isfreeze", "=", false);
        return new QFilter[] {viewFilter, enableFilter, unitFilter, freezeFilter, customFilter};
    }

    /**
     * 根据组织ID查询父ID与子ID的映射集合
     *
     * @param topOrgId 父级组织ID
     * @param orgIds 组织ID集合
     * @param entity 基础资料
     * @return Map key 父组织，value 子组织
     */
    Map<Long, Set<Long>> getParen2ChildOrgMap(Long topOrgId, List<Long> orgIds, String entity) {
        // Inverse of getChild2ParentOrgMap: each parent maps to the set of its kept children. The
        // same example gives {top → {01.02}, 01.02 → {01.02.03}}, and duplicate ids collapse in
        // the sets.
        Set<Long> allOrgIds = new HashSet<>(orgIds);
        allOrgIds.add(topOrgId);

        Set<String> allLongNumSet = getAllLongNumberSet(allOrgIds, topOrgId, entity);

        Map<Long, Set<Long>> assignOrgMap = new HashMap<>(16);
        QFilter[] longNumFilters = buildQueryFilters(new QFilter("longnumber", "in", allLongNumSet), entity);
        try(DataSet ds = ORM.create().queryDataSet(getClass().getName(), "bos_org_structure",
                "org.id, parent.id, longnumber", longNumFilters, "longnumber")) {
            for (Row row : ds) {
                Long pid = row.getLong("parent.id");
                Long orgId = row.getLong("org.id");
                String longNumber = row.getString("longnumber");
                if (null == pid || null == orgId || null == longNumber) {
                    continue;
                }

                if (pid.equals(topOrgId) || allLongNumSet.contains(longNumber)) {
                    assignOrgMap.computeIfAbsent(pid, k -> new HashSet<>(1)).add(orgId);
                }
            }
        }
        return assignOrgMap;
    }

    private Set<String> getAllLongNumberSet(Collection<Long> orgIds, Long topOrgId, String entity) {
        // The separator comes from the global org separation settings, not from the entity's own
        // long-number delimiter.
        String sep = OrgUnitServiceHelper.getOrgSeparation().getLongNumberSep();
        // 父组织长代码
        String assignOrgLongNum = " ";
        Set<String> longNumSet = new HashSet<>(orgIds.size());
        QFilter[] filters = buildQueryFilters(new QFilter("org.id", "in", orgIds), entity);
        try(DataSet ds = ORM.create().queryDataSet(getClass().getName(), "bos_org_structure",
                "org.id, longnumber", filters)) {
            for (Row row : ds) {
                Long orgId = row.getLong("org.id");
                String longNum = row.getString("longnumber");
                if (topOrgId.equals(orgId)) {
                    assignOrgLongNum = longNum;
                    continue;
                }
                longNumSet.add(longNum);
            }
        }

        // Requiring the top long number plus the separator keeps a sibling such as "012" from
        // counting as a descendant of "01".
        String childOrgLongNumPrefix = assignOrgLongNum + sep;
        Set<String> result = new HashSet<>(16);
        for (String longNumber : longNumSet) {
            if (!longNumber.startsWith(childOrgLongNumPrefix)) {
                LOGGER.info(longNumber + " is not assignOrg's children org...");
                continue;
            }
            result.add(longNumber);

            // Walks up by cutting off the last segment and adds each ancestor until it reaches the
            // top org's long number; for "01.02.03" under "01" it adds "01.02" and then stops at
            // "01", which is never added.
            while (true) {
                longNumber = org.apache.commons.lang3.StringUtils.substringBeforeLast(longNumber, sep);
                if (!longNumber.startsWith(assignOrgLongNum) || assignOrgLongNum.equals(longNumber)) {
                    break;
                }
                result.add(longNumber);
            }
        }
        return result;
    }


    /**
     * 按组织使用范围查询基础资料。
     *
     * @param entity 基础资料标识
     * @param orgId 组织id
     * @param filter 其他过滤条件
     * @param selectFields 返回字段
     * @return 返回权限内的基础资料数据
     */
    public DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        // Both queryBaseData and queryBaseDataByDate call the same delegate and differ only in the
        // date and the boolean passed, null with false versus the given date with true.
        return new BaseDataOrgUseRangService(entity).queryBaseData(orgId, filter, selectFields, null, false);
    }

    /**
     * 带日期的权限控制.
     *
     * @param entity 基础资料标识.
     * @param orgId 用户组织ID.
     * @param filter 用户自定义过滤条件.
     * @param selectFields 需要返回的字段.
     * @param queryDate 查询日期.
     * @return 查询结果.
     */
    public DynamicObjectCollection queryBaseDataByDate(String entity, Long orgId, QFilter filter
            , String selectFields, Date queryDate) {
        return new BaseDataOrgUseRangService(entity).queryBaseData(orgId, filter, selectFields, queryDate, true);
    }

    /**
     * 组织使用范围带缓存基础资源查询.
     *
     * @param entity 基础数据标识.
     * @param orgId 组织ID.
     * @param filter 其他过滤条件.
     * @param selectFields 返回字段.
     * @return 返回权限内的基础资料数据.
     */
    public Map<Object, DynamicObject> queryBaseDataFromCache(String entity, Long orgId, QFilter filter,
                                                              String selectFields) {
        // The cached variant delegates to a new BaseDataOrgUseRangService with the org, filter and
        // fields unchanged.
        return new BaseDataOrgUseRangService(entity).queryBaseDataFromCache(orgId, filter, selectFields);
    }

    /**
     * 获取使用范围内非CU组织上级CU组织
     */
    public Long getSupCtrlUnitIfIsUnCtrlUint(String entityId, Long orgId) {
        // The single-org and list forms both delegate to a fresh BaseDataOrgUseRangService for the
        // entity.
        return new BaseDataOrgUseRangService(entityId).getSupCtrlUnitIfIsUnCtrlUint(orgId);
    }

    /**
     * 获取使用范围内非CU组织上级CU组织
     */
    public List<Long> getSupCtrlUnitIfIsUnCtrlUint(String entityID, List<Long> orgIds) {
        return new BaseDataOrgUseRangService(entityID).getSupCtrlUnitIfIsUnCtrlUint(orgIds);
    }

    /**
     * 判断基础数据是否为物料主数据.
     *
     * @param data 基础数据.
     * @return 为物料主数据则返回为true.
     */
    public static boolean checkIsMaterialInfo(DynamicObject data) {
        boolean isMaterialInfo = false;

        // Only a BasedataEntityType whose masterid type is 2 counts; any other entity type yields
        // false.
        IDataEntityType dataEntityType = data.getDataEntityType();
        if (dataEntityType instanceof BasedataEntityType) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
            if (2 == basedataEntityType.getMasteridType()) {
                isMaterialInfo = true;
            }
        }
        return isMaterialInfo;
    }

    /**
     * 获取层级分隔符.
     *
     * @param entity 基础资料标识.
     * @return 返回层级分隔符, 默认为.
     */
    public static String getLongNumberDLM(String entity) {
        // Returns the delimiter of the first ParentBasedataProp among the entity's properties, and
        // "." for an unknown entity or one without such a property.
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entity);
        if (null == dt) {
            return ".";
        }
        for (IDataEntityProperty property : dt.getProperties()) {
            if (property instanceof ParentBasedataProp) {
                return ((ParentBasedataProp) property).getLongNumberDLM();
            }
        }
        return ".";
    }

    /**
     * 获取CU组织.
     *
     * @param entityID 基础资料.
     * @return CU组织ID集合.
     */
    public static List<Long> getCtrlViewCuOrgs(String entityID) {
        // Unlike the hierarchy helpers, a missing control view raises a KDBizException here,
        // frozen control units are not filtered out, and rows with a null org id are skipped.
        DynamicObject ctrlViewObj = BaseDataServiceHelper.getCtrlview(entityID);
        if (ObjectUtils.isEmpty(ctrlViewObj)) {
            throw new KDBizException(ResManager.loadKDString("基础数据管控策略控制视图为空。",
                    "BaseDataCommonService_4", BOS_BD_BUSINESS));
        }
        QFilter[] filters = {
                new QFilter("view.id", "=", ctrlViewObj.getPkValue())
                , new QFilter("isctrlunit", "=", true)
                , new QFilter("enable", "=", true)};

        List<Long> cuOrgIds = new ArrayList<>(16);
        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet(BaseDataCommonService.class.getName(), "bos_org_structure",
                "org.id", filters)) {
            for (Row row : ds) {
                Long orgId = row.getLong("org.id");
                if (orgId != null) {
                    cuOrgIds.add(orgId);
                }
            }
        }
        return cuOrgIds;
    }
}
