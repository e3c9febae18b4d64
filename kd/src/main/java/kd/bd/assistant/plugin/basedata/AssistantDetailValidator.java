/*
 * Rejects assistant-data detail entities whose number or name repeats another record in the same
 * group, checking each field in two passes. Each entity's ctrlstrategy splits the batch: entities
 * with value "7" count as duplicates only when they also share a create organization, all others
 * whenever group and value match. The first pass groups the batch itself and flags every copy
 * after the first. The second loads matching stored rows, excluding the batch's own ids, and
 * reports entities the first pass did not flag. Name checks are skipped when the bill parameter
 * assistantnamevalidator is true.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 ** *简述： 同组别下编码或名称重复的辅助资料数据不能提交。
 * 私有控制策略的数据按创建组织判断重复。
 * */
public class AssistantDetailValidator extends AbstractOperationServicePlugIn {

    private static final String BOS_BD_OPPLUGIN = "bos-bd-opplugin";
    /**
     * Path of the group id; it keys the batch grouping, the group filter and the outer level of
     * the database result map.
     */
    public static final String GROUP_ID = "group.id";

    private static final String PROP_GROUP = "group";//组别
    private static final String ASSISTANT_ENTITY = "bos_assistantdata_detail";
    private static final String NUMBER = "number";
    private static final String CTRSTRATEGY = "ctrlstrategy";
    /**
     * Organization name path, filled in as %2$s in both message templates.
     */
    private static final String CREATEORGNAME = "createorg.name";

    private static final String NAME = "name";

    /**
     * 添加校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Adds the in-batch and database duplicate check first, then AssistantSaveValidator as a
        // separate validator.
        e.addValidator(new AssistantDetailBaseValidator());
        e.addValidator(new AssistantSaveValidator());
    }

    private static class AssistantDetailBaseValidator extends AbstractValidator {

        @Override
        public void validate() {
            validateData();
        }

        /**
         * Order matters: the in-batch pass must fill the repeat sets before the database pass
         * reads them, or an in-batch copy would be reported twice for the same field. Number and
         * name use separate repeat sets, so one entity can get both a number message and a name
         * message.
         */
        private void validateData() {
            Object billParameter = SystemParamServiceHelper.getBillParameter(ASSISTANT_ENTITY, "assistantnamevalidator");
            boolean noValidateName = false;
            // A blank parameter leaves noValidateName false, so names are checked; a non-blank
            // value is cast to Boolean, and true turns off every name check in both passes.
            if (StringUtils.isNotBlank(billParameter))
                noValidateName = (Boolean) billParameter;
            // 将单据分为两部分
            Set<ExtendedDataEntity> privateAssistantData = new HashSet<>(dataEntities.length);
            Set<ExtendedDataEntity> othersAssistantData = new HashSet<>(dataEntities.length);
            for (int i = 0; i < dataEntities.length; i++) {
                // Exact string comparison on ctrlstrategy; any other value, including null, puts
                // the entity in the non-private set.
                if ("7".equals(dataEntities[i].getDataEntity().getString(CTRSTRATEGY))) {
                    privateAssistantData.add(dataEntities[i]);
                } else
                    othersAssistantData.add(dataEntities[i]);
            }
            // 校验字段有两个，name、number
            // 先进行单表校验
            Set<ExtendedDataEntity> pvAssistantRepNumberSet = new HashSet<>(16);
            Set<ExtendedDataEntity> pvAssistantRepNameSet = new HashSet<>(16);
            // 第一步按组别拆分，并且取出重复数据
            filterRepeatedData(privateAssistantData, true, pvAssistantRepNumberSet, NUMBER);
            if (!noValidateName)
                filterRepeatedData(privateAssistantData, true, pvAssistantRepNameSet, NAME);
            Set<ExtendedDataEntity> otAssistantRepNumberSet = new HashSet<>(16);
            Set<ExtendedDataEntity> otAssistantRepNameSet = new HashSet<>(16);
            filterRepeatedData(othersAssistantData, false, otAssistantRepNumberSet, NUMBER);
            if (!noValidateName)
                filterRepeatedData(othersAssistantData, false, otAssistantRepNameSet, NAME);

            // 再与数据库中已有的数据比较
            compareAssistantDataFromDB(privateAssistantData, pvAssistantRepNumberSet, NUMBER, true);
            if (!noValidateName)
                compareAssistantDataFromDB(privateAssistantData, pvAssistantRepNameSet, NAME, true);
            compareAssistantDataFromDB(othersAssistantData, otAssistantRepNumberSet, NUMBER, false);
            if (!noValidateName)
                compareAssistantDataFromDB(othersAssistantData, otAssistantRepNameSet, NAME, false);
        }

        /**
         * Loads stored rows that could clash and indexes them before makeErrorTipProcess decides
         * for each entity. An empty set returns at once, which also keeps getQFilter from
         * receiving empty sets.
         */
        private void compareAssistantDataFromDB(Set<ExtendedDataEntity> assistantData, Set<ExtendedDataEntity> assistantRepSet, String target, boolean isPrivateStrategy) {
            if (CollectionUtils.isEmpty(assistantData))
                return;
            List<DynamicObject> assistantList = assistantData.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
            Set<Long> groupIds = assistantList.stream().map(e -> e.getLong(GROUP_ID)).collect(Collectors.toSet());
            Set<String> targetSets = assistantList.stream().map(e -> e.getString(target)).collect(Collectors.toSet());
            Set<Object> assistantDetailIdSet = assistantList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            // Group and value are independent IN lists, so the query can return cross
            // combinations: batch {(G1,"A"),(G2,"B")} also fetches a stored (G1,"B"). Such rows
            // are harmless because lookups use each entity's own group and value.
            QFilter qFilter = getQFilter(groupIds, targetSets, target);
            // Excluding the batch's primary keys keeps an edited record from matching its own
            // stored copy.
            QFilter idQfilter = new QFilter("id", "not in", assistantDetailIdSet);
            String selectProperties = "id,number,name,createorg,group,ctrlstrategy";
            // assistantArr存放数据库取出来的
            DynamicObject[] assistantArr = BusinessDataServiceHelper.
                    load(ASSISTANT_ENTITY, selectProperties, new QFilter[]{qFilter, idQfilter});

            // 解析数据库取出来的，放入map中：组别 -> 目标值 -> 主键（私有时为创建组织ID）
            HashMap<Long, HashMap<String, Set<Long>>> assistantResult = new HashMap<>(16);

            for (DynamicObject assistantObj : assistantArr) {
                Long groupId = assistantObj.getLong(GROUP_ID);
                String assistantTarget = assistantObj.getString(target);
                // getOrDefault does not insert, so the inner map and set are put back on every
                // row; stored ids 501 and 502 in group 10 with number "A01" give {10: {"A01":
                // {501, 502}}}.
                HashMap<String, Set<Long>> targetHashMap = assistantResult.getOrDefault(groupId, new HashMap<>());
                if (!isPrivateStrategy) {
                    Set<Long> assistantIdSet = targetHashMap.getOrDefault(assistantTarget, new HashSet<>());
                    assistantIdSet.add((Long) assistantObj.getPkValue());
                    targetHashMap.put(assistantTarget, assistantIdSet);
                    assistantResult.put(groupId, targetHashMap);
                } else {
                    // For the private split the sets hold create-org ids instead of record ids, so
                    // several stored rows from one organization collapse into one entry.
                    Set<Long> assistantCreateOrgIdSet = targetHashMap.getOrDefault(assistantTarget, new HashSet<>());
                    assistantCreateOrgIdSet.add(assistantObj.getLong("createorg.id"));
                    targetHashMap.put(assistantTarget, assistantCreateOrgIdSet);
                    assistantResult.put(groupId, targetHashMap);
                }
            }
            makeErrorTipProcess(assistantData, assistantRepSet, assistantResult, target, isPrivateStrategy);
        }

        private void makeErrorTipProcess(Set<ExtendedDataEntity> assistantData, Set<ExtendedDataEntity> assistantRepSet, HashMap<Long, HashMap<String, Set<Long>>> assistantResult, String target, boolean isPrivateStrategy) {
            for (ExtendedDataEntity dataEntity : assistantData) {
                // 已重复过的数据剔除
                if (assistantRepSet.contains(dataEntity))
                    continue;
                DynamicObject assistantDetail = dataEntity.getDataEntity();
                Long groupId = assistantDetail.getLong(GROUP_ID);
                String numberOrName = assistantDetail.getString(target);
                // A missing group or value gives an empty set, which means no clash.
                Set<Long> idSet = assistantResult.getOrDefault(groupId, new HashMap<>()).getOrDefault(numberOrName, new HashSet<>());
                Long id = null;
                if (!isPrivateStrategy) {
                    id = (Long) assistantDetail.getPkValue();
                } else
                    id = assistantDetail.getLong("createorg.id");
                // 非私有：不能和其他任何数据重复
                if (!isPrivateStrategy && !CollectionUtils.isEmpty(idSet)) {
                    addErrorMsg(dataEntity, target, idSet, false);
                }
                // 私有：不能和本组织的数据重复
                if (isPrivateStrategy && idSet.contains(id)) {
                    addErrorMsg(dataEntity, target, new HashSet<>(), true);
                }

            }
        }

        /**
         * Joins group IN and target IN with and; it returns null only if both sets are empty,
         * which a non-empty batch cannot produce because each set then holds at least one element.
         */
        private QFilter getQFilter(Set<Long> groupIds, Set<String> targetSets, String target) {
            QFilter qFilter = null;
            if (!CollectionUtils.isEmpty(groupIds))
                qFilter = new QFilter("group", "in", groupIds);
            if (!CollectionUtils.isEmpty(targetSets)) {
                if (qFilter == null)
                    qFilter = new QFilter(target, "in", targetSets);
                else qFilter.and(new QFilter(target, "in", targetSets));
            }
            return qFilter;
        }

        private void addErrorMsg(ExtendedDataEntity dataEntity, String target, Set<Long> idSet, boolean privateStrategy) {
            String createOrgName = dataEntity.getDataEntity().getString(CREATEORGNAME);
            // For a non-private clash the organization name comes from whichever stored id the set
            // iterator yields first, loaded from cache, so the message names the existing record's
            // organization; otherwise the entity's own create org is used.
            if (!privateStrategy && !CollectionUtils.isEmpty(idSet)) {
                Long firstId = idSet.iterator().next();
                DynamicObject repeatObj = BusinessDataServiceHelper.loadSingleFromCache(firstId, ASSISTANT_ENTITY);
                createOrgName = repeatObj.getString(CREATEORGNAME);
            }
            String tip = null;
            if (NUMBER.equals(target)) {
                tip = ResManager.loadKDString("%1$s：组织”%2$s“存在相同编码的数据。", "AssistantdataDetailValidator_0", BOS_BD_OPPLUGIN);
            } else {
                tip = ResManager.loadKDString("%1$s：组织”%2$s“存在相同名称的数据，如需新增同名的数据，请开启单据参数：辅助资料名称允许重复（“单据参数”左树选择【基础服务云】-【企业建模】-【辅助资料】）。", "AssistantdataDetailValidator_1", BOS_BD_OPPLUGIN);
            }
            // %1$s is the entity's own number or name, %2$s the organization name.
            String numberOrName = dataEntity.getDataEntity().getString(target);
            addMessage(dataEntity, String.format(tip, numberOrName, createOrgName));
        }

        private void filterRepeatedData(Set<ExtendedDataEntity> assistantData, boolean isPrivateCtrlStrategy, Set<ExtendedDataEntity> repeatedAssistantData, String target) {
            // Groups by group id; a group with one entity cannot hold a duplicate and is skipped.
            // Flagged copies accumulate in repeatedAssistantData.
            Map<Long, List<ExtendedDataEntity>> groupMapByGroupId = assistantData.stream().collect(Collectors.groupingBy(e -> e.getDataEntity().getLong(GROUP_ID)));
            for (Iterator<List<ExtendedDataEntity>> listIterator = groupMapByGroupId.values().iterator(); listIterator.hasNext(); ) {
                List<ExtendedDataEntity> assistantDetailsList = listIterator.next();
                // 如果组别中的辅助资料只有一条，则跳过
                if (assistantDetailsList.size() == 1)
                    continue;
                // 判断组织单元是否是私有的，如果是私有的，再根据组织单元拆分，否则直接按target进行拆分
                filterRepeatDataByCtrlStrategy(isPrivateCtrlStrategy, assistantDetailsList, target, repeatedAssistantData);
            }
        }

        private void filterRepeatDataByCtrlStrategy(boolean isPrivateCtrlStrategy, List<ExtendedDataEntity> assistantDetailsList, String target, Set<ExtendedDataEntity> repeatedAssistantDataSet) {
            if (isPrivateCtrlStrategy) {
                // Private data is split again by createorg.number so only same-organization copies
                // count. This in-batch pass keys on the organization number, while the database
                // pass keys on createorg.id.
                Map<String, List<ExtendedDataEntity>> middleGroupByCreateOrg = groupAssistantDataByTarget(assistantDetailsList, "createorg.number");
                for (Iterator<List<ExtendedDataEntity>> middleIterator = middleGroupByCreateOrg.values().iterator(); middleIterator.hasNext(); ) {
                    List<ExtendedDataEntity> middleList = middleIterator.next();
                    if (middleList.size() == 1)
                        continue;
                    Map<String, List<ExtendedDataEntity>> lastGroupByTarget = groupAssistantDataByTarget(middleList, target);
                    findRepeatedData(lastGroupByTarget, repeatedAssistantDataSet, target);
                }
            } else {
                Map<String, List<ExtendedDataEntity>> lastGroupByTarget = groupAssistantDataByTarget(assistantDetailsList, target);
                findRepeatedData(lastGroupByTarget, repeatedAssistantDataSet, target);
            }
        }

        private Map<String, List<ExtendedDataEntity>> groupAssistantDataByTarget(List<ExtendedDataEntity> assistantDetailsList, String target) {
            // Collectors.groupingBy rejects a null key, so a null value at the target path throws
            // here.
            return assistantDetailsList.stream().collect(Collectors.groupingBy(e -> e.getDataEntity().getString(target)));
        }

        private void findRepeatedData(Map<String, List<ExtendedDataEntity>> groupMapByTarget, Set<ExtendedDataEntity> repeatedAssistantDataSet, String target) {
            for (Iterator<List<ExtendedDataEntity>> listIterator = groupMapByTarget.values().iterator(); listIterator.hasNext(); ) {
                List<ExtendedDataEntity> targetList = listIterator.next();
                if (targetList.size() == 1)
                    continue;
                // The first entity of each clashing list is not flagged and serves as the
                // reference, so it still goes through the database check. Which entity comes first
                // follows the iteration order of the source set.
                ExtendedDataEntity firstAssistant = targetList.get(0);
                // Removing it from the locally built list leaves only the copies to flag.
                targetList.remove(0);
                Iterator<ExtendedDataEntity> iterator = targetList.iterator();
                String err = null;
                if (NUMBER.equals(target)) {
                    err = ResManager.loadKDString("%1$s：组织”%2$s“存在相同编码的数据。", "AssistantdataDetailValidator_0", BOS_BD_OPPLUGIN);
                } else {
                    err = ResManager.loadKDString("%1$s：组织”%2$s“存在相同名称的数据，如需新增同名的数据，请开启单据参数：辅助资料名称允许重复（“单据参数”左树选择【基础服务云】-【企业建模】-【辅助资料】）。", "AssistantdataDetailValidator_1", BOS_BD_OPPLUGIN);
                }

                while (iterator.hasNext()) {
                    ExtendedDataEntity repeatData = iterator.next();
                    // Each copy is recorded so the database pass skips it, and gets a message with
                    // the reference's value and create org name; three "A01" entries in one group
                    // give two messages.
                    repeatedAssistantDataSet.add(repeatData);
                    String nameOrNumber = firstAssistant.getDataEntity().getString(target);
                    addMessage(repeatData, String.format(err, nameOrNumber, firstAssistant.getDataEntity().getString(CREATEORGNAME)));
                }
            }
        }
    }
}
