/*
 * Lazily creates one fixed pool of four threads that all base-data callers share, using
 * double-checked locking so the pool is built only once.
 */
package kd.bos.bd.utils;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 基础资料公用线程池
 */
public class BaseDataThreadPoolUtils {

    private static final String BD_COMMON_POOL_NAME = "bos-bd-common-pool";

    private static final int BD_COMMON_POOL_SIZE = 4;

    /**
     * Volatile, so a thread that reads the field outside the lock sees a fully built pool.
     */
    private static volatile ThreadPool bdCommonThreadPool;

    private BaseDataThreadPoolUtils() {

    }

    /**
     * 基础资料公用线程池（首次使用时创建，之后共用）
     */
    public static ThreadPool getBdCommonThreadPool() {
        if (null == bdCommonThreadPool) {
            synchronized (BaseDataThreadPoolUtils.class) {
                // Checked again under the lock because another thread may have created the pool
                // after the first check.
                if (null == bdCommonThreadPool) {
                    bdCommonThreadPool = ThreadPools.newFixedThreadPool(BD_COMMON_POOL_NAME, BD_COMMON_POOL_SIZE);
                }
            }
        }
        return bdCommonThreadPool;
    }
}
