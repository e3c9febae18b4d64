/*
 * Upgrades base-data entities to a model in which each data row carries a bit index and org
 * use-range data is corrected. Entities that are not whitelisted only get their check status
 * marked. For whitelisted ones, `execute` holds a per-account, per-entity distributed lock and
 * does three things in order: it adds the `FSOURCEDATAID`/`FBITINDEX`/`FSOURCEBITINDEX` columns,
 * selects the rows with no bit index grouped by create org, and has `generateIndex` number them
 * above the current maximum under a second lock. `BaseDataMaintenanceService` then corrects the
 * use-org data. `presetCtrlOrgUseRangData` takes that index path for entities whose strategy row
 * already has upgrade status '2' and otherwise inserts rows into a `<table>_U` use-relation table.
 * `repairNewPropsValue` fills `FSRCCREATEORGID` from each master row's create org.
 */
package kd.bos.bd.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * @apiNote 基础资料使用范围自动升级服务
 */
public class BaseDataAutoUpgradeService extends AbstractBaseService {

    private static Log LOGGER = LogFactory.getLog(BaseDataAutoUpgradeService.class);

    /**
     * 功能描述：判断实体是否在白名单配置中，存在即返回true
     */
    private static boolean isInWhiteList(String entity) {
        // A blank entity counts as not whitelisted, so the public `generateIndexAndFillBit` takes
        // the check-status-only path for it.
        if (StringUtils.isBlank(entity)) {
            return false;
        }
        SqlBuilder builder = new SqlBuilder();
        builder.append("SELECT FBASEDATAID FROM T_BD_NEWMODEL_WHITELIST WHERE FBASEDATAID = ?", entity);
        // `ResultSet::next` yields true as soon as one matching row exists, so this is an
        // existence test.
        return DB.query(DBRoute.base, builder, ResultSet::next);
    }

    /**
     * Returns false for a blank entity and for any entity blocked by the blacklist: a matching
     * app, a matching cloud, a matching non-template entity row, or inheritance from a template
     * entity listed there.
     */
    public static boolean isAbleUpgradeModel(String entity) {
        if (StringUtils.isBlank(entity)) {
            return false;
        }
        String app = BizAppServiceHelp.getAppIdByFormNum(entity);
        SqlBuilder builder = new SqlBuilder();
        builder.append("SELECT FBIZCLOUDID FROM T_META_BIZAPP WHERE FID = ?", app);
        // `cloudId` is null when the app has no row; the blank check below then skips the cloud
        // comparison for every blacklist row.
        String cloudId = DB.query(DBRoute.meta, builder, rs -> {
            if (rs.next()) {
                return rs.getString("FBIZCLOUDID");
            }
            return null;
        });

        // 记录模板实体
        Set<String> templates = new HashSet<>(16);
        // Scans the blacklist and returns true at the first app, cloud or non-template entity
        // match. Template rows are only collected, because whether the entity inherits from them
        // needs a second metadata query.
        Boolean disAble = DB.query(DBRoute.base,
                "SELECT FBASEDATAID, FBIZAPPID, FBIZCLOUDID, FISTPL FROM T_BD_NEWMODE_BLACKLIST;", rs -> {
                    while (rs.next()) {
                        String appId = rs.getString("FBIZAPPID");
                        if (StringUtils.isNotBlank(appId) && appId.equals(app)) {
                            return true;
                        }
                        String cloud = rs.getString("FBIZCLOUDID");
                        if (StringUtils.isNotBlank(cloud) && cloud.equals(cloudId)) {
                            return true;
                        }
                        String entityType = rs.getString("FBASEDATAID");
                        boolean isTpl = rs.getBoolean("FISTPL");
                        if (StringUtils.isNotBlank(entityType)) {
                            if (isTpl) {
                                templates.add(entityType);
                            } else {
                                if (entityType.equals(entity)) {
                                    return true;
                                }
                            }
                        }
                    }
                    return false;
                });
        if (disAble) {
            return false;
        }
        // Reached only when no direct match was found, so `templates` then holds every template
        // row of the blacklist.
        return !isInheritTplEntity(templates, entity);
    }

    /**
     * Resolves the template numbers to design ids, then checks whether the entity's design row has
     * `fistemplate` '0', belongs to an app with `FDEPLOYSTATUS` '2', and has an inherit path
     * containing any of those ids.
     */
    private static boolean isInheritTplEntity(Set<String> templates, String entity) {
        if (CollectionUtils.isEmpty(templates)) {
            return false;
        }

        SqlBuilder builder = new SqlBuilder();
        builder.append("select fid from t_meta_entitydesign where ").appendIn("fnumber", templates.toArray());
        List<String> tplIds = DB.query(DBRoute.meta, builder, rs -> {
            List<String> result = new ArrayList<>(10);
            while (rs.next()) {
                result.add(rs.getString("fid"));
            }
            return result;
        });
        // No design rows for the templates means nothing can inherit from them, so the second
        // query is skipped.
        if (tplIds.isEmpty()) {
            return false;
        }

        StringJoiner joiner = new StringJoiner(" or ");
        // For ids [A, B] the condition reads "a.FINHERITPATH like '%A%' or a.FINHERITPATH like
        // '%B%'", a substring match on the stored path.
        tplIds.forEach(v -> joiner.add("a.FINHERITPATH like '%" + v + "%'"));
        builder = new SqlBuilder();
        builder.append(
                "select top 1 a.fnumber from t_meta_entitydesign a" + "  left join t_meta_bizapp  app on a.Fbizappid =app.fid ")
                .append(" where ").append(" a.fistemplate = '0' ").append(" and app.FDEPLOYSTATUS ='2'")
                .append(" and a.fnumber = ?", entity).append(" AND (").append(joiner.toString()).append(")");
        return DB.query(DBRoute.meta, builder, ResultSet::next);
    }

    /**
     * 功能描述：加载新模型黑名单
     */
    private Set<String> getNewModelBlackList() {
        // Loads every cached `bd_new_model_disable` record and collects the primary keys of the
        // base data they reference. Records whose `basedata` is null are skipped, and an empty
        // cache yields an empty set.
        Map<Object, DynamicObject> dataMap =
                BusinessDataServiceHelper.loadFromCache("bd_new_model_disable", "basedata", null);
        if (CollectionUtils.isEmpty(dataMap)) {
            return Collections.emptySet();
        }
        Set<String> blackList = new HashSet<>(dataMap.size());
        DynamicObject type = null;
        for (DynamicObject value : dataMap.values()) {
            type = value.getDynamicObject("basedata");
            if (null != type) {
                blackList.add(String.valueOf(type.getPkValue()));
            }
        }
        return blackList;
    }

    /**
     * 功能描述：自动升级服务调用入口
     * <p>
     * <ul>
     * <li>1. 非白名单实体，跳过生成Index</li>
     * <li>2. 增加新模型相关字段</li>
     * <li>3. 自动生成Index</li>
     * <li>4. 更新bd_bddefctrlstrtgy表的fupgradestatus字段</li>
     * </ul>
     *
     * @param entity 基础资料实体
     */
    public boolean generateIndexAndFillBit(String entity) {
        // Non-whitelisted entities get `fcheckstatus` marked and no indexes, and the caller sees
        // false.
        if (!isInWhiteList(entity)) {
            updateCheckStatus(entity);
            return false;
        }
        // Table alias and route key come from entity metadata, so this overload needs the entity
        // to be registered.
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        String tableName = dt.getAlias();
        DBRoute route = DBRoute.of(dt.getDBRouteKey());
        // `dependencyMetadata` is true, so the org correction is driven by entity metadata and the
        // `isTreeType` argument is not used on this path.
        execute(entity, route, tableName, true, false);
        // Runs only if `execute` did not throw. A failed upgrade therefore leaves `fupgradestatus`
        // unchanged and can be retried.
        updateUpgradeStatus(entity);
        return true;
    }

    /**
     * 基础资料主数据迁移新模型数据
     */
    public void generateIndexAndFillBitData(String entity) {
        // Unlike the overload above, this does no whitelist check and no status update; it only
        // numbers and corrects rows still lacking a bit index.
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        execute(entity, DBRoute.of(dt.getDBRouteKey()), dt.getAlias(), true, false);
    }

    /**
     * 生成index和位图角标
     */
    private void generateIndexAndFillBit(String entity, DBRoute route, String tableName, boolean isTreeType) {
        // Used by the preset path with a caller-supplied route and table. The `_BIT` table is
        // created here before indexing; the public path does not create it.
        if (!isInWhiteList(entity)) {
            updateCheckStatus(entity);
            return;
        }
        createBitMapTable(tableName, route);
        execute(entity, route, tableName, false, isTreeType);
    }

    /**
     * The lock key combines account id and entity, so concurrent upgrades of the same entity in
     * one tenant run one at a time. The lock is released in `finally` even when the upgrade fails.
     */
    private void execute(String entity, DBRoute route, String tableName, boolean dependencyMetadata,
            boolean isTreeType) {
        DLock lock = DLock
                .create(String.format("bd_auto_upgrade_%s_%s", RequestContext.get().getAccountId(), entity));
        lock.lock();
        try {
            // The columns must exist before `selectUnUpgradeData` filters on `fbitindex`.
            checkAndAddField(route, tableName);
            Map<Long, List<Long>> unUpgradeData = selectUnUpgradeData(route, tableName);
            // 数据角标生成
            if (!unUpgradeData.isEmpty()) {
                List<Long> dataIds = new ArrayList<>(unUpgradeData.size());
                // Ids are flattened in map iteration order, and bit indexes are handed out in that
                // same order.
                unUpgradeData.values().forEach(dataIds::addAll);
                Map<Long, Integer> idIndexMap = generateIndex(dataIds, route, tableName, entity);
                // 收集创建组织和使用组织，修正使用组织和位置信息
                if (dependencyMetadata) {
                    // 依赖元数据信息修正数据
                    new BaseDataMaintenanceService(entity).correctOrgUseData(unUpgradeData.keySet());
                } else {
                    // 依赖传入的参数即可修正数据
                    new BaseDataMaintenanceService().correctOrgUseData(idIndexMap, entity, route, tableName, isTreeType);
                }
            }
        } catch (Exception e) {
            LOGGER.error("位图不全失败...", e);
            // Any failure, including a `KDBizException` from `generateIndex`, is rewrapped with
            // code 500 and rethrown.
            throw new KDBizException(e, new ErrorCode("500", "correct org's use rang bit data fail..."));
        } finally {
            lock.unlock();
        }
    }

    /**
     * 更新新模型检测状态
     *
     * @param entity 基础实体
     */
    void updateCheckStatus(String entity) {
        // Runs in its own new transaction, independent of the caller's. The `bd_bddefctrlstrtgy`
        // cache is cleared inside it so later reads load the updated row.
        TXHandle handle = TX.requiresNew("bd_update_check_status");
        try {
            DB.execute(DBRoute.base, "update T_BD_DefaultCtrlStrategy " +
                    "set fcheckstatus = '1', fmodifytime = ? where FBaseDataID = ?;", new Object[] {new Date(), entity});
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bd_bddefctrlstrtgy");
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
            cacheManager.removeByDt();
        } finally {
            handle.close();
        }
    }

    /**
     * 创建位图数据表
     *
     * @param tableName 表标识
     * @param route     数据源路由
     */
    private void createBitMapTable(String tableName, DBRoute route) {
        // For example, table `t_bd_x` becomes `T_BD_X_BIT`, with primary key name `PK_T_BD_X_BIT`
        // from `getIndexName`.
        tableName = (tableName + "_bit").toUpperCase();
        // An existing bit table is left as is, so repeated upgrades do not fail here.
        if (DB.exitsTable(route, tableName)) {
            return;
        }
        String pkName = getIndexName(tableName, "PK_", "");
        String createTableSqlFormat = "CREATE TABLE %s (" + "  FORGID BIGINT NOT NULL,"
                + " FDATA BLOB NOT NULL, CONSTRAINT " + pkName + " PRIMARY KEY (FORGID))";
        String createBitTableSql = String.format(createTableSqlFormat, tableName, tableName);
        DB.execute(route, createBitTableSql);
    }

    /**
     * 检查并且添加字段，以及创建对应的索引
     */
    private void checkAndAddField(DBRoute route, String tableName) {
        // Uppercased so the same form is used both in the catalog checks and in the DDL.
        tableName = tableName.toUpperCase();
        // Each column has its own try block, so a failure on one column is logged and the
        // remaining columns are still attempted. The outer catch only marks a rollback for
        // throwables that escape.
        TXHandle tx = TX.requiresNew();
        try {
            try {
                // The `IF NOT EXISTS` guard on `KSQL_USERCOLUMNS` makes the `ALTER` a no-op on
                // repeat runs.
                String addSrcIdSql = String.format(
                        "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s' AND KSQL_COL_NAME ='FSOURCEDATAID') "
                                + " ALTER TABLE %s ADD (FSOURCEDATAID BIGINT DEFAULT 0 NOT NULL );",
                        tableName, tableName);
                DB.execute(route, addSrcIdSql);
                // Index name is `IDX_<TABLE>SRCID`, cut to 30 characters by `getIndexName`.
                String indexSrcIdName = getIndexName(tableName, "IDX_", "SRCID");
                String sourceIndexSql =
                        "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( FSOURCEDATAID )";
                DB.execute(route, String.format(sourceIndexSql, indexSrcIdName, indexSrcIdName, tableName));
            } catch (Exception e) {
                LOGGER.error("添加新模型字段FSOURCEDATAID失败", e);
            }

            try {
                String addBitIndexSql = String.format(
                        "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s' AND KSQL_COL_NAME ='FBITINDEX') "
                                + " ALTER TABLE %s ADD (FBITINDEX INT DEFAULT 0 NOT NULL );",
                        tableName, tableName);
                DB.execute(route, addBitIndexSql);
                String indexBitName = getIndexName(tableName, "IDX_", "BIT");
                String bitIndexSql =
                        "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( FBITINDEX)";
                DB.execute(route, String.format(bitIndexSql, indexBitName, indexBitName, tableName));
            } catch (Exception e) {
                LOGGER.error("添加新模型字段FBITINDEX失败", e);
            }
            try {
                String addSrcBitIndexSql = String.format(
                        "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s' AND KSQL_COL_NAME ='FSOURCEBITINDEX') "
                                + " ALTER TABLE %s ADD (FSOURCEBITINDEX INT DEFAULT 0 NOT NULL );",
                        tableName, tableName);
                // `FSOURCEBITINDEX` is added without an index, unlike the other two columns.
                DB.execute(route, addSrcBitIndexSql);
            } catch (Exception e) {
                LOGGER.error("添加新模型字段FSOURCEBITINDEX失败", e);
            }
        } catch (Throwable th) {
            tx.markRollback();
            LOGGER.error("添加字段失败.", th);
        } finally {
            tx.close();
        }
    }

    /**
     * 功能描述：通过获取锁，批量生成数据角标，并且更新到缓存
     */
    private Map<Long, Integer> generateIndex(List<Long> dataIds, DBRoute route, String tableName, String entity) {
        // This second lock is keyed only by entity. It guards reading the current maximum index
        // and updating the cached maximum, so concurrent generators do not hand out the same
        // numbers.
        String lockKey = getGenIndexLockKey(entity);
        DLock lock = DLock.create(lockKey);
        lock.lock();
        Map<Long, Integer> idIndexMap = new HashMap<>(dataIds.size());
        try {
            boolean bitIndexHasChange = false;
            // Numbering continues after the value returned here. For example, a maximum of 100 and
            // three ids gives 101, 102 and 103, and the cache is then set to "103".
            int bitIndex = getMaxBitIndex(entity, dataIds.size(), route, tableName);
            List<Object[]> paramList = new ArrayList<>(dataIds.size());
            for (Long dataId : dataIds) {
                bitIndex++;
                // Each row gets `fbitindex` and `fsourcebitindex` set to the new number and
                // `fsourcedataid` set to its own id, matching the parameter order of the update.
                paramList.add(new Object[] {bitIndex, bitIndex, dataId, dataId});
                bitIndexHasChange = true;
                idIndexMap.put(dataId, bitIndex);
            }
            String update =
                    "update " + tableName + " set fbitindex = ?, fsourcebitindex = ?, fsourcedataid = ? where fid = ?;";

            // The batch runs in a new transaction. On failure it is rolled back and the cached
            // maximum is left untouched, so the numbers can be reissued on the next attempt.
            TXHandle tx = TX.requiresNew(String.format("bd_generate_index_%s", entity));
            try {
                DB.executeBatch(route, update, paramList);
                // 当前仅在所有数据角标都成功更新之后，才更新缓存中角标的最大值（如果增加了角标）
                if (bitIndexHasChange) {
                    updateBaseDataBitIndexCache(entity, String.valueOf(bitIndex));
                }
            } catch (Exception ex) {
                tx.markRollback();
                String errorInfo = ResManager.loadKDString("升级时生成index信息异常，实体为：%1$s",
                        "BaseDataAutoUpgradeService_0", BOS_BD_BUSINESS);
                String msg = String.format(errorInfo, entity);
                LOGGER.error(msg, ex);
                // Wrapped with an empty error code; `execute` rewraps it again with code 500.
                throw new KDBizException(ex, new ErrorCode("", msg));
            } finally {
                tx.close();
            }
        } finally {
            lock.unlock();
        }
        // The map is returned only after the batch succeeded; on failure the exception propagates
        // instead.
        return idIndexMap;
    }

    /**
     * 函数描述：找到数据角标为0或者null的数据信息，后续这批数据生成角标信息。
     */
    private Map<Long, List<Long>> selectUnUpgradeData(DBRoute route, String tableName) {
        // `getLong` returns 0 for SQL null, so rows with a null `fcreateorgid` are grouped under
        // key 0.
        return DB.query(route, "select fid,fcreateorgid from " + tableName + " where fbitindex = 0 or fbitindex is null;",
                rs -> {
                    Map<Long, List<Long>> result = new HashMap<>(16);
                    while (rs.next()) {
                        long id = rs.getLong("fid");
                        long orgId = rs.getLong("fcreateorgid");
                        result.computeIfAbsent(orgId, k -> new ArrayList<>(10)).add(id);
                    }
                    return result;
                });
    }

    /**
     * 功能描述：更新升级状态
     *
     * @param entity 实体标识
     */
    private void updateUpgradeStatus(String entity) {
        String updateStatusSql =
                "update T_BD_DefaultCtrlStrategy set fupgradestatus = '2', fcheckstatus = '1', " +
                        "fmodifytime = ? where FBaseDataID = ?;";
        // The cache is cleared after the transaction handle is closed, so later reloads see the
        // committed status.
        TXHandle handle = TX.requiresNew("bd_update_check_upgrade_status");
        try {
            // Sets `fupgradestatus` to '2', the same value `isNewModel` looks for, so later preset
            // calls take the bit-index path for this entity.
            DB.execute(DBRoute.base, updateStatusSql, new Object[] {new Date(), entity});
        } finally {
            handle.close();
        }
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bd_bddefctrlstrtgy");
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
        cacheManager.removeByDt();
    }

    /**
     * A blank entity or table name returns an error result without touching the database. Failures
     * in either branch are logged and returned as an unsuccessful result with the exception
     * message formatted in, not thrown.
     */
    public UpgradeResult presetCtrlOrgUseRangData(String dbKey, String entity, String tableName,
            Map<Long, Long> dataOrgMap, boolean isTreeType) {
        if (StringUtils.isBlank(entity) || StringUtils.isBlank(tableName)) {
            return result(false, "error",
                    ResManager.loadKDString("实体标识或者受控基础资料表名为空。", "BaseDataAutoUpgradeService_1",
                            BOS_BD_BUSINESS));
        }
        if (isNewModel(entity)) {
            try {
                generateIndexAndFillBit(entity, new DBRoute(dbKey), tableName, isTreeType);
                return result(true, "info", null);
            } catch (Exception e) {
                String errorInfo = ResManager.loadKDString("系统升级自动生成位图字段数据失败：%1$s", "BaseDataAutoUpgradeService_2",
                        BOS_BD_BUSINESS);
                LOGGER.error(errorInfo, e);
                return result(false, "error", String.format(errorInfo, e.getMessage()));
            }
        }
        try {
            presetOrgUseRangData(tableName, dbKey, dataOrgMap);
            return result(true, "info", null);
        } catch (Exception e) {
            String errorInfo = ResManager.loadKDString("系统升级预置使用范围表数据失败：%1$s", "BaseDataAutoUpgradeService_3",
                    BOS_BD_BUSINESS);
            LOGGER.error(errorInfo, e);
            return result(false, "error", String.format(errorInfo, e.getMessage()));
        }
    }

    private UpgradeResult result(boolean success, String el, String errorInfo) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(success);
        result.setEl(el);
        // Blank messages are not set, so success results carry no error info.
        if (StringUtils.isNotBlank(errorInfo)) {
            result.setErrorInfo(errorInfo);
        }
        return result;
    }

    /**
     * 功能：判断实体是否为新模型
     */
    private boolean isNewModel(String entity) {
        String selectSql =
                "select top 1 fid from T_BD_DefaultCtrlStrategy where fbasedataid = ? and fupgradestatus = '2';";
        Object[] params = new Object[] {entity};
        // `top 1` plus `ResultSet::next` reduces the query to whether any strategy row for the
        // entity has upgrade status '2'.
        return DB.query(DBRoute.base, selectSql, params, ResultSet::next);
    }

    /**
     * 功能描述：自动生成指定表数据的使用范围数据
     */
    private void presetOrgUseRangData(String tableName, String dbKey, Map<Long, Long> dataOrgMap) {
        DBRoute route = DBRoute.of(dbKey);
        // The use-relation table is `<TABLE>_U`, with composite primary key `(FDataID,
        // FUseOrgID)`.
        String useRelTable = (tableName + "_U").toUpperCase();
        // The table is created even when there is nothing to preset.
        createUseRelTableAndIndex(route, useRelTable);
        if (CollectionUtils.isEmpty(dataOrgMap)) {
            return;
        }

        // 查询已经存在的数据，移除本次预置数据，确保重复预置不报主键冲突
        SqlBuilder builder = new SqlBuilder();
        // Two independent IN filters can return crossed pairs. For example, with map {10→1, 11→2},
        // an existing row (10, 2) passes both filters but does not match 10→1, so entry 10 is
        // kept.
        builder.append(" select fdataid, fuseorgid from ").append(useRelTable).append(" where ");
        builder.appendIn("fuseorgid", dataOrgMap.values().toArray()).append("  and ");
        builder.appendIn("fdataid", dataOrgMap.keySet().toArray());
        try (DataSet ds = DB.queryDataSet(getClass().getName(), route, builder)) {
            for (Row row : ds) {
                Long dataId = row.getLong("fdataid");
                Long presetOrgId = dataOrgMap.get(dataId);
                if (null != presetOrgId && presetOrgId.equals(row.getLong("fuseorgid"))) {
                    // Removes the entry from the caller's map. After this method the map holds
                    // only the pairs that were actually inserted.
                    dataOrgMap.remove(dataId);
                    // Stops reading once every requested pair is known to exist.
                    if (dataOrgMap.isEmpty()) {
                        break;
                    }
                }
            }
        }
        // 如果本次预置的数据全部已经存在，则直接返回。
        if (CollectionUtils.isEmpty(dataOrgMap)) {
            return;
        }
        String insertSql = " insert into " + useRelTable + "(FUseOrgID, FDataID) values(?, ?)";
        List<Object[]> params = new ArrayList<>(dataOrgMap.size());
        // Parameters are (orgId, dataId) to match the column list; `FCreateOrgID` is left null.
        dataOrgMap.forEach((k, v) -> params.add(new Object[] {v, k}));
        DB.executeBatch(route, insertSql, params);
    }

    /**
     * 功能描述：创建使用关系表和索引
     */
    private void createUseRelTableAndIndex(DBRoute route, String useRelTable) {
        // An existing table returns early, so the `FUseOrgID` index is not checked or created for
        // it.
        if (DB.exitsTable(route, useRelTable)) {
            return;
        }
        String pkName = getIndexName(useRelTable, "PK_", "");
        SqlBuilder builder = new SqlBuilder();
        builder.append("create table ").append(useRelTable).append(" (  ");
        builder.append("FDataID bigint not null,  ");
        builder.append("FCreateOrgID bigint null,  ");
        builder.append("FUseOrgID bigint not null,  ");
        builder.append("constraint ").append(pkName).append(" primary key (FDataID, FUseOrgID) ) ");
        DB.execute(route, builder);
        try {
            String indexName = getIndexName(useRelTable, "IDX_", "_UO");
            String indexSql =
                    "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s (FUseOrgID ASC)";
            DB.execute(route, String.format(indexSql, indexName, indexName, useRelTable));
        } catch (Exception e) {
            LOGGER.error(String.format("系统升级【%s】表建立索引失败。", useRelTable), e);
        }
    }

    /**
     * 索引名称超过30个字符时，截取表名的前部使其长度为30
     *
     * @param tableName 表名
     * @param prefix    索引前缀
     * @param suffix    后缀
     * @return 索引名称
     */
    private String getIndexName(String tableName, String prefix, String suffix) {
        // `StringJoiner.length()` starts at prefix plus suffix length. With prefix "IDX_" (4),
        // suffix "SRCID" (5) and a 25-character table, 9 + 25 − 30 = 4, so the first 4 characters
        // of the table name are dropped, giving exactly 30 characters.
        StringJoiner joiner = new StringJoiner("", prefix, suffix);
        int delimiterSize = joiner.length() + tableName.length() - 30;
        return delimiterSize > 0 ? joiner.add(tableName.substring(delimiterSize)).toString()
                : joiner.add(tableName).toString();
    }

    /**
     * Adds `FSRCCREATEORGID` if absent and returns false, after logging, when the statement fails.
     * No explicit transaction is opened here.
     */
    public boolean addCtrlTableColumns(String dbKey, String tableName) {
        DBRoute route = DBRoute.of(dbKey);
        tableName = tableName.toUpperCase();
        try {
            String addSrcOrgSql = String.format(
                    "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%s' AND KSQL_COL_NAME ='FSRCCREATEORGID') "
                            + " ALTER TABLE %s ADD (FSRCCREATEORGID BIGINT DEFAULT 0 NOT NULL );",
                    tableName, tableName);
            DB.execute(route, addSrcOrgSql);
            return true;
        } catch (Exception e) {
            LOGGER.error("添加字段FSRCCREATEORGID失败...", e);
        }
        return false;
    }

    /**
     * Fills `fsrccreateorgid` only where it is null or 0, taking `fcreateorgid` from the master
     * row, the row whose master id equals its own `fid`. Returns false if the column cannot be
     * added or either update fails.
     */
    public boolean repairNewPropsValue(String entity) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        String tableName = dt.getAlias();
        String dbKey = dt.getDBRouteKey();
        if (!addCtrlTableColumns(dbKey, tableName)) {
            return false;
        }

        DBRoute route = DBRoute.of(dbKey);
        String masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(entity);
        SqlBuilder builder = new SqlBuilder();
        try {
            // MySQL does not accept a subquery on the table being updated, so this path joins the
            // table to a derived table of master rows instead.
            if (DBType.MySQL == DB.getDBType(route)) {
                builder = new SqlBuilder();
                builder.append("update ").append(tableName).append(" t ").append("inner join (")
                        .append("select fcreateorgid, ").append(masterIdFieldName).append(" from ")
                        .append(tableName).append(" where ").append(masterIdFieldName).append(" = fid")
                        .append(") as temp on ")

                        .append("t." + masterIdFieldName).append(" = temp." + masterIdFieldName).append(
                                " set t.fsrccreateorgid = temp.fcreateorgid where t.fsrccreateorgid = 0 or t.fsrccreateorgid is null");
                DB.execute(route, builder);
            } else {
                // Master rows copy their own create org. For example, master `fid` 5 with create
                // org 100 gets 100.
                builder.append("update ").append(tableName).append(" set fsrccreateorgid = fcreateorgid where fid =")
                        .append(masterIdFieldName).append(" and (fsrccreateorgid is null or fsrccreateorgid = 0)");
                DB.execute(route, builder);
                builder = new SqlBuilder();
                // Non-master rows take the create org of their master row through a correlated
                // subquery, so a row with `fid` 8 and master id 5 also gets 100.
                builder.append("update ").append(tableName).append(" t ").append("set fsrccreateorgid = (")
                        .append("select fcreateorgid from ").append(tableName).append(" where ")
                        .append(masterIdFieldName).append(" = fid and ").append(masterIdFieldName).append(" =")
                        .append("t." + masterIdFieldName).append(") ").append("where t.fid != ")
                        .append("t." + masterIdFieldName).append(" and (t.fsrccreateorgid is null or t.fsrccreateorgid = 0)");
                DB.execute(route, builder);
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("矫正原创建组织字段失败...", e);
        }
        return false;
    }
}
