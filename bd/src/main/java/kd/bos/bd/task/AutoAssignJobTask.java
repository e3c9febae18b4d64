/*
 * Scheduled task that runs auto-assignment right away for an entity and a given list of plan ids,
 * reporting progress to the task client. It validates the total data volume first and fails the
 * task if the volume is too large. It then loads the entity's plans and the details for the
 * requested plan ids. For each detail it matches all base data by the detail's filter, not only
 * changed records, widens use orgs when required, and assigns in one call or in pages. Paged and
 * tree-batched runs send progress before each page. Results are saved per detail, plan execute
 * times are updated, and success is reported as custom data.
 */
package kd.bos.bd.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.pojo.AutoAssignPlanDetail;
import kd.bos.bd.service.AutoAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.validator.AutoAssignValidator;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 基础资料自动分配定时任务（走的任务管理中心插件）
 */
public class AutoAssignJobTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(AutoAssignJobTask.class);

    /**
     * Keys in the task params: entity id, and the plan id list under autoAssignPlanId.
     */
    private static final String ENTITY_ID = "entityId";
    private static final String APP_ID = "appId";
    private static final String AUTO_ASSIGN_PLAN_ID = "autoAssignPlanId";
    /**
     * Plan field whose value is the key for finding that plan's detail rows in the detail map.
     */
    private static final String PLAN_DETAIL = "planDetail";

    // 每批次处理数据量
    private static final int ASSIGN_BATCH_NUM_NEW_MODEL = 5 * 10_000 * 1000;
    /**
     * Same per-call record × org limits as the event plugin: 100,000, or 50,000,000 for new-model
     * entities.
     */
    private static final int ASSIGN_BATCH_NUM_OLD_MODEL = 10 * 10_000;

    /**
     * Progress starts at 0 before any work. Success custom data is sent only when execution
     * reaches the end.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // 客户端进度条初始化
        feedbackProgress(0,
                ResManager.loadKDString("正在分配", "AutoAssignJobTask_0",
                        "bos-bd-business", new Object[0]),
                new HashMap<>(1));

        // If either param is missing, assignment is skipped but success is still reported.
        if (null != params.get(ENTITY_ID) && null != params.get(AUTO_ASSIGN_PLAN_ID)) {
            String entityId = (String) params.get(ENTITY_ID);
            // Each id is converted through toString and Long.valueOf, so numbers and numeric
            // strings are both accepted.
            List<Object> autoAssignPlanIds = (List<Object>) params.get(AUTO_ASSIGN_PLAN_ID);
            if (CollectionUtils.isEmpty(autoAssignPlanIds)) {
                LOGGER.info("AutoAssignJobTask end cause by: autoAssignPlanIds is isEmpty.");
                // Returns before reporting success, so an empty id list gives no success custom
                // data.
                return;
            }
            List<Long> autoAssignPlanIdList = new ArrayList<>(autoAssignPlanIds.size());
            autoAssignPlanIds.forEach(autoAssignPlanId -> autoAssignPlanIdList.add(Long.valueOf(autoAssignPlanId.toString())));
            assignRightNow(entityId, autoAssignPlanIdList);
        }

        Map<String, Object> result = new HashMap<>(16);
        result.put("success", true);
        feedbackCustomdata(result);
    }

    /**
     * 立即分配主流程，非立即分配流程可参考事件处理方法
     *
     * @param entityId             基础资料标识
     * @param autoAssignPlanIdList 自动分配方案id集合
     */
    private void assignRightNow(String entityId, List<Long> autoAssignPlanIdList) {
        if (CollectionUtils.isEmpty(autoAssignPlanIdList)) {
            LOGGER.info("AutoAssignJobTask end cause by: autoAssignPlanIdList is isEmpty.");
            return;
        }
        // The validator judges the total volume of the requested plans. The control view is
        // fetched before that check.
        boolean isAssignDataBeyondMaxNum = new AutoAssignValidator().isAssignDataBeyondMaxNum(entityId, autoAssignPlanIdList);
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        if (isAssignDataBeyondMaxNum) {
            LOGGER.info("AutoAssignJobTask end cause by: assignData beyond max-num.");
            // The task fails with the validator's message instead of reporting success.
            throw new KDBizException(AutoAssignValidator.getErrorMsgOfBeyondMaxAssignNum());
        }

        // The view id is used only for subordinate-org expansion of details that ask for it.
        Long viewId = ctrlView.getLong("id");
        AutoAssignService autoAssignService = new AutoAssignService();
        // All plans of the entity are loaded, but details come only from the requested ids, so
        // plans whose key has no details are skipped in the loop.
        DynamicObjectCollection autoAssignPlans = autoAssignService.getAutoAssignPlan(entityId);
        // 查询得到配置的自动分配明细信息
        Map<Long, List<AutoAssignPlanDetail>> planDetailMap = autoAssignService.getPlanDetailMap(autoAssignPlanIdList);
        List<Long> filterConditionIds = autoAssignService.getFilterConditionIds(autoAssignPlans, planDetailMap);
        Map<Long, String> filterConditionMap = autoAssignService.getFilterConditionMap(filterConditionIds);

        // 根据自动分配明细标识查询使用组织，格式为：关联的自动分配方案分录标识 - 使用组织Id集合
        List<Object> planDetailIds = autoAssignService.getPlanDetailIds(autoAssignPlans);
        Map<Long, List<Long>> planDetailIdUseOrgIdMap = autoAssignService.getPlanDetailIdUseOrgIdMap(planDetailIds);

        List<Long> executeAutoPlanIds = new ArrayList<>(autoAssignPlans.size());
        // Same plan → detail → assign path as the event plugin, but matching runs over all data of
        // the entity.
        for (DynamicObject autoAssignPlan : autoAssignPlans) {
            // 根据分配方案表头标识，查询得到 配置的自动分配明细信息
            List<AutoAssignPlanDetail> planDetails = planDetailMap.get(autoAssignPlan.getLong(PLAN_DETAIL));
            if (CollectionUtils.isEmpty(planDetails)) {
                continue;
            }
            String appId = autoAssignPlan.getString(APP_ID);
            String ctrlStrategy = autoAssignPlan.getString("ctrlstrategy");
            for (AutoAssignPlanDetail planDetail : planDetails) {
                // 分配Id关联分录、过滤条件、分配组织
                long planDetailId = planDetail.getEntryId();
                long filterConditionId = planDetail.getFilterConditionId();
                long assignOrgId = planDetail.getAssignOrgId();

                // 根据分配组织和条件，查询匹配的符合分配的基础资料集合
                String filterCondition = filterConditionMap.get(filterConditionId);
                // Called without a record-id set, so every record passing the filter for this
                // assign org and control strategy is matched.
                List<Long> baseDataIdsMatch = autoAssignService.getBaseDataMatch(entityId, assignOrgId,
                        filterCondition, ctrlStrategy);
                // 如果查询得的数据为空，则继续
                if (CollectionUtils.isEmpty(baseDataIdsMatch)) {
                    // Org lookup and expansion are skipped when nothing matched.
                    continue;
                }

                List<Long> useOrgIds = planDetailIdUseOrgIdMap.get(planDetailId);
                // A null flag counts as false; when true, orgs become all subordinates under
                // viewId, narrowed by getCuOrgIds.
                if (Boolean.TRUE.equals(planDetail.isContainSubordinate())) {
                    useOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, useOrgIds, true, false);
                    useOrgIds = autoAssignService.getCuOrgIds(viewId, useOrgIds);
                }
                assignBatchHandle(entityId, assignOrgId, appId, baseDataIdsMatch, useOrgIds, planDetailId, autoAssignPlan);
            }
            // A plan is recorded once its details are looped, even if none of them matched any
            // data.
            executeAutoPlanIds.add(autoAssignPlan.getLong("id"));
        }
        // 更新下次执行时间
        autoAssignService.updateExecuteTime(executeAutoPlanIds);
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
        // Chooses the per-call limit by model; the same check is repeated in
        // assignBatchHandleByData.
        int assignBatchNum = BaseDataCommonService.isNewModel(entityId)
                ? ASSIGN_BATCH_NUM_NEW_MODEL : ASSIGN_BATCH_NUM_OLD_MODEL;

        // Computed as long to avoid int overflow. Example: 3,000 records × 40 orgs = 120,000, over
        // 100,000, so paging is used.
        long currentNum = (long) dataIds.size() * useOrgIds.size();
        if (currentNum <= assignBatchNum) {
            // Each call makes its own service instance; the task keeps no service field.
            AutoAssignService autoAssignService = new AutoAssignService();
            BaseDataResponse assignResult = autoAssignService.assign(entityId, assignOrgId, appId,
                    new HashSet<>(dataIds), new HashSet<>(useOrgIds), planDetailId);
            // 保存自动分配一条多组织历史记录，多条基础数据
            autoAssignService.saveAssignResult(entityId, planDetailId, Collections.singletonList(assignResult), autoAssignPlan);
        } else {
            // Reached only when the product exceeds the limit, so the org list is non-empty.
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
        int assignBatchNum = BaseDataCommonService.isNewModel(entityId)
                ? ASSIGN_BATCH_NUM_NEW_MODEL : ASSIGN_BATCH_NUM_OLD_MODEL;
        Set<Long> orgIds = new HashSet<>(orgIdList);

        AutoAssignService autoAssignService = new AutoAssignService();
        // Records per page = limit / distinct orgs. Example: 100,000 / 40 = 2,500.
        int pageSize = assignBatchNum / orgIds.size();
        if (BaseDataCommonService.isTreeType(entityId)) {
            batchExecuteAssignTreeData(orgIds, entityId, dataIds, pageSize, assignOrgId, appId, planDetailId, autoAssignPlan);
        } else {
            int size = dataIds.size();
            // Ceiling division. Example: 10,000 records with page size 2,500 give 4 pages.
            int totalPage = size % pageSize > 0 ? (size / pageSize) + 1 : size / pageSize;

            // Fraction of the data covered by one page. Example: 2,500 / 10,000 = 0.25, so the
            // reports before the four pages are 0, 25, 50 and 75.
            double segment = (double) pageSize / size;
            List<BaseDataResponse> assignResults = new ArrayList<>(totalPage);
            for (int pageNo = 1; pageNo <= totalPage; pageNo++) {
                // Progress is reported once before each page is assigned, as the percentage of the
                // data already assigned.
                feedbackProgress((int) (segment * (pageNo - 1) * 100), getAssigningMsg(), null);

                // Page n covers indexes [(n−1)·pageSize, min(n·pageSize, size)).
                int fromIndex = (pageNo - 1) * pageSize;
                int toIndex = Math.min(pageNo * pageSize, size);
                Set<Long> values = new HashSet<>(dataIds.subList(fromIndex, toIndex));
                // All pages use the same distinct org set; the responses are saved together after
                // the loop.
                BaseDataResponse assignResult = autoAssignService.assign(entityId, assignOrgId, appId, values,
                        orgIds, planDetailId);
                assignResults.add(assignResult);
            }
            // 保存自动校验的历史记录，以方案（多组织）匹配的基础数据为基础保存
            autoAssignService.saveAssignResult(entityId, planDetailId, assignResults, autoAssignPlan);
        }
    }

    /**
     * Loads the localized progress text on every call.
     */
    private String getAssigningMsg() {
        return ResManager.loadKDString("正在执行，请稍后。", "AutoAssignJobTask_1",
                "bos-bd-business", new Object[0]);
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
        AutoAssignService autoAssignService = new AutoAssignService();
        // Matched ids become tree nodes; each node's whole subtree goes into one batch.
        List<TreeNode> nodes = new TreeBaseDataCommonService(entityId).buildTreeNodesById(dataIds);
        List<Set<Long>> batchDataIds = new ArrayList<>(10);
        Set<Long> pageDataIds = new HashSet<>(16);
        for (TreeNode node : nodes) {
            collectDataIds(node, pageDataIds);
            // The check runs after a full subtree is added, so a batch may exceed pageSize.
            // Example: with pageSize 2,500, subtrees of 2,000 and 1,000 ids close one batch at
            // 3,000.
            if (pageDataIds.size() >= pageSize) {
                batchDataIds.add(pageDataIds);
                pageDataIds = new HashSet<>(16);
            }
        }
        // The remaining partial batch is kept.
        if (!pageDataIds.isEmpty()) {
            batchDataIds.add(pageDataIds);
        }

        int totalPage = batchDataIds.size();
        // Each batch counts as an equal share. Example: 4 batches report 0, 25, 50, 75. With no
        // batches the value is infinite but unused, because the loop does not run.
        double segment = 1d / totalPage;
        List<BaseDataResponse> assignResults = new ArrayList<>(totalPage);

        for (int pageNo = 1; pageNo <= batchDataIds.size(); pageNo++) {
            // Progress is reported once before each tree batch is assigned, as the percentage of
            // the batches already assigned.
            feedbackProgress((int) (segment * (pageNo - 1) * 100), getAssigningMsg(), null);
            Set<Long> values = batchDataIds.get(pageNo - 1);
            // One assign call per batch with the full distinct org set.
            BaseDataResponse assignResult = autoAssignService.assign(entityId, assignOrgId, appId, values,
                    orgIds, planDetailId);
            assignResults.add(assignResult);
        }
        // 保存自动校验的历史记录，以方案（多组织）匹配的基础数据为基础保存
        autoAssignService.saveAssignResult(entityId, planDetailId, assignResults, autoAssignPlan);
    }

    /**
     * Depth-first: adds the parsed node id, then recurses into non-null children. The set target
     * removes duplicates.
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
