/*
 * Runs one-time schema supplements for a base-data entity and records each finished step in a
 * distributed cache, keyed by step kind, account and entity. addSrcOrgIdColumn calls the upgrade
 * service. modelSupplement calls it first and then, on the new model only, creates the bitmap
 * table.
 */
package kd.bos.bd.service.internal;

import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.service.BaseDataAutoUpgradeService;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料模型补充：补齐受控基础资料表的字段（原创建组织 FSRCCREATEORGID）和新模型的位图表。
 * <p>
 * Each piece of work is done once per account and entity; what was done is remembered in the
 * common base-data cache, so the hot path of isNewModel only reads the cache.
 */
public class BaseDataSupplementService {

    private static final Log LOGGER = LogFactory.getLog(BaseDataSupplementService.class);

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("BD_COMMON_CACHE",
                new DistributeCacheHAPolicy());
    }

    /**
     * 补充原创建组织字段并按主数据修正其值。
     */
    public void addSrcOrgIdColumn(String entity) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        if (null == dt) {
            return;
        }
        String key = cacheKey("SRC_ORG_COLUMN", entity);
        // A cache hit means this step already succeeded for this account and entity, so nothing
        // runs.
        if (null != getCache().get(key)) {
            return;
        }
        BaseDataAutoUpgradeService upgradeService = new BaseDataAutoUpgradeService();
        boolean done;
        // Entities without a master-id field only get the columns added; the rest go through
        // repairNewPropsValue. The cache is marked only on success, so a failed step is tried
        // again on the next call.
        if (null == BaseDataServiceHelper.getMasterIdFieldName(entity)) {
            // 没有主数据字段时只补字段
            done = upgradeService.addCtrlTableColumns(dt.getDBRouteKey(), dt.getAlias());
        } else {
            done = upgradeService.repairNewPropsValue(entity);
        }
        if (done) {
            getCache().put(key, "1");
        } else {
            LOGGER.info("补充原创建组织字段未完成：" + entity);
        }
    }

    /**
     * 模型补充：两种模型都补原创建组织字段，新模型另建位图表。
     */
    public void modelSupplement(boolean isNewModel, String entity) {
        addSrcOrgIdColumn(entity);
        // The source-org step runs for both models, before the old-model return.
        if (!isNewModel) {
            return;
        }
        String key = cacheKey("BIT_TABLE", entity);
        if (null != getCache().get(key)) {
            return;
        }
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        if (null == dt) {
            return;
        }
        // The bitmap table is created if absent, and the step is then marked done without checking
        // a result.
        BaseDataUseRelUpdateEngine.createBitTableIfAbsent(DBRoute.of(dt.getDBRouteKey()), dt.getAlias());
        getCache().put(key, "1");
    }

    private static String cacheKey(String kind, String entity) {
        // For kind BIT_TABLE the key reads BD_SUPPLEMENT_BIT_TABLE_<account id>_<entity>; the
        // account id keeps accounts that share the cache apart.
        return String.format("BD_SUPPLEMENT_%s_%s_%s", kind, RequestContext.get().getAccountId(), entity);
    }
}
