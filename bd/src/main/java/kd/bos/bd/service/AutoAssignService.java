/*
 * Loads the enabled automatic-assignment plans of a base-data entity, their assign-org detail
 * rows, their use-org lists and the saved filter schemes. It turns each scheme into query filters
 * that pick matching base data in status C. assign runs the validator first and passes only the
 * data/org pairs that passed to BaseDataServiceHelper.assign, tagging the thread-local log with
 * the plan detail id. saveAssignResult replaces earlier result records for that detail with one
 * summary, and updateExecuteTime stamps the plans. Lookups return plain id lists and maps keyed by
 * detail id, so the output of one feeds the next.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.pojo.AutoAssignPlanDetail;
import kd.bos.bd.validator.AutoAssignValidator;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Stateless: its only fields are static string constants, so one instance can serve any number of
 * calls.
 */
public class AutoAssignService {

    private static final String ENTITY_ID = "entityId";
    private static final String APP_ID = "appId";
    public static final String FILTER_CONDITION = "filterCondition";
    /**
     * 主数据过滤条件
     */
    public static final String ENTITY_FILTER_CONDITION = "bd_filtercondition";
    /**
     * 方案明细表
     */
    public static final String PLAN_DETAIL = "planDetail";
    /**
     * 自动分配实体标识
     */
    public static final String ENTITY_BD_AUTO_ASSIGN = "bd_autoassign";
    private static final String FIELD_ENTRY_ID = "fEntryId";
    private static final String ENABLE = "enable";
    private static final String EXECUTE_TIME = "executeTime";
    private static final String ENTITY_ORG_STRUCTURE = "bos_org_structure";
    private static final String RESULT = "result";
    private static final String PLAN_DETAIL_ID = "planDetailId";
    private static final String AUTO_ASSIGN_RESULT = "bd_autoassign_result";
    private static final String SAVE = "save";
    private static final String DELETE = "delete";

    /**
     * 根据过滤条件获取匹配的基础资料ID
     */
    public List<Long> getBaseDataMatch(String entityId, Long assignOrgId, String filterCondition, String ctrlStrategy) {
        // The result has one id per queried row and is empty when nothing matches every filter.
        List<QFilter> qFilters = getConditionQFilters(entityId, filterCondition, assignOrgId, ctrlStrategy);
        DynamicObjectCollection dataCol = QueryServiceHelper.query(entityId, "id", qFilters.toArray(new QFilter[0]));
        List<Long> matchDataIds = new ArrayList<>(dataCol.size());
        dataCol.forEach(data -> matchDataIds.add(data.getLong("id")));
        return matchDataIds;
    }

    /**
     * 根据过滤条件在指定数据范围内获取匹配的基础资料ID
     */
    public List<Long> getBaseDataMatch(String entityId, Long assignOrgId, String filterCondition, String ctrlStrategy, Set<Long> dataIds) {
        List<QFilter> qFilters = getConditionQFilters(entityId, filterCondition, assignOrgId, ctrlStrategy);
        // Adds an id restriction, so the result holds only ids from dataIds that also satisfy
        // every other filter.
        qFilters.add(new QFilter("id", "in", dataIds));
        DynamicObjectCollection dataCol = QueryServiceHelper.query(entityId, "id", qFilters.toArray(new QFilter[0]));
        List<Long> matchDataIds = new ArrayList<>(dataCol.size());
        dataCol.forEach(data -> matchDataIds.add(data.getLong("id")));
        return matchDataIds;
    }

    /**
     * Builds the filters that are combined for matching: the parsed saved scheme, the assign org's
     * use-range filter, the control strategy and status C. An empty filterStr adds no scheme
     * filter, and a null ctrlStrategy adds no strategy filters.
     */
    public List<QFilter> getConditionQFilters(String entityId, String filterStr, Long assignOrgId, String ctrlStrategy) {
        List<QFilter> qFilters = new ArrayList<>(10);
        // The string is FilterCondition JSON; FilterBuilder resolves it against the entity's
        // metadata into a single QFilter.
        FilterCondition condition = StringUtils.isEmpty(filterStr) ? null : SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        if (condition != null) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityId);
            FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
            filterBuilder.buildFilter();
            qFilters.add(filterBuilder.getQFilter());
        }
        // assignOrgId must not be null, because it is unboxed for this comparison; the value 0
        // skips the use-range filter entirely.
        if (0L != assignOrgId) {
            QFilter useRangeQFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, assignOrgId);
            // The helper may return null, and in that case no use-range restriction is applied.
            if (null != useRangeQFilter) {
                qFilters.add(useRangeQFilter);
            }
        }

        if (null != ctrlStrategy) {
            qFilters.add(new QFilter("ctrlstrategy", "=", ctrlStrategy));
            // Strategy "2" also requires the assign org as creator and a row whose id equals its
            // own master-id property.
            if (ctrlStrategy.equals("2")) {
                String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
                qFilters.add(new QFilter("createorg", "=", assignOrgId));
                // The property name is placed into the expression text, so the comparison is field
                // to field rather than against a constant.
                qFilters.add(QFilter.of(String.format("id = %s", masterIdPropName)));
            }
        }

        // 只匹配状态为C的基础资料
        qFilters.add(new QFilter("status", "=", "C"));
        return qFilters;
    }

    /**
     * 获取主数据筛选方案集合
     */
    public Map<Long, String> getFilterConditionMap(List<Long> filterConditionIds) {
        // Scheme ids that are not found are simply absent from the map, and duplicate ids in the
        // input give one entry.
        String selectFields = "id,name,filterCondition";
        DynamicObjectCollection filterConditions = QueryServiceHelper.query(ENTITY_FILTER_CONDITION, selectFields
                , new QFilter[]{new QFilter("id", "in", filterConditionIds)});
        Map<Long, String> filterConditionMap = new HashMap<>(filterConditions.size());
        for (DynamicObject filter : filterConditions) {
            Long filterConditionId = filter.getLong("id");
            String filterCondition = filter.getString(FILTER_CONDITION);
            filterConditionMap.put(filterConditionId, filterCondition);
        }
        return filterConditionMap;
    }

    /**
     * 获取自动分配方案集合
     */
    public DynamicObjectCollection getAutoAssignPlan(String entityId) {
        //动态对象返回
        List<String> selectFieldList = Arrays.asList(
                "id", "number", "name"
                , "ctrlstrategy"
                , ENABLE
                , PLAN_DETAIL
                , APP_ID
                , EXECUTE_TIME
                , ENTITY_ID);
        // Only enabled plans of this entity are returned, with one row per plan detail entry
        // because planDetail is selected.
        QFilter entityQFilter = new QFilter(ENTITY_ID, "=", entityId);
        QFilter enableQFilter = new QFilter(ENABLE, "=", Boolean.TRUE);
        QFilter[] qFilters = {entityQFilter, enableQFilter};
        String selectFields = selectFieldList.stream().collect(Collectors.joining(","));
        return QueryServiceHelper.query(ENTITY_BD_AUTO_ASSIGN, selectFields, qFilters);
    }

    /**
     * 按主键获取自动分配方案
     */
    public DynamicObject getAutoAssignPlanById(Long autoPlanKey) {
        //动态对象返回
        List<String> selectFieldList = Arrays.asList(
                "id", "number", "name"
                , "ctrlstrategy"
                , ENABLE
                , PLAN_DETAIL
                , APP_ID
                , EXECUTE_TIME
                , ENTITY_ID);
        QFilter idQFilter = new QFilter("id", "=", autoPlanKey);
        QFilter[] qFilters = {idQFilter};
        String selectFields = selectFieldList.stream().collect(Collectors.joining(","));
        // Returns a single row for the key; the field list matches the other plan queries so
        // callers can read the same properties.
        return QueryServiceHelper.queryOne(ENTITY_BD_AUTO_ASSIGN, selectFields, qFilters);
    }

    /**
     * 按主键集合获取自动分配方案
     */
    public DynamicObjectCollection getAutoAssignPlanById(List<Long> autoPlanKeys) {
        //动态对象返回
        List<String> selectFieldList = Arrays.asList(
                "id", "number", "name"
                , "ctrlstrategy"
                , ENABLE
                , PLAN_DETAIL
                , APP_ID
                , EXECUTE_TIME
                , ENTITY_ID);
        QFilter idQFilter = new QFilter("id", "in", autoPlanKeys);
        QFilter[] qFilters = {idQFilter};
        String selectFields = selectFieldList.stream().collect(Collectors.joining(","));
        return QueryServiceHelper.query(ENTITY_BD_AUTO_ASSIGN, selectFields, qFilters);
    }

    /**
     * 获取分配机构明细
     *
     * @return 方案主键，方案分录主键，是否判断下级标识，数据匹配方案，分配备注，分配机构，序号
     */
    public Map<Long, List<AutoAssignPlanDetail>> getPlanDetailMap(List<Long> planIds) {
        SqlBuilder querySql = new SqlBuilder();
        // Reads every assign-org row of the given plans; an empty planIds list still builds the IN
        // clause from no values.
        querySql.append("select fid,fentryid,fisconcludesub,ffiltercondition,fremark,fassignorgid,fseq from t_bd_autoassign_assignorg where ");
        querySql.appendIn("fid", planIds.toArray());
        return DB.query(DBRoute.base, querySql, res -> {
            Map<Long, List<AutoAssignPlanDetail>> tempMap = new HashMap<>(16);
            while (res.next()) {
                Long id = res.getLong(1);
                Long entryId = res.getLong(2);
                Boolean isConcludeSub = res.getBoolean(3);
                // A missing scheme reads as 0, which getFilterConditionIds later drops.
                Long filterConditionId = res.getLong(4);
                String remark = res.getString(5);
                Long assignOrgId = res.getLong(6);
                int seq = res.getInt(7);
                // Groups by fentryid, not fid, so each key is a detail entry id; this is the value
                // that getFilterConditionIds looks up through a plan's planDetail field.
                List<AutoAssignPlanDetail> autoAssignPlanDetails = tempMap.get(entryId);
                if (null == autoAssignPlanDetails) {
                    autoAssignPlanDetails = new ArrayList<>(10);
                }
                AutoAssignPlanDetail planDetail = new AutoAssignPlanDetail(id, entryId, isConcludeSub, filterConditionId, remark, assignOrgId, seq);
                autoAssignPlanDetails.add(planDetail);
                tempMap.put(entryId, autoAssignPlanDetails);
            }
            return tempMap;
        });
    }

    /**
     * 获取数据匹配ID集合
     */
    public List<Long> getFilterConditionIds(DynamicObjectCollection autoAssignPlans, Map<Long, List<AutoAssignPlanDetail>> planDetailMap) {
        // With no plans or no details there is nothing to collect, so an empty list comes back.
        if (CollectionUtils.isEmpty(autoAssignPlans) || CollectionUtils.isEmpty(planDetailMap)) {
            return new ArrayList<>(1);
        }
        List<Long> filterConditionIds = new ArrayList<>(10);
        for (DynamicObject autoAssignPlan : autoAssignPlans) {
            // Each plan row carries one detail entry id, which is matched to the keys built in
            // getPlanDetailMap.
            List<AutoAssignPlanDetail> planDetails = planDetailMap.get(autoAssignPlan.getLong(PLAN_DETAIL));
            if (CollectionUtils.isEmpty(planDetails)) {
                continue;
            }
            for (AutoAssignPlanDetail planDetail : planDetails) {
                long filterConditionId = planDetail.getFilterConditionId();
                // Details without a scheme (id 0) are skipped; the same scheme used by two details
                // appears twice, which the IN query in getFilterConditionMap absorbs.
                if (0L != filterConditionId) {
                    filterConditionIds.add(filterConditionId);
                }
            }
        }
        return filterConditionIds;
    }

    /**
     * 获取使用组织范围
     */
    public Map<Long, List<Long>> getPlanDetailIdUseOrgIdMap(List<Object> planDetailIds) {
        SqlBuilder querySql = new SqlBuilder();
        querySql.append("select fentryid,fbasedataid from t_bd_autoassign_useorg where ");
        // Expects entry ids such as those from getPlanDetailIds; rows are grouped per entry id
        // into that entry's use-org list.
        querySql.appendIn("fEntryId", planDetailIds);
        return DB.query(DBRoute.base, querySql, res -> {
            Map<Long, List<Long>> tempMap = new HashMap<>(16);
            while (res.next()) {
                Long plainDetailId = res.getLong(1);
                Long useOrgId = res.getLong(2);
                List<Long> useOrgIds = tempMap.get(plainDetailId);
                if (null == useOrgIds) {
                    useOrgIds = new ArrayList<>(10);
                }
                useOrgIds.add(useOrgId);
                tempMap.put(plainDetailId, useOrgIds);
            }
            return tempMap;
        });
    }

    public void updateExecuteTime(List<Long> autoAssignPlanIds) {
        // An empty or null list issues no SQL.
        if (CollectionUtils.isEmpty(autoAssignPlanIds)) {
            return;
        }
        List<Object[]> paramList = new ArrayList<>(autoAssignPlanIds.size());
        for (Long id : autoAssignPlanIds) {
            // Each plan gets its own timestamp taken while the batch is built, and all rows go to
            // the database in one batch.
            paramList.add(new Object[]{new Date(), id});
        }
        String updateSQL = "update t_bd_autoassign set fexecuteTime = ? where fid = ?;";
        DB.executeBatch(DBRoute.base, updateSQL, paramList);
    }

    /**
     * 获取方案明细ID集合
     */
    public List<Object> getPlanDetailIds(DynamicObjectCollection autoAssignPlans) {
        // One id per plan row, in row order, taken from the planDetail field read by the plan
        // queries.
        List<Object> planDetailIds = new ArrayList<>(autoAssignPlans.size());
        for (DynamicObject autoAssignPlan : autoAssignPlans) {
            Long planDetailId = autoAssignPlan.getLong(PLAN_DETAIL);
            planDetailIds.add(planDetailId);
        }
        return planDetailIds;
    }

    /**
     * 获取指定视图下已启用的管控单元组织ID
     */
    public List<Long> getCuOrgIds(Long viewId, List<Long> orgIds) {
        // Keeps only orgs that are enabled control units in the given view, so the result can be
        // shorter than orgIds.
        QFilter orgQFilter = new QFilter("org", "in", orgIds);
        QFilter viewQFilter = new QFilter("view.id", "=", viewId);
        QFilter ctrlUnitQFilter = new QFilter("isCtrlUnit", "=", Boolean.TRUE);
        QFilter enableQFilter = new QFilter(ENABLE, "=", Boolean.TRUE);
        QFilter[] qFilters = {orgQFilter, viewQFilter, ctrlUnitQFilter, enableQFilter};
        List<Long> cuOrgIds = new ArrayList<>(orgIds.size());
        ORM ormOV = ORM.create();
        // Rows come back ordered by longnumber, and try-with-resources closes the DataSet even if
        // reading fails.
        try (DataSet ds = ormOV.queryDataSet(AutoAssignService.class.getName(), ENTITY_ORG_STRUCTURE, "org.id", qFilters, "longnumber")) {
            for (Row row : ds) {
                Long orgId = row.getLong("org.id");
                if (null != orgId) {
                    cuOrgIds.add(orgId);
                }
            }
        }
        return cuOrgIds;
    }

    /**
     * 保存分配数据
     * <p>
     * {@link BaseDataServiceHelper#assign(String, Long, String, Set, Set)},返回分配异常及未通过的信息
     */
    public BaseDataResponse assign(String entityId, Long assignOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds, Long planDetailId) {
        // Set before validation and assignment so later log writes see the auto-assign source; it
        // overwrites any earlier map on this thread.
        setAssignLogTypeAndSource(planDetailId);
        BaseDataResponse response = new AutoAssignValidator().validateAssignData(entityId, assignOrgId, appId, dataIds, orgIds);

        // If every pair passed, a single bulk call assigns every data id to every org.
        if (response.isSuccess()) {
            BaseDataServiceHelper.assign(entityId, assignOrgId, appId, dataIds, orgIds);
            return response;
        }
        //分配数据
        Set<Long> assignDataIds = new HashSet<>(dataIds.size());
        //分配组织
        Set<Long> assignOrgIds = new HashSet<>(orgIds.size());
        // Maps each data id that failed to its failing org ids and their messages.
        Map<Long, Map<Long, String>> dataOfUnPass = response.getResult();
        // A failed response without per-pair detail assigns nothing and is returned as is.
        if (CollectionUtils.isEmpty(dataOfUnPass)) {
            return response;
        }
        // Data with no failures joins one bulk call; data with some failed orgs is assigned alone
        // to the rest. E.g. data {1,2}, orgs {A,B}, result {2:{B:msg}}: data 1 goes in bulk to
        // {A,B}, data 2 alone to {A}.
        for (Long dataId : dataIds) {
            Set<Long> unPassDataIds = dataOfUnPass.keySet();
            if (!unPassDataIds.contains(dataId)) {
                assignDataIds.add(dataId);
                // Adding the full org set again each time is harmless because it is a set.
                assignOrgIds.addAll(orgIds);
                continue;
            }
            //找到分配完成及分配失败的数据
            Map<Long, String> tempOrgMap = dataOfUnPass.get(dataId);
            // A failed data id without org detail is neither assigned nor counted as passing.
            if (CollectionUtils.isEmpty(tempOrgMap)) {
                continue;
            }
            Set<Long> unPassOrgIds = tempOrgMap.keySet();
            Set<Long> passOrgIds = new HashSet<>(orgIds);
            passOrgIds.removeAll(unPassOrgIds);
            // If every org failed for this data id, no call is made for it.
            if (!CollectionUtils.isEmpty(passOrgIds)) {
                Set<Long> tempDataIds = new HashSet<>();
                tempDataIds.add(dataId);
                BaseDataServiceHelper.assign(entityId, assignOrgId, appId, tempDataIds, passOrgIds);
            }
        }

        // The bulk call runs only when at least one data id passed for all orgs.
        if (!CollectionUtils.isEmpty(assignDataIds) && (!CollectionUtils.isEmpty(assignOrgIds))) {
            BaseDataServiceHelper.assign(entityId, assignOrgId, appId, assignDataIds, assignOrgIds);
        }
        // The validator's response is returned even after partial assignment, so the caller still
        // sees every failed pair.
        return response;
    }

    private void setAssignLogTypeAndSource(Long planDetailId) {
        Map<String, Object> threadLocalMap = new HashMap<>(2);
        threadLocalMap.put("source", BDCtrlOperateSource.AUTO_ASSIGN.getValue());
        threadLocalMap.put("operateSourceId", planDetailId);
        BDCtrlLogHelper.THREAD_LOCAL.set(threadLocalMap);
    }

    /**
     * 保存分配结果
     */
    public void saveAssignResult(String entityId, Long planDetailId, List<BaseDataResponse> assignResults, DynamicObject autoAssignPlan) {
        // Without a plan nothing is saved and earlier results stay untouched.
        if (autoAssignPlan == null) {
            return;
        }
        // Deletes older records first, so only this run's record remains for the detail.
        deleteHistoryExecute(planDetailId);
        DynamicObject autoAssignResult = BusinessDataServiceHelper.newDynamicObject(AUTO_ASSIGN_RESULT);
        String number = autoAssignPlan.getString("number");
        String name = autoAssignPlan.getString("name");
        autoAssignResult.set("number", number);
        autoAssignResult.set("name", name);
        // The message sums the failures of every response passed for this detail.
        autoAssignResult.set(RESULT, getAssignMessage(assignResults));
        autoAssignResult.set(PLAN_DETAIL_ID, planDetailId);
        autoAssignResult.set(ENTITY_ID, entityId);
        autoAssignResult.set(EXECUTE_TIME, new Date());
        OperationServiceHelper.executeOperate(SAVE, AUTO_ASSIGN_RESULT, new DynamicObject[]{autoAssignResult}, OperateOption.create());
    }

    /**
     * 返回分配提示信息
     */
    private String getAssignMessage(List<BaseDataResponse> assignResults) {
        // Success only if every response succeeded; an empty list also counts as success.
        boolean isSuccess = true;
        for (BaseDataResponse assignResult : assignResults) {
            if (!assignResult.isSuccess()) {
                isSuccess = false;
                break;
            }
        }
        if (isSuccess) {
            return ResManager.loadKDString("分配成功", "AutoAssignService_0", "bos-bd-business", new Object[0]);
        }
        // Sums failed pairs over all responses, e.g. results {1:{A,B}} and {2:{A}} give 3; a
        // failed response without a result map adds its error text instead.
        long failSize = 0L;
        StringBuilder errorMsgSbd = new StringBuilder();
        for (BaseDataResponse assignResult : assignResults) {
            Map<Long, Map<Long, String>> result = assignResult.getResult();
            if (CollectionUtils.isEmpty(result)) {
                errorMsgSbd.append(assignResult.getErrorMsg());
                continue;
            }
            failSize += result.values().parallelStream().map(Map::size).mapToLong(Long::valueOf).sum();
        }
        // With no counted pairs the joined error texts are returned, otherwise the count is put
        // into the localized message.
        return 0L == failSize ? errorMsgSbd.toString() : String.format(ResManager.loadKDString("分配完成，共失败%s条数据", "AutoAssignService_1", "bos-bd-business", new Object[0]), failSize);
    }

    /**
     * 同一个子步骤，只保留最近一次的任务执行结果
     */
    private void deleteHistoryExecute(Long planDetailId) {
        // Finds every stored result of this detail by id and removes them through the delete
        // operation, but only when any exist.
        DynamicObjectCollection autoAssignResults = QueryServiceHelper.query(AUTO_ASSIGN_RESULT, "id"
                , new QFilter[]{new QFilter(PLAN_DETAIL_ID, "=", planDetailId)});
        List<Long> ids = new ArrayList<>(autoAssignResults.size());
        if (!autoAssignResults.isEmpty()) {
            autoAssignResults.forEach(autoAssignResult -> ids.add(autoAssignResult.getLong("id")));
            OperationServiceHelper.executeOperate(DELETE, AUTO_ASSIGN_RESULT, ids.toArray(), OperateOption.create());
        }
    }
}
