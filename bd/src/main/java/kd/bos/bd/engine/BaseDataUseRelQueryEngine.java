package kd.bos.bd.engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

import org.roaringbitmap.RoaringBitmap;

/**
 * 组织使用关系位图查询引擎：读取 {@code <表名>_BIT}（FORGID, FDATA）中各组织的位图。
 * <p>
 * Every requested org gets an entry: an org without a row gets an empty bitmap that is not yet
 * stored, so callers may change it in place like any other. BaseDataUseRelUpdateEngine writes such
 * an entry only when it is no longer empty; orgs that had no row and gained nothing stay without one.
 */
public final class BaseDataUseRelQueryEngine {

    private BaseDataUseRelQueryEngine() {
    }

    public static Map<Long, BaseDataUseRelBit> getRelBitMapByOrgIds(Collection<Long> orgIds, String entity) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        if (null == dt) {
            throw new KDBizException("entity " + entity + " has no metadata.");
        }
        return getRelBitMapByOrgIds(orgIds, entity, DBRoute.of(dt.getDBRouteKey()), dt.getAlias());
    }

    public static Map<Long, BaseDataUseRelBit> getRelBitMapByOrgIds(Collection<Long> orgIds, String entity,
                                                                   DBRoute route, String tableName) {
        Map<Long, BaseDataUseRelBit> result = new HashMap<>(orgIds.size());
        String bitTable = getBitTableName(tableName);
        if (!orgIds.isEmpty() && DB.exitsTable(route, bitTable)) {
            SqlBuilder builder = new SqlBuilder();
            builder.append("select FORGID, FDATA from ").append(bitTable).append(" where ")
                    .appendIn("FORGID", orgIds.toArray());
            DB.query(route, builder, rs -> {
                while (rs.next()) {
                    long orgId = rs.getLong("FORGID");
                    result.put(orgId, new BaseDataUseRelBit(entity, orgId, deserialize(rs.getBytes("FDATA")), true));
                }
                return null;
            });
        }
        for (Long orgId : orgIds) {
            if (null != orgId && !result.containsKey(orgId)) {
                result.put(orgId, new BaseDataUseRelBit(entity, orgId, new RoaringBitmap(), false));
            }
        }
        return result;
    }

    /**
     * 位图表名：受控基础资料表名加 _BIT。
     */
    public static String getBitTableName(String tableName) {
        return (tableName + "_bit").toUpperCase();
    }

    static RoaringBitmap deserialize(byte[] data) throws IOException {
        RoaringBitmap bit = new RoaringBitmap();
        if (null != data && data.length > 0) {
            bit.deserialize(new DataInputStream(new ByteArrayInputStream(data)));
        }
        return bit;
    }
}
