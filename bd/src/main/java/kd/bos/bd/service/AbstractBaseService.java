/*
 * Gives base-data services two shared distributed caches and helpers for the bitmap index given to
 * inserted rows. getMaxBitIndex reads the last index for an entity and account from the index
 * cache. On a miss it falls back to the largest fbitindex in the entity's table. It fails if
 * adding the affected row count could pass Integer.MAX_VALUE. updateBaseDataBitIndexCache writes a
 * value back under the same key, and getGenIndexLockKey builds a per-account, per-entity lock
 * name.
 */
package kd.bos.bd.service;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;

import org.apache.commons.lang3.StringUtils;

/**
 * 基础资料相关分配原子类
 */
public abstract class AbstractBaseService {

    /**
     * 基础资料通用缓存
     */
    protected static final DistributeSessionlessCache BD_COMMON_CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("BD_COMMON_CACHE", new DistributeCacheHAPolicy());
    /**
     * Holds the latest bit index per entity and account, stored as a string; both getMaxBitIndex
     * and updateBaseDataBitIndexCache build the same key shape for it.
     */
    private static DistributeSessionlessCache INDEX_CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("BASE_DATA_BIT_INDEX", new DistributeCacheHAPolicy());

    /**
     * 多语言资源所属项目
     */
    protected static final String BOS_BD_BUSINESS = "bos-bd-business";

    /**
     * 根据表名获取位图索引值
     * <p>
     *
     * @param entityId  实体名
     * @param size      数据分配影响量
     * @param businessRoute 业务切面所在的dbRoute
     * @param tableName 所在表
     * @return 插入数据对应的最大位图索引
     */
    int getMaxBitIndex(String entityId, int size, DBRoute businessRoute, String tableName) {
        //初始化索引
        int bitIndex = 0;
        // The key joins entity and current account, e.g. entity X in account 7 gives
        // BIT_INDEX_X_7, so accounts keep separate counters.
        String key = String.format("BIT_INDEX_%s_%s", entityId, RequestContext.get().getAccountId());
        String cacheValue = (String) INDEX_CACHE.get(key);
        if (StringUtils.isNotEmpty(cacheValue)) {
            bitIndex = Integer.parseInt(cacheValue);
        } else {
            // On a cache miss the table's current maximum is used; this method does not fill the
            // cache, which is left to updateBaseDataBitIndexCache.
            String selectSql = String.format("select max(fbitindex) as bitIndex from %s;", tableName);
            int dbIndex = DB.query(businessRoute, selectSql, res -> {
                int maxBitIndex = 0;
                if(res.next()){
                    maxBitIndex = res.getInt("bitIndex");
                }
                return maxBitIndex;
            });
            if (0 != dbIndex) {
                bitIndex = dbIndex;
            }
        }
        // Written as a subtraction so the check itself cannot overflow; with size 10 it throws
        // once bitIndex is above Integer.MAX_VALUE - 10. The value returned is the current
        // maximum, not the next free index.
        if (Integer.MAX_VALUE - size < bitIndex) {
            throw new KDBizException(ResManager.loadKDString("位图索引值超出最大范围，添加数据失败，请联系管理员。", "AbstractBaseService_0", BOS_BD_BUSINESS, new Object[0]));
        }
        return bitIndex;
    }

    /**
     * 根据元数据获取插入数据位图索引值
     */
    @SuppressWarnings({"rawtypes"})
    protected int getMaxBitIndex(String entityId, int size) {
        // Resolves the DB route key and the table name (the entity type's alias) from metadata,
        // then delegates to the package-level overload.
        IDataEntityType dt = ORM.create().newDynamicObject(entityId).getDataEntityType();
        return getMaxBitIndex(entityId, size, DBRoute.of(dt.getDBRouteKey()), dt.getAlias());
    }

    /**
     * 更新基础资料位图索引到缓存
     */
    protected void updateBaseDataBitIndexCache(String entityId, String binIndex) {
        String key = String.format("BIT_INDEX_%s_%s", entityId, RequestContext.get().getAccountId());
        INDEX_CACHE.put(key, binIndex);
    }

    /**
     * 获取锁
     */
    protected String getGenIndexLockKey(String entity) {
        // The account comes before the entity here, the reverse of the cache key order, so lock
        // and cache names never collide.
        return String.format("BASE_DATA_BIT_INDEX_%s_%s", RequestContext.get().getAccountId(), entity);
    }
}
