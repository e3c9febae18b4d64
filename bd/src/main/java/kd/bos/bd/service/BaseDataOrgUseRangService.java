/*
 * Builds QFilter conditions that limit a base-data entity to what given orgs may see, and runs
 * queries with them. Each public filter method goes through buildFilter. buildFilter maps every
 * org to its control unit by walking the org structure of the entity's control view. Depending on
 * the data model, it turns those CUs into a bit-index list, or into an id list plus a create-org
 * condition, and then ORs in the shared strategies. removeDup runs a built filter once and narrows
 * it to one row per master id.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.roaringbitmap.RoaringBitmap;

/**
 * 基础资料组织使用范围服务：组织可见数据的过滤条件与查询。
 * <p>
 * An org sees the data of its control unit (itself when it is a CU, else its nearest superior CU in
 * the control view): on the new model the indexes in the CU's bitmap ({@code <表名>_BIT}), on the
 * old model the rows of {@code <表名>_U} for the CU; on both, global-share data ("5") and the CU's
 * own CU-share data ("6").
 */
public class BaseDataOrgUseRangService {

    private final String entity;

    public BaseDataOrgUseRangService(String entity) {
        if (StringUtils.isEmpty(entity)) {
            throw new KDBizException("the parameters [entity] should not be empty.");
        }
        this.entity = entity;
    }

    public QFilter getBaseDataFilter(Long orgId) {
        // One org gives its CU's range plus shared data, through the same buildFilter path as the
        // list version.
        return buildFilter("", Collections.singletonList(orgId));
    }

    /**
     * 多组织过滤：任一组织可见即可见，逐个组织的条件以 or 相连。isRemoveDup 为 true 时去除重复数据：
     * 同一主档的数据只留一行（范围内有原数据时为原数据，否则为其中一个个性化数据）。
     */
    public QFilter getBaseDataFilter(List<Long> orgIds, boolean isRemoveDup) {
        // With dedup, all orgs are resolved in one buildFilter call and the result becomes an id
        // list. Without it, each org gets its own filter and the filters are ORed; an empty org
        // list then gives "id in" an empty list, which matches no row.
        if (isRemoveDup) {
            return removeDup(buildFilter("", orgIds));
        }
        QFilter filter = null;
        for (Long orgId : orgIds) {
            QFilter orgFilter = buildFilter("", Collections.singletonList(orgId));
            filter = null == filter ? orgFilter : filter.or(orgFilter);
        }
        return null == filter ? new QFilter("id", "in", Collections.emptyList()) : filter;
    }

    /**
     * 引用该基础资料的属性的过滤条件（条件作用在 property 引用的数据上）。
     */
    public QFilter getBaseDataProFilter(Long orgId, String property) {
        // The prefix turns every field into a path through the property, so "bitindex" becomes
        // property + ".bitindex".
        return buildFilter(property + ".", Collections.singletonList(orgId));
    }

    /**
     * 快速过滤条件之一满足，且在组织范围内。
     */
    public QFilter getBaseDataFuzzQueryFilter(List<QFilter> fastFilters, Set<Long> orgIds) {
        // The range is built for all orgs at once. The fast filters are copied, ORed together and
        // ANDed with the range, so fast filters a and b give range and (a or b).
        QFilter rangeFilter = buildFilter("", new ArrayList<>(orgIds));
        if (null == fastFilters || fastFilters.isEmpty()) {
            return rangeFilter;
        }
        QFilter fuzzFilter = fastFilters.get(0).copy();
        for (int i = 1; i < fastFilters.size(); i++) {
            fuzzFilter.or(fastFilters.get(i).copy());
        }
        return rangeFilter.and(fuzzFilter);
    }

    /**
     * 按组织使用范围查询；byDate 时只取查询日期当时已创建的数据。
     */
    public DynamicObjectCollection queryBaseData(Long orgId, QFilter filter, String selectFields, Date queryDate,
                                                 boolean byDate) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(getBaseDataFilter(orgId));
        filters.add(filter);
        // The date bound applies only when byDate is set and a date is given; createtime <= date
        // keeps rows created up to that moment.
        if (byDate && null != queryDate) {
            filters.add(new QFilter("createtime", "<=", queryDate));
        }
        return QueryServiceHelper.query(entity, selectFields, filters.toArray(new QFilter[0]));
    }

    public Map<Object, DynamicObject> queryBaseDataFromCache(Long orgId, QFilter filter, String selectFields) {
        QFilter[] filters = {getBaseDataFilter(orgId), filter};
        // Results come from the business-data cache, keyed by primary key, with the same org range
        // as queryBaseData.
        return BusinessDataServiceHelper.loadFromCache(entity, selectFields, filters);
    }

    /**
     * CU组织返回自身；非CU组织返回控制视图中最近的上级CU组织；都没有时返回 null。
     */
    public Long getSupCtrlUnitIfIsUnCtrlUint(Long orgId) {
        // Walks up the org structure of the control view with one query per level. It returns null
        // when the org is null or 0, has no row in the view, or the walk revisits an org. Example:
        // org 30 (not CU) has parent 20 (not CU), whose parent 10 is a CU, so 10 is returned.
        Long viewId = getCtrlViewId();
        Set<Long> visited = new LinkedHashSet<>(8);
        Long current = orgId;
        while (null != current && current != 0L && visited.add(current)) {
            QFilter[] filters = {new QFilter("view.id", "=", viewId), new QFilter("org.id", "=", current)};
            DynamicObjectCollection rows = QueryServiceHelper.query("bos_org_structure", "parent.id, isctrlunit", filters);
            if (rows.isEmpty()) {
                return null;
            }
            if (rows.get(0).getBoolean("isctrlunit")) {
                return current;
            }
            current = rows.get(0).getLong("parent.id");
        }
        return null;
    }

    public List<Long> getSupCtrlUnitIfIsUnCtrlUint(List<Long> orgIds) {
        // Keeps each CU once, in first-seen order, and drops orgs without a CU, so two orgs under
        // the same CU give one entry.
        Set<Long> cuOrgIds = new LinkedHashSet<>(orgIds.size());
        for (Long orgId : orgIds) {
            Long cuOrgId = getSupCtrlUnitIfIsUnCtrlUint(orgId);
            if (null != cuOrgId) {
                cuOrgIds.add(cuOrgId);
            }
        }
        return new ArrayList<>(cuOrgIds);
    }

    private Long getCtrlViewId() {
        // Without a control view no org can be resolved to a CU, so any filter built for a
        // non-empty org list fails here.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            throw new KDBizException("基础数据管控策略控制视图为空。");
        }
        return (Long) ctrlView.getPkValue();
    }

    private QFilter buildFilter(String prefix, List<Long> orgIds) {
        List<Long> cuOrgIds = getSupCtrlUnitIfIsUnCtrlUint(orgIds);
        QFilter filter;
        // On the new model the bitmaps of all CUs are ORed and their set bits are listed as
        // bitindex values; with no CU the list is empty. On the old model a row qualifies if the
        // _U table lists it for a CU or a CU created it.
        if (BaseDataCommonService.isNewModel(entity)) {
            RoaringBitmap bit = new RoaringBitmap();
            if (!cuOrgIds.isEmpty()) {
                Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(cuOrgIds, entity);
                useRelBitMap.values().forEach(e -> bit.or(e.getBit()));
            }
            List<Integer> indexes = new ArrayList<>(bit.getCardinality());
            bit.forEach((int i) -> indexes.add(i));
            filter = new QFilter(prefix + "bitindex", "in", indexes);
        } else {
            filter = new QFilter(prefix + "id", "in", getOldModelDataIds(cuOrgIds));
            filter.or(new QFilter(prefix + "createorg", "in", cuOrgIds));
        }
        // Global-share data is added for every caller. CU-share data is added only when its create
        // org is one of the resolved CUs, so a CU sees its own "6" data whether or not its bitmap
        // holds the index.
        filter.or(new QFilter(prefix + "ctrlstrategy", "=", "5"));
        if (!cuOrgIds.isEmpty()) {
            filter.or(new QFilter(prefix + "ctrlstrategy", "=", "6").and(new QFilter(prefix + "createorg", "in", cuOrgIds)));
        }
        return filter;
    }

    private QFilter removeDup(QFilter filter) {
        // Without a master-id property there is nothing to group by, and the filter is returned
        // unchanged.
        String masterIdProp = BaseDataServiceHelper.getMasterIdPropName(entity);
        if (StringUtils.isEmpty(masterIdProp)) {
            return filter;
        }
        Map<Long, Long> idByMasterId = new LinkedHashMap<>(16);
        // Rows come ordered by id, and a master id of 0 means the row is its own master. For each
        // master the original (id equals master id) wins; otherwise the first, lowest-id copy is
        // kept. Example: copy 8 of master 12 maps 12 -> 8, then original 12 replaces it with 12 ->
        // 12.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id, " + masterIdProp, new QFilter[] {filter}, "id")) {
            long id = row.getLong("id");
            long masterId = row.getLong(masterIdProp);
            masterId = masterId == 0L ? id : masterId;
            if (id == masterId || !idByMasterId.containsKey(masterId)) {
                idByMasterId.put(masterId, id);
            }
        }
        // The returned filter is a fixed id list taken at call time, not the range condition
        // itself.
        return new QFilter("id", "in", new ArrayList<>(idByMasterId.values()));
    }

    private List<Long> getOldModelDataIds(List<Long> cuOrgIds) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        DBRoute route = DBRoute.of(dt.getDBRouteKey());
        // Old-model relations live in <table>_U in upper case; no CUs or no such table gives an
        // empty id list.
        String useRelTable = (dt.getAlias() + "_U").toUpperCase();
        if (cuOrgIds.isEmpty() || !DB.exitsTable(route, useRelTable)) {
            return new ArrayList<>(0);
        }
        SqlBuilder builder = new SqlBuilder();
        builder.append("select FDataID from ").append(useRelTable).append(" where ").appendIn("FUseOrgID", cuOrgIds.toArray());
        return DB.query(route, builder, rs -> {
            List<Long> ids = new ArrayList<>(16);
            while (rs.next()) {
                ids.add(rs.getLong("FDataID"));
            }
            return ids;
        });
    }
}
