/*
 * Static helpers over the shared distributed cache region BD_CTRL_CACHE. getCache obtains the
 * region on each call with a new HA policy, and clearCache removes one key from it.
 * getType4isHasBaseDataUseRange exposes the prefix that callers put before an entity id to build
 * use-range keys.
 */
package kd.bos.basedata.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 基础资料管控缓存管理
 */
public class BaseDataCtrlCacheMrg {

    /**
     * 缓存类型：实体是否有使用范围数据，键为 类型 + 实体标识
     */
    private static final String TYPE_IS_HAS_BASEDATA_USERANGE = "isHasBaseDataUseRange_";

    private static final String BD_CTRL_CACHE_REGION = "BD_CTRL_CACHE";

    private BaseDataCtrlCacheMrg() {

    }

    public static String getType4isHasBaseDataUseRange() {
        return TYPE_IS_HAS_BASEDATA_USERANGE;
    }

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(BD_CTRL_CACHE_REGION, new DistributeCacheHAPolicy());
    }

    /**
     * 清除缓存
     *
     * @param key 缓存键
     */
    public static void clearCache(String key) {
        getCache().remove(key);
    }
}
