/*
 * Runs auto-assignment of base data when a base-data entity event arrives. It loads the entity's
 * auto-assign plans and their detail rows. For each detail it matches only the changed records
 * against that detail's filter condition and assigns the matches to the detail's use orgs,
 * widening them to subordinate orgs when the detail asks for it. Each assignment is done in one
 * call or split into pages whose record × org count stays under a per-model limit. The results are
 * saved for each detail, then the execute time of each plan that was processed is updated. A
 * single AutoAssignService held in a field serves every step after the initial plan lookup.
 */
package kd.bos.bd.subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.pojo.AutoAssignPlanDetail;
import kd.bos.bd.service.AutoAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 基础资料自动分配事件服务插件
 */
public class BaseDataAutoAssignPlugin implements IEventServicePlugin {
    private static final Log LOGGER = LogFactory.getLog(BaseDataAutoAssignPlugin.class);

    /**
     * Field keys read from each plan object: the app id passed to assign, and the value used to
     * look up the plan's detail rows in the detail map.
     */
    private static final String APP_ID = "appId";
    private static final String PLAN_DETAIL = "plandetail";

    // 每批次处理数据量
    private static final int ASSIGN_BATCH_NUM_NEW_MODEL = 5 * 10_000 * 1000;
    /**
     * Per-call limit on records × use orgs: 100,000 for entities that BaseDataCommonService does
     * not report as new model, and 50,000,000 for new-model entities.
     */
    private static final int ASSIGN_BATCH_NUM_OLD_MODEL = 10 * 10_000;

    /**
     * Shared by all private steps of one event; it holds no per-event data in this code, since
     * every call passes its inputs explicitly.
     */
    private final AutoAssignService autoAssignService = new AutoAssignService();

    /**
     * This override and the next two only delegate to the interface defaults; all real work
     * happens in handleEvent.
     */
    @Override
    public Object compensateEvent(KDBizEvent evt) {
        return IEventServicePlugin.super.compensateEvent(evt);
    }

    @Override
    public Map<String, List<Long>> calculateUserIds(KDBizEvent evt) {
        return IEventServicePlugin.super.calculateUserIds(evt);
    }

    @Override
    public Map<String, String> buildBillUrl(KDBizEvent evt) {
        return IEventServicePlugin.super.buildBillUrl(evt);
    }

    /**
     * The event is cast to EntityEvent, so any other event type throws ClassCastException. Its
     * business keys are record ids as strings, parsed to Long further down. After assignment
     * finishes, the interface default result is returned.
     */
    @Override
    public Object handleEvent(KDBizEvent evt) {
        String entityId = ((EntityEvent) evt).getEntityNumber();
        List<String> businessKeys = ((EntityEvent) evt).getBusinesskeys();

        // 查询配置的自动分配方案
        DynamicObjectCollection autoAssignPlans = new AutoAssignService().getAutoAssignPlan(entityId);
        // Plans are loaded here, but emptiness of the plans, the control view and the filter
        // conditions is checked inside executeAutoAssign.
        executeAutoAssign(entityId, autoAssignPlans, businessKeys);

        return IEventServicePlugin.super.handleEvent(evt);
    }

    /**
     * 执行自动分配
     *
     * @param entityId        基础资料标识
     * @param autoAssignPlans 配置的自动分配方案
     * @param businessKeys    业务主键
     */
    private void executeAutoAssign(String entityId, DynamicObjectCollection autoAssignPlans, List<String> businessKeys) {
        // The control view is fetched before the empty-plan check. Its id is later needed to
        // expand use orgs to their subordinates, so a missing view stops the whole run.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        if (autoAssignPlans.isEmpty() || null == ctrlView) {
            LOGGER.info("BaseDataAutoAssignPlugin end cause by: autoAssignPlans is empty or ctrlView is null.");
            return;
        }
        // viewId is passed unchanged to every detail so subordinate-org expansion uses the
        // entity's own control view.
        Long viewId = ctrlView.getLong("id");

        // 得到自动分配方案主表关联的分配明细Id集合
        List<Object> planDetailIds = autoAssignService.getPlanDetailIds(autoAssignPlans);
        // 查询得到配置的自动分配明细信息
        List<Long> planIds = new ArrayList<>(autoAssignPlans.size());
        // Detail rows are queried in one batch for all plans, keyed so they can be picked up per
        // plan inside the loop below.
        autoAssignPlans.forEach(plan -> planIds.add(plan.getLong("id")));
        Map<Long, List<AutoAssignPlanDetail>> planDetailMap = autoAssignService.getPlanDetailMap(planIds);

        // If no detail has a filter condition, nothing is assigned and plan execute times are not
        // updated either.
        List<Long> filterConditionIds = autoAssignService.getFilterConditionIds(autoAssignPlans, planDetailMap);
        // 过滤条件为空或变更的业务主键集合为空则不执行
        if (CollectionUtils.isEmpty(filterConditionIds) || CollectionUtils.isEmpty(businessKeys)) {
            LOGGER.info("BaseDataAutoAssignPlugin end cause by: filterConditionIds or dataId is empty.");
            return;
        }
        // Condition id → condition text, looked up per detail; a detail whose id is missing gets a
        // null condition passed on to getBaseDataMatch.
        Map<Long, String> filterConditionMap = autoAssignService.getFilterConditionMap(filterConditionIds);

        // 根据自动分配明细标识查询使用组织，格式为：关联的自动分配方案分录标识 - 使用组织Id集合
        Map<Long, List<Long>> planDetailIdUseOrgIdMap = autoAssignService.getPlanDetailIdUseOrgIdMap(planDetailIds);

        // Collects only plans that actually had detail rows; only these get their execute time
        // updated at the end.
        List<Long> autoAssignPlanIds = new ArrayList<>(autoAssignPlans.size());
        for (DynamicObject autoAssignPlan : autoAssignPlans) {
            // 根据分配方案表头标识，查询得到 配置的自动分配明细信息
            List<AutoAssignPlanDetail> planDetails = planDetailMap.get(autoAssignPlan.getLong(PLAN_DETAIL));
            // A plan with no detail rows is skipped; despite the log text the loop continues with
            // the next plan.
            if (CollectionUtils.isEmpty(planDetails)) {
                LOGGER.info("BaseDataAutoAssignPlugin end cause by: planDetails is empty.");
                continue;
            }
            // 执行自动分配明细
            executeAutoAssignDetail(entityId, businessKeys, viewId, filterConditionMap, planDetailIdUseOrgIdMap,
                    autoAssignPlan, planDetails);
            // Added only after all details ran; an exception from a detail propagates and also
            // skips updateExecuteTime for every plan.
            autoAssignPlanIds.add(autoAssignPlan.getLong("id"));
        }
        // Called even when the list is empty, for example when no plan had detail rows.
        autoAssignService.updateExecuteTime(autoAssignPlanIds);
    }

    /**
     * 执行自动分配明细
     *
     * @param entityId                基础资料标识
     * @param businessKeys            业务主键
     * @param viewId                  ctrlview的标识
     * @param filterConditionMap      过滤条件标识和内容集合
     * @param planDetailIdUseOrgIdMap 关联的自动分配方案分录Id和使用组织Id集合
     * @param autoAssignPlan          自动分配方案
     * @param planDetails             配置的自动分配明细
     */
    private void executeAutoAssignDetail(String entityId, List<String> businessKeys, Long viewId,
                                         Map<Long, String> filterConditionMap, Map<Long, List<Long>> planDetailIdUseOrgIdMap,
                                         DynamicObject autoAssignPlan, List<AutoAssignPlanDetail> planDetails) {
        // App id and control strategy are plan-level values shared by all of this plan's details.
        String appId = autoAssignPlan.getString(APP_ID);
        String ctrlStrategy = autoAssignPlan.getString("ctrlstrategy");
        for (AutoAssignPlanDetail planDetail : planDetails) {
            // 分配Id关联分录、过滤条件、分配组织
            long planDetailId = planDetail.getEntryId();
            // A detail links three things: its entry id (key for use orgs and assign history), a
            // filter condition and the org that assigns.
            long filterConditionId = planDetail.getFilterConditionId();
            long assignOrgId = planDetail.getAssignOrgId();
            // 根据分配组织和条件，查询匹配的符合分配的基础资料集合
            String filterCondition = filterConditionMap.get(filterConditionId);
            // Rebuilt for every detail from the event keys. Long.valueOf throws
            // NumberFormatException on a non-numeric key, and duplicate keys collapse in the set.
            Set<Long> dataIds = new HashSet<>(businessKeys.size());
            businessKeys.forEach(businessKey -> dataIds.add(Long.valueOf(businessKey)));
            // Passing dataIds limits matching to the records named by the event, unlike the
            // scheduled task, which matches all data.
            List<Long> baseDataIdsMatch = autoAssignService.getBaseDataMatch(entityId, assignOrgId,
                    filterCondition, ctrlStrategy, dataIds);
            // 根据自动分配明细标识查询使用组织
            List<Long> useOrgIds = planDetailIdUseOrgIdMap.get(planDetailId);

            // Boolean.TRUE.equals treats a null flag as false. When the flag is true, the use orgs
            // are replaced by all subordinates under viewId and then narrowed by getCuOrgIds.
            if (Boolean.TRUE.equals(planDetail.isContainSubordinate())) {
                useOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, useOrgIds, true, false);
                useOrgIds = autoAssignService.getCuOrgIds(viewId, useOrgIds);
            }
            // 如果查询得的数据不为空，则执行分配
            if (!CollectionUtils.isEmpty(baseDataIdsMatch)) {
                // Details with no matching record are skipped without saving any history.
                assignBatchHandle(entityId, assignOrgId, appId, baseDataIdsMatch, useOrgIds, planDetailId, autoAssignPlan);
            }
        }
    }

    /**
     * 分配批量处理
     *
     * @param entityId      基础资料标识
     * @param assignOrgId   分配组织Id
     * @param appId         应用所属 的appid
     * @param dataIds       基础资料的数据包
     * @param useOrgIds     使用组织列表
     * @param planDetailId  方案分录id
     * @param autoAssignPlan 自动分配方案
     */
    public void assignBatchHandle(String entityId, long assignOrgId, String appId, List<Long> dataIds,
                                  List<Long> useOrgIds, Long planDetailId, DynamicObject autoAssignPlan) {
        // The product is computed as long so large record and org counts cannot overflow int.
        // Example: 3,000 records × 40 orgs = 120,000, which exceeds the old-model limit of 100,000
        // and goes to paging.
        long currentNum = (long) dataIds.size() * useOrgIds.size();
        int assignBatchNum = BaseDataCommonService.isNewModel(entityId)
                ? ASSIGN_BATCH_NUM_NEW_MODEL : ASSIGN_BATCH_NUM_OLD_MODEL;
        // At or under the limit, one assign call covers all pairs; sets drop duplicate record and
        // org ids.
        if (currentNum <= assignBatchNum) {
            // One response is saved as a single-element list, so history is one record for the
            // detail covering many orgs and records.
            BaseDataResponse assignResult = autoAssignService.assign(entityId, assignOrgId, appId, new HashSet<>(dataIds),
                    new HashSet<>(useOrgIds), planDetailId);
            // 保存自动分配一条多组织历史记录，多条基础数据
            autoAssignService.saveAssignResult(entityId, planDetailId, Collections.singletonList(assignResult), autoAssignPlan);
        } else {
            // Paging is reached only when the product exceeds the limit, so useOrgIds is non-empty
            // there.
            assignBatchHandleByData(entityId, assignOrgId, appId, dataIds, useOrgIds, planDetailId, autoAssignPlan);
        }
    }

    /**
     * 分配时批处理，按数据分批处理
     *
     * @param entityId      基础资料标识
     * @param assignOrgId   分配组织Id
     * @param appId         应用所属 的appid
     * @param dataIds       基础资料的数据包
     * @param orgIdList     使用组织列表
     * @param planDetailId  当前分配方案的明细id
     * @param autoAssignPlan 自动分配方案
     */
    private void assignBatchHandleByData(String entityId, long assignOrgId, String appId, List<Long> dataIds,
                                         List<Long> orgIdList, Long planDetailId, DynamicObject autoAssignPlan) {
        // The limit is recomputed from the same model check, so it equals the one the caller
        // compared against.
        int assignBatchNum = BaseDataCommonService.isNewModel(entityId)
                ? ASSIGN_BATCH_NUM_NEW_MODEL : ASSIGN_BATCH_NUM_OLD_MODEL;
        // Duplicate org ids are removed before sizing pages, so the page size reflects distinct
        // orgs.
        Set<Long> orgIds = new HashSet<>(orgIdList);

        // Records per page = limit / distinct orgs, so each call stays within the limit. Example:
        // 100,000 / 40 = 2,500 records per page.
        int pageSize = assignBatchNum / orgIds.size();
        // Tree entities are paged by whole subtrees so parents and their descendants are assigned
        // in the same call.
        if (BaseDataCommonService.isTreeType(entityId)) {
            batchExecuteAssignTreeData(orgIds, entityId, dataIds, pageSize, assignOrgId, appId, planDetailId, autoAssignPlan);
        } else {
            int size = dataIds.size();
            // Ceiling division. Example: 3,000 records with page size 2,500 give 2 pages.
            int totalPage = size % pageSize > 0 ? (size / pageSize) + 1 : size / pageSize;

            List<BaseDataResponse> assignResults = new ArrayList<>(totalPage);
            for (int pageNo = 1; pageNo <= totalPage; pageNo++) {
                // Page 1 covers indexes [0, 2500) and page 2 covers [2500, 3000); toIndex is
                // capped at the list size for the last page.
                int fromIndex = (pageNo - 1) * pageSize;
                int toIndex = Math.min(pageNo * pageSize, size);
                Set<Long> values = new HashSet<>(dataIds.subList(fromIndex, toIndex));
                // Every page is assigned to the full org set; the responses are gathered and saved
                // together once all pages are done.
                BaseDataResponse assignResult = autoAssignService.assign(entityId, assignOrgId, appId, values,
                        orgIds, planDetailId);
                assignResults.add(assignResult);
            }
            // 保存自动校验的历史记录，以方案（多组织）匹配的基础数据为基础保存
            autoAssignService.saveAssignResult(entityId, planDetailId, assignResults, autoAssignPlan);
        }
    }

    /**
     * 分批次处理树形结构基础数据的分配
     *
     * @param orgIds       使用组织列表
     * @param entityId     基础资料标识
     * @param dataIds      基础资料的数据包
     * @param pageSize     分页数
     * @param assignOrgId  分配组织Id
     * @param appId        应用所属 的appid
     * @param planDetailId 当前分配方案的明细id
     * @param autoAssignPlan 自动分配方案
     */
    private void batchExecuteAssignTreeData(Set<Long> orgIds, String entityId, List<Long> dataIds, int pageSize,
                                            Long assignOrgId, String appId, Long planDetailId, DynamicObject autoAssignPlan) {
        // Builds tree nodes from the matched ids. Each node is expanded with all its descendants
        // into the current batch.
        List<TreeNode> nodes = new TreeBaseDataCommonService(entityId).buildTreeNodesById(dataIds);
        List<Set<Long>> batchDataIds = new ArrayList<>(10);
        Set<Long> pageDataIds = new HashSet<>(16);
        for (TreeNode node : nodes) {
            collectDataIds(node, pageDataIds);
            // The size is checked only after a whole subtree is added, so a batch can exceed
            // pageSize. Example: with pageSize 2,500 and subtrees of 2,000 then 1,000 ids, the
            // first batch closes at 3,000.
            if (pageDataIds.size() >= pageSize) {
                batchDataIds.add(pageDataIds);
                pageDataIds = new HashSet<>(16);
            }
        }
        // The final partial batch is kept; nothing is added when the nodes list is empty.
        if (!pageDataIds.isEmpty()) {
            batchDataIds.add(pageDataIds);
        }

        int totalPage = batchDataIds.size();
        List<BaseDataResponse> assignResults = new ArrayList<>(totalPage);

        // One assign call per batch with the same org set; no call is made when there are no
        // batches.
        for (int pageNo = 1; pageNo <= batchDataIds.size(); pageNo++) {
            Set<Long> values = batchDataIds.get(pageNo - 1);
            BaseDataResponse assignResult = autoAssignService.assign(entityId, assignOrgId, appId, values,
                    orgIds, planDetailId);
            assignResults.add(assignResult);
        }
        // 保存自动校验的历史记录，以方案（多组织）匹配的基础数据为基础保存
        autoAssignService.saveAssignResult(entityId, planDetailId, assignResults, autoAssignPlan);
    }

    /**
     * Adds the node's id parsed as long, then recurses depth-first into non-null children. A set
     * target removes ids reached twice, and recursion depth equals the tree depth.
     */
    private void collectDataIds(TreeNode node, Collection<Long> values) {
        values.add(Long.parseLong(node.getId()));
        List<TreeNode> children = node.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        for (TreeNode childNode : children) {
            if (null == childNode) {
                continue;
            }
            collectDataIds(childNode, values);
        }
    }
}
