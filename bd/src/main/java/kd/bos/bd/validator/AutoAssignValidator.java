/*
 * Decides whether base-data assignment may go ahead, both for automatic assignment plans and for a
 * direct assignment request. The plan check loads plans, their detail entries, filter conditions
 * and target organizations through the inherited service lookups. It then multiplies, for each
 * detail entry, the matched records by the target organizations and stops at the first entry that
 * reaches the old-model limit. The direct check runs in a fixed order: function permission, then
 * loading the records, then per-record checks, then tree checks only for tree-type entities. Each
 * stage returns early with a failed response.
 */
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.pojo.AutoAssignPlanDetail;
import kd.bos.bd.service.AutoAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 自动分配的服务校验器
 *
 */
public class AutoAssignValidator extends AutoAssignService {

    private static final String SYSTEM_TYPE = "bos-bd-business";

    /**
     * 分配的最大数据分配量（老模型）
     */
    private static final int ASSIGN_MAX_NUM_OLD_MODEL = 20000000;


    /**
     * 根据基础资料标识、自动分配方案判断，当前方案分配是否超过最大限制数量
     */
    public boolean isAssignDataBeyondMaxNum(String entityId, Long autoAssignPlanId) {

        // Wraps the single plan id so both overloads share the list-based check.
        List<Long> autoAssignPlanIds = new ArrayList<>(1);
        autoAssignPlanIds.add(autoAssignPlanId);
        return isAssignDataBeyondMaxNum(entityId, autoAssignPlanIds);
    }

    /**
     * 根据基础资料标识、自动分配方案判断，当前方案分配是否超过最大限制数量
     */
    public boolean isAssignDataBeyondMaxNum(String entityId, List<Long> autoAssignPlanIds) {

        // 查询自动分配方案
        DynamicObjectCollection autoAssignPlans = getAutoAssignPlan(entityId);

        // 查询自动分配方案分录
        Map<Long, List<AutoAssignPlanDetail>> planDetailMap = getPlanDetailMap(autoAssignPlanIds);

        // 获取过滤条件id集合，并查询
        List<Long> filterConditionIds = getFilterConditionIds(autoAssignPlans, planDetailMap);
        // Filter condition texts are fetched once in bulk and looked up per detail entry, so the
        // loop does no per-entry query for them.
        Map<Long, String> filterConditionMap = getFilterConditionMap(filterConditionIds);

        // 获取自动分配方案分录ID，并查询自分配使用组织
        List<Object> planDetailIds = getPlanDetailIds(autoAssignPlans);
        // Target organizations are keyed by detail entry id, which is how each entry's matched
        // records are paired with its own organizations below.
        Map<Long, List<Long>> planDetailIdUseOrgIdMap = getPlanDetailIdUseOrgIdMap(planDetailIds);

        for (DynamicObject autoAssignPlan : autoAssignPlans) {
            // Plans whose detail list is missing or empty are skipped rather than counted as zero.
            List<AutoAssignPlanDetail> planDetails = planDetailMap.get(autoAssignPlan.getLong(PLAN_DETAIL));
            if (CollectionUtils.isEmpty(planDetails)) {
                continue;
            }

            String ctrlStrategy = autoAssignPlan.getString("ctrlstrategy");
            for (AutoAssignPlanDetail planDetail : planDetails) {
                long planDetailId = planDetail.getEntryId();
                long filterConditionId = planDetail.getFilterConditionId();
                long assignOrgId = planDetail.getAssignOrgId();

                String filterCondition = filterConditionMap.get(filterConditionId);
                // The plan's control strategy is passed along with the source organization and
                // filter text, so the same filter can match different records under different
                // strategies.
                List<Long> baseDataIdsMatch = getBaseDataMatch(entityId, assignOrgId, filterCondition, ctrlStrategy);
                List<Long> useOrgIds = planDetailIdUseOrgIdMap.get(planDetailId);
                // Returns on the first entry over the limit; later entries and plans are not
                // examined.
                if (isBeyondMaxNum(entityId, baseDataIdsMatch, useOrgIds)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isBeyondMaxNum(String entityId, List<Long> baseDataIdsMatch, List<Long> useOrgIds) {
        // With no matched records or no target organizations nothing would be assigned, so the
        // limit cannot be reached.
        if (CollectionUtils.isEmpty(baseDataIdsMatch) || CollectionUtils.isEmpty(useOrgIds)) {
            return false;
        }
        // The count is widened to long before multiplying so large lists cannot overflow int; for
        // example 5,000 matched records times 4,000 organizations gives 20,000,000, which reaches
        // the limit.
        long currentNum = (long) baseDataIdsMatch.size() * useOrgIds.size();
        // Entities on the new model are never limited here, whatever the count.
        if (BaseDataCommonService.isNewModel(entityId)) {
            return false;
        } else {
            return currentNum >= ASSIGN_MAX_NUM_OLD_MODEL;
        }
    }

    /**
     * Builds the message shown when the old-model limit is reached, with the limit value inserted
     * into it.
     */
    public static String getErrorMsgOfBeyondMaxAssignNum() {
        return String.format(ResManager.loadKDString("执行失败。分配的数据量大于%s，请升级管控策略新模型，以便继续使用系统。",
                "AutoAssignValidator_0", SYSTEM_TYPE),
                ASSIGN_MAX_NUM_OLD_MODEL);
    }


    /**
     * 分配数据校验
     *
     * @param entityId   基础资料标识
     * @param assignOrgId  源组织 ID
     * @param appId      appId
     * @param dataIds    数据 ID 集合
     * @param orgIds     被分配组织集合
     * @return 校验返回的结果
     */
    public BaseDataResponse validateAssignData(String entityId, Long assignOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds) {
        // The master id property name varies by entity, so it is resolved here and added to the
        // loaded fields for the zero-master-id check.
        String masterIdFiledName = BaseDataServiceHelper.getMasterIdPropName(entityId);

        BaseDataResponse response = new BaseDataResponse(true, null);

        if (!this.assignPermValidate(entityId, appId, assignOrgId)) {
            String caption = FormMetadataCache.getFormConfig(entityId).getCaption().getLocaleValue();

            String errorMsg = String.format(ResManager.loadKDString(
                    "您没有“%1$s”的“分配”操作的功能权限。", "BaseDataAssignValidator_0", SYSTEM_TYPE), caption);
            response.setSuccess(false);
            response.setErrorMsg(errorMsg);
            return response;
        }

        String selectProperties;
        if (BaseDataCommonService.isTreeType(entityId)) {

            // Tree-type entities also load leaf and long-number fields.
            selectProperties = "id,number,createOrg.id,status,ctrlStrategy,isLeaf,longNumber,"+masterIdFiledName;
        } else {

            selectProperties = "id,number,createOrg.id,status,ctrlStrategy,"+masterIdFiledName;
        }

        QFilter idFilter = new QFilter("id", "in", dataIds);
        QFilter[] filters = {idFilter};
        DynamicObject[] baseDatas = BusinessDataServiceHelper.load(entityId, selectProperties, filters);

        // Result replaces the initial success response; any per-record problem stops here before
        // tree checks run.
        response = batchForeachValidate(assignOrgId,masterIdFiledName, orgIds, baseDatas);
        if (!response.isSuccess()) {
            return response;
        }

        // 非树型直接返回成功
        if (!BaseDataCommonService.isTreeType(entityId)) {
            // A fresh success response with an empty message is returned for non-tree entities.
            return new BaseDataResponse(true, "");
        }

        // 树型校验
        TreeBaseDataAssignPreValidator treeValidator = new TreeBaseDataAssignPreValidator(entityId, assignOrgId);
        return treeValidator.treeValidate(new ArrayList<>(dataIds));
    }

    /**
     * 校验当前用户是否有分配某基础资料的权限
     */
    private boolean assignPermValidate(String entityId, String appId, Long orgId) {
        RequestContext context = RequestContext.get();
        long userId = context.getCurrUserId();
        // A result of exactly 1 counts as granted; any other value denies. The check runs against
        // the current user on the organization dimension for the source organization.
        return 1 == PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, appId, entityId, "80513208000000ac");
    }

    /**
     * 批量校验：只要有一条数据不满足，返回值均为 false
     */
    private BaseDataResponse batchForeachValidate(Long assignOrgId, String masterIdFiledName,Set<Long> orgIds, DynamicObject[] baseDatas) {
        // Collects failures as data id to a map of target organization id to message.
        Map<Long, Map<Long, String>> result = new HashMap<>(baseDatas.length);
        for (DynamicObject baseData : baseDatas) {
            Long dataId = baseData.getLong("id");
            long masterId= baseData.getLong(masterIdFiledName);
            String number = baseData.getString("number");
            if(masterId==0){
                Map<Long, String> errorMsg = new HashMap<>(orgIds.size());
                orgIds.forEach(orgId ->
                        errorMsg.put(orgId, ResManager.loadKDString("存在masterId为0的异常数据，请联系管理员修复数据。", "BaseDataAssignValidator_7", SYSTEM_TYPE))
                );

                // putIfAbsent keeps the first message set for a record, so a zero-master-id error
                // wins over the self-assignment error below.
                result.putIfAbsent(dataId, errorMsg);
            }
            // 不能将自己分配给自己
            if (orgIds.size() == 1 && assignOrgId.equals(orgIds.toArray()[0])) {
                Map<Long, String> errorMsg = new HashMap<>(orgIds.size());
                orgIds.forEach(orgId ->
                        errorMsg.put(orgId, String.format(ResManager.loadKDString("%s：不能将自己创建的数据分配给自己。", "BaseDataAssignValidator_13", SYSTEM_TYPE), number))
                );

                result.putIfAbsent(dataId, errorMsg);
            }
        }

        // 分配结果
        if (!CollectionUtils.isEmpty(result)) {
            BaseDataResponse response = new BaseDataResponse(false, "");
            response.setResult(result);
            return response;
        }
        return new BaseDataResponse(true, "");
    }
}
