/*
 * Writes org use-relation bitmaps back to the entity's _BIT table. update sorts the entries into
 * UPDATEs and INSERTs. An UPDATE is made for each org the query engine found a row for, and an
 * INSERT for each new org whose bitmap is not empty. It then creates the table if it is missing
 * and runs both batches. The metadata overload resolves the route and table alias from the entity,
 * and it fails with KDBizException when the entity has no metadata.
 */
package kd.bos.bd.engine;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

import org.roaringbitmap.RoaringBitmap;

/**
 * 组织使用关系位图更新引擎：把位图写回 {@code <表名>_BIT}。
 * <p>
 * Null entries and null bitmaps are skipped, and so are orgs that had no row and still have an
 * empty bitmap. The bitmap table is created when it is missing.
 */
public final class BaseDataUseRelUpdateEngine {

    private BaseDataUseRelUpdateEngine() {
    }

    public static void update(Collection<BaseDataUseRelBit> rels, String entity) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        if (null == dt) {
            throw new KDBizException("entity " + entity + " has no metadata.");
        }
        update(rels, DBRoute.of(dt.getDBRouteKey()), dt.getAlias());
    }

    public static void update(Collection<BaseDataUseRelBit> rels, DBRoute route, String tableName) {
        List<Object[]> updates = new ArrayList<>(rels.size());
        List<Object[]> inserts = new ArrayList<>(rels.size());
        for (BaseDataUseRelBit rel : rels) {
            if (null == rel || null == rel.getBit()) {
                continue;
            }
            RoaringBitmap bit = rel.getBit();
            // A stored entry is always rewritten, even when its bitmap became empty. The row then
            // keeps an empty serialization rather than being deleted.
            if (rel.isStored()) {
                // The update parameters are data first, then org id, to match the SET and WHERE
                // placeholders. The insert list below uses the reverse order.
                updates.add(new Object[] {serialize(bit), rel.getOrgId()});
            } else if (!bit.isEmpty()) {
                inserts.add(new Object[] {rel.getOrgId(), serialize(bit)});
            }
        }
        // Returning here means a call with nothing to write never creates the bitmap table.
        if (updates.isEmpty() && inserts.isEmpty()) {
            return;
        }
        String bitTable = createBitTableIfAbsent(route, tableName);
        if (!updates.isEmpty()) {
            DB.executeBatch(route, "update " + bitTable + " set FDATA = ? where FORGID = ?", updates);
        }
        if (!inserts.isEmpty()) {
            DB.executeBatch(route, "insert into " + bitTable + " (FORGID, FDATA) values (?, ?)", inserts);
        }
    }

    /**
     * 位图表不存在时创建，返回位图表名。
     */
    public static String createBitTableIfAbsent(DBRoute route, String tableName) {
        String bitTable = BaseDataUseRelQueryEngine.getBitTableName(tableName);
        // The table has one row per org, with FORGID as the primary key.
        if (!DB.exitsTable(route, bitTable)) {
            DB.execute(route, "CREATE TABLE " + bitTable + " (FORGID BIGINT NOT NULL, FDATA BLOB NOT NULL, CONSTRAINT PK_"
                    + bitTable + " PRIMARY KEY (FORGID))");
        }
        return bitTable;
    }

    static byte[] serialize(RoaringBitmap bit) {
        // runOptimize changes the caller's bitmap representation in place, though not its
        // contents. It runs before the size estimate so that the buffer matches the optimized
        // form.
        bit.runOptimize();
        ByteArrayOutputStream out = new ByteArrayOutputStream(bit.serializedSizeInBytes());
        try (DataOutputStream data = new DataOutputStream(out)) {
            bit.serialize(data);
        } catch (IOException e) {
            // Only the IOException message is kept in the business exception.
            throw new KDBizException(e.getMessage());
        }
        return out.toByteArray();
    }
}
