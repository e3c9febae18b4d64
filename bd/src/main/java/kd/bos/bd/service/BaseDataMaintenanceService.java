/*
 * Fills in the per-org use bitmaps of a base-data table from the data rows themselves. Both public
 * entry points turn their input into DataRow values (id, create org, control strategy, bit index)
 * and pass them to correct. correct collects, per org id, the set of bit indexes that org must
 * see, from creation, from CU-share expansion along the control view, from the old _U table and,
 * for tree data, from parent chains. It then writes every touched org bitmap in one update. The
 * entity field must be set by the constructor or by init before the first overload runs.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料使用关系维护：数据有了位图索引后，补全各组织的位图（{@code <表名>_BIT}）。
 * <p>
 * An org gets the index of a row when it created the row (unless the row is global-share "5"),
 * when it is a CU under the creating org of CU-share data ("6"), or when the old use-relation table
 * {@code <表名>_U} lists it as a use org of the row. For tree data each org also gets the indexes of
 * the row's ancestors, so the org sees whole chains.
 */
public class BaseDataMaintenanceService extends AbstractBaseDataService {

    public BaseDataMaintenanceService() {
    }

    /**
     * The no-arg constructor leaves the entity unset; the second correctOrgUseData overload calls
     * init itself, but the first relies on an earlier init.
     */
    public BaseDataMaintenanceService(String entity) {
        init(entity);
    }

    /**
     * 依赖元数据信息修正这些创建组织的数据。
     */
    public void correctOrgUseData(Set<Long> createOrgIds) throws Exception {
        if (null == createOrgIds || createOrgIds.isEmpty()) {
            return;
        }
        // The route and table name come from the entity metadata; the alias is the physical table
        // whose _U companion correct reads and whose bitmaps it updates.
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        boolean isTreeType = isTreeTypeBaseData(entity);
        String fields = "id, createorg, ctrlstrategy, bitindex";
        List<DataRow> rows = new ArrayList<>(16);
        QFilter[] filters = {new QFilter("createorg", "in", createOrgIds)};
        for (DynamicObject data : QueryServiceHelper.query(entity, fields, filters)) {
            rows.add(new DataRow(data.getLong("id"), data.getLong("createorg"), data.getString("ctrlstrategy"),
                    data.getInt("bitindex")));
        }
        correct(rows, DBRoute.of(dt.getDBRouteKey()), dt.getAlias(), isTreeType);
    }

    /**
     * 依赖传入的参数即可修正数据：数据主键到位图索引。
     */
    public void correctOrgUseData(Map<Long, Integer> idToBitIndex, String entity, DBRoute route, String tableName,
                                  boolean isTreeType) throws Exception {
        if (null == idToBitIndex || idToBitIndex.isEmpty()) {
            return;
        }
        // Switches this instance to the given entity, so the control view read in correct belongs
        // to it; route and table come from the arguments, not from metadata.
        init(entity);
        SqlBuilder builder = new SqlBuilder();
        // Strategy and create org are read from the table, but the bit index comes from the
        // caller's map, so each row carries the caller's index for its id.
        builder.append("select fid, fcreateorgid, fctrlstrategy from ")
                .append(tableName).append(" where ").appendIn("fid", idToBitIndex.keySet().toArray());
        List<DataRow> rows = DB.query(route, builder, rs -> {
            List<DataRow> result = new ArrayList<>(idToBitIndex.size());
            while (rs.next()) {
                long id = rs.getLong("fid");
                // Ids come only from the map's keys, so the lookup always finds its key; a null
                // value there becomes index 0 in DataRow.
                result.add(new DataRow(id, rs.getLong("fcreateorgid"), rs.getString("fctrlstrategy"), idToBitIndex.get(id)));
            }
            return result;
        });
        correct(rows, route, tableName, isTreeType);
    }

    private void correct(List<DataRow> rows, DBRoute route, String tableName, boolean isTreeType) throws Exception {
        if (rows.isEmpty()) {
            return;
        }
        // orgIndexes maps org id to the indexes to add, and its sets drop an index that two
        // sources give the same org. rowById maps _U rows back to their bit index. shareTypeBdMap
        // groups CU-share ("6") indexes by create org.
        Map<Long, Set<Integer>> orgIndexes = new HashMap<>(16);
        Map<Long, DataRow> rowById = new HashMap<>(rows.size());
        Map<Long, List<Integer>> shareTypeBdMap = new HashMap<>(16);
        for (DataRow row : rows) {
            rowById.put(row.id, row);
            // Whether the create org itself gets the index is decided by needWriteBitRel on the
            // row's strategy.
            if (needWriteBitRel(row.ctrlStrategy)) {
                orgIndexes.computeIfAbsent(row.createOrgId, k -> new HashSet<>(16)).add(row.bitIndex);
            }
            if ("6".equals(row.ctrlStrategy)) {
                shareTypeBdMap.computeIfAbsent(row.createOrgId, k -> new ArrayList<>(10)).add(row.bitIndex);
            }
        }
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        // CU-share expansion needs a control view and at least one "6" row.
        // handleShareTypeBaseData fills rel with org-to-index lists, which are merged into
        // orgIndexes. Without a control view, CU-share rows reach orgs only through the other
        // sources.
        if (null != ctrlView && !shareTypeBdMap.isEmpty()) {
            Map<Long, List<Integer>> rel = new HashMap<>(16);
            handleShareTypeBaseData(rel, shareTypeBdMap, (Long) ctrlView.getPkValue());
            rel.forEach((orgId, indexes) -> orgIndexes.computeIfAbsent(orgId, k -> new HashSet<>(16)).addAll(indexes));
        }
        // Each _U row names a data id and a use org. The ids queried are exactly the rowById keys,
        // so every row found has a DataRow.
        for (Map.Entry<Long, Long> useRel : selectUseRel(route, tableName, rowById.keySet())) {
            DataRow row = rowById.get(useRel.getKey());
            orgIndexes.computeIfAbsent(useRel.getValue(), k -> new HashSet<>(16)).add(row.bitIndex);
        }
        // Ancestor expansion runs after all three sources, so parents are added for indexes that
        // came from creation, sharing and the old table alike.
        if (isTreeType) {
            addAncestorIndexes(orgIndexes, route, tableName);
        }
        if (orgIndexes.isEmpty()) {
            return;
        }
        // One bitmap per collected org is loaded, its indexes are added, and all bitmaps are
        // written back in a single call. Example: org 10 with {4, 9} gets bits 4 and 9 set, and
        // bits it already had stay set.
        Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIndexes.keySet(),
                entity, route, tableName);
        orgIndexes.forEach((orgId, indexes) -> useRelBitMap.get(orgId).getBit().add(covertIntegerList2IntArr(indexes)));
        BaseDataUseRelUpdateEngine.update(useRelBitMap.values(), route, tableName);
    }

    /**
     * 旧模型使用关系：数据主键到使用组织。
     */
    private List<Map.Entry<Long, Long>> selectUseRel(DBRoute route, String tableName, Set<Long> dataIds) {
        // The old use-relation table is <table>_U in upper case; when it does not exist there are
        // no old relations and an empty list is returned.
        String useRelTable = (tableName + "_U").toUpperCase();
        if (!DB.exitsTable(route, useRelTable)) {
            return new ArrayList<>(0);
        }
        SqlBuilder builder = new SqlBuilder();
        builder.append("select FDataID, FUseOrgID from ").append(useRelTable).append(" where ")
                .appendIn("FDataID", dataIds.toArray());
        return DB.query(route, builder, rs -> {
            List<Map.Entry<Long, Long>> result = new ArrayList<>(16);
            while (rs.next()) {
                result.add(new java.util.AbstractMap.SimpleEntry<>(rs.getLong("FDataID"), rs.getLong("FUseOrgID")));
            }
            return result;
        });
    }

    /**
     * 树形数据：每个组织补上所见数据的各级上级的索引。
     */
    private void addAncestorIndexes(Map<Long, Set<Integer>> orgIndexes, DBRoute route, String tableName) {
        // Builds a map from child index to parent index for the whole table with a self-join on
        // fparentid; rows without a parent row are not in the map.
        Map<Integer, Integer> parentIndexByIndex = DB.query(route, "select a.fbitindex, p.fbitindex as fparentbitindex from "
                + tableName + " a inner join " + tableName + " p on p.fid = a.fparentid", rs -> {
                    Map<Integer, Integer> result = new HashMap<>(16);
                    while (rs.next()) {
                        result.put(rs.getInt(1), rs.getInt(2));
                    }
                    return result;
                });
        for (Set<Integer> indexes : orgIndexes.values()) {
            // Iterates a copy because the loop adds to the same set. Each walk climbs parent links
            // until there is no parent, the parent index is 0, or the parent is already in the
            // set; that last check also stops walks that meet an earlier chain or a cycle.
            // Example: set {7} with 7->3, 3->1, 1->0 becomes {7, 3, 1}.
            for (Integer index : new ArrayList<>(indexes)) {
                Integer parentIndex = parentIndexByIndex.get(index);
                while (null != parentIndex && parentIndex != 0 && indexes.add(parentIndex)) {
                    parentIndex = parentIndexByIndex.get(parentIndex);
                }
            }
        }
    }

    /**
     * Holds only what correct needs per data row; bitIndex is a primitive, so a missing index is
     * stored as 0.
     */
    private static final class DataRow {
        private final Long id;
        private final Long createOrgId;
        private final String ctrlStrategy;
        private final int bitIndex;

        private DataRow(Long id, Long createOrgId, String ctrlStrategy, Integer bitIndex) {
            this.id = id;
            this.createOrgId = createOrgId;
            this.ctrlStrategy = ctrlStrategy;
            this.bitIndex = null == bitIndex ? 0 : bitIndex;
        }
    }
}
