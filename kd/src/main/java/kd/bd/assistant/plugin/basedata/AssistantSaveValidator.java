/*
 * Validates a batch of assistant data entries on save. Each entry's number must not contain the
 * long-number delimiter, and its create org must belong to the org set of its control view. Each
 * entry's parent is then checked against the stored copies of that parent under the same group and
 * number. validate runs validateDetail on each entry, loads the candidate parents in one query and
 * indexes them as group, then number, then create org. It runs checkParent only on entries that
 * have not already failed, and checkParent rewrites the entry's parent to the copy it matched.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 类描述 ：校验辅助资料的分组、创建组织及上级资料等数据是否存在
 */
public class AssistantSaveValidator extends AbstractValidator {
    /**
     * Used only in checkParent, to log a number key that has no org map.
     */
    private static Log log = LogFactory.getLog(AssistantSaveValidator.class);

    /**
     * 分组字段
     */
    public static final String GROUP_NUMBER = "group";
    /**
     * 上级字段
     */
    public static final String PARENT_ID = "parent";
    /**
     * 创建组织字段
     */
    private static final String PROP_CREATEORG = "createorg";
    /**
     * Same key as GROUP_NUMBER: validate reads the group through this constant and checkParent
     * through the other.
     */
    private static final String PROP_GROUP = "group";
    /**
     * 名称字段参数
     */
    private static final String PROP_NAME = "name";
    /**
     * 辅助资料的标识
     */
    private static final String ASSISTANT_ENTITY = "bos_assistantdata_detail";
    /**
     * 编码字段
     */
    private static final String NUMBER = "number";
    /**
     * 控制策略
     */
    private static final String CTRLSTRATEGY = "ctrlstrategy";
    /**
     * Control view field; when it is unset, validateDetail falls back to DEFAULT_FUNC.
     */
    private static final String CTRLVIEW = "ctrlview";
    /**
     * 全局共享
     */
    private static final String CTRLSTRATEGY_GLOBAL_SHARE = "5";
    /**
     * 创建组织范围内共享
     */
    private static final String CTRLSTRATEGY_CU_SHARE = "6";
    /**
     * 隔离
     */
    private static final String CTRLSTRATEGY_PRIVATE = "7";

    /**
     * Resource project passed with every message key given to ResManager.loadKDString in this
     * class.
     */
    private static final String BOS_BD_OPPLUGIN = "bos-bd-opplugin";

    /**
     * 默认控制视图
     */
    private static final long DEFAULT_FUNC = 16L;

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // An empty batch returns before any lookup or query runs.
        if (dataEntities.length < 1) {
            return;
        }
        Set<String> parentNumbers = new HashSet<>(dataEntities.length);
        DynamicObject obj;
        DynamicObject parent;
        DynamicObject group;
        DynamicObject createOrg;
        long groupId;
        Long createOrgId;
        Set<Long> groupIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 校验编码及创建组织
            this.validateDetail(dataEntity);

            // Precondition: every entry carries a group whose primary key is a Long, because the
            // key is unboxed without a null check.
            obj = dataEntity.getDataEntity();
            parent = obj.getDynamicObject(PARENT_ID);
            group = (DynamicObject)obj.get(PROP_GROUP);
            groupId = (Long)group.getPkValue();
            if (Objects.nonNull(parent)) {
                // Parents are collected by number, not by id, so the query brings back every
                // stored copy of that number whatever its create org; repeated numbers collapse in
                // the set.
                parentNumbers.add(parent.getString(NUMBER));
            }
            groupIds.add(groupId);
        }

        // 构建parent实体多值参数
        QFilter groupFilter = new QFilter(PROP_GROUP, "in", groupIds);
        // Together with the group filter, this loads rows whose group is any batch group and whose
        // number is any parent number, so checkParent must look up by group first.
        QFilter parentNumberFilter = new QFilter(NUMBER, "in", parentNumbers);
        QFilter[] filters = new QFilter[] {groupFilter, parentNumberFilter};
        // 批量加载上级资料
        Map<Object, DynamicObject> parents = BusinessDataServiceHelper.loadFromCache(ASSISTANT_ENTITY, filters);
        // 构建数据结构根据组别对parent进行分类，数据结果为组别-编码-组织

        Map<Long, Map<String, Map<Long, DynamicObject>>> parentMap = new HashMap<>(parents.size());
        // Builds group to number to create org to row. For example, number A01 held by orgs 100
        // and 200 in group 7 gives {7: {A01: {100: rowA, 200: rowB}}}.
        for (Map.Entry<Object, DynamicObject> entry : parents.entrySet()) {
            DynamicObject parentObj = entry.getValue();
            group = (DynamicObject)parentObj.get(PROP_GROUP);
            groupId = (Long)group.getPkValue();
            createOrg = parentObj.getDynamicObject(PROP_CREATEORG);
            // A stored row without a create org is left out of the index, so it can never be
            // matched.
            if (createOrg == null) {
                continue;
            }
            createOrgId = (Long)createOrg.getPkValue();

            Map<String, Map<Long, DynamicObject>> dataMap = parentMap.computeIfAbsent(groupId, k -> new HashMap<>());
            // If two rows share group, number and org, the later one overwrites the earlier.
            dataMap.computeIfAbsent(parentObj.getString(NUMBER), k -> new HashMap<>()).put(createOrgId, parentObj);
        }

        // 校验辅助资料的上级资料是否符合规则
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Re-read on every pass, so entries already failed by validateDetail or by an earlier
            // pass are skipped rather than given a second message.
            List<ExtendedDataEntity> falseDataEntities = this.getFalseDataEntities();
            if (falseDataEntities.contains(dataEntity)) {
                continue;
            }
            DynamicObject assistantDetail = dataEntity.getDataEntity();
            String errorMsg = checkParent(assistantDetail, parentMap);
            // An empty string from checkParent means the entry passed.
            if (StringUtils.isNotBlank(errorMsg)) {
                this.addFatalErrorMessage(dataEntity, errorMsg);
            }
        }
    }

    /**
     * 对上级字段父级资料进行校验
     *
     * @return errorMsg
     */
    private String checkParent(DynamicObject obj, Map<Long, Map<String, Map<Long, DynamicObject>>> parentMap) {
        DynamicObject parent = obj.getDynamicObject(PARENT_ID);
        // With no parent there is nothing to check or rewrite.
        if (Objects.isNull(parent)) {
            return "";
        }
        DynamicObject createOrg = obj.getDynamicObject(PROP_CREATEORG);
        // Without a create org no copy of the parent can be matched.
        if (Objects.isNull(createOrg)) {
            return ResManager.loadKDString("保存失败，创建组织不能为空。", "AssistantSaveValidator_7", BOS_BD_OPPLUGIN, new Object[0]);
        }
        Long createOrgId = (Long)createOrg.getPkValue();
        DynamicObject group = obj.getDynamicObject(GROUP_NUMBER);
        String parentNumber = parent.getString(NUMBER);
        // The group is unboxed without a null check, as in validate.
        long groupId = (Long)group.getPkValue();
        Map<String, Map<Long, DynamicObject>> dataMap = parentMap.get(groupId);

        // If the group has no index entry or lacks this parent number, no copy was loaded, and the
        // message reports it as missing or not usable by the entry's create org.
        if (CollectionUtils.isEmpty(dataMap) || !dataMap.containsKey(parentNumber)) {
            // 父资料在对应组织下数据不存在
            return String.format(
                ResManager.loadKDString("保存失败，组织%1$s没有上级资料%2$s的使用权，或者数据不存在。",
                    "AssistantSaveValidator_0", BOS_BD_OPPLUGIN, new Object[0]), createOrg.getString(NUMBER), parentNumber);
        }
        Map<Long, DynamicObject> createOrgMap = dataMap.get(parentNumber);
        String ctrlStrtgy = obj.getString(CTRLSTRATEGY);
        // The index never stores a null value, so this branch logs and passes, leaving the parent
        // unchanged.
        if (createOrgMap == null) {
            log.error("数据存在异常，上级数据编码存在但是创建组织及对象为空");
            return "";
        } else if (!createOrgMap.containsKey(createOrgId)) {
            DynamicObject parentCreateOrg = parent.getDynamicObject(PROP_CREATEORG);
            if (null == parentCreateOrg) {
                return String.format(
                    ResManager.loadKDString("上级辅助资料创建组织不存在。", "AssistantSaveValidator_5", BOS_BD_OPPLUGIN, new Object[0]),
                    createOrg.getString(NUMBER), parentNumber);
            }
            Long parentCreateOrgId = (Long)parentCreateOrg.getPkValue();

            // If the strategy is not global share and the referenced parent's own create org holds
            // a copy, then the parent belongs to a different org than the entry, and the entry's
            // org has no right to it.
            if (!CTRLSTRATEGY_GLOBAL_SHARE.equals(ctrlStrtgy) && createOrgMap.containsKey(parentCreateOrgId)) {
                return String.format(
                    ResManager.loadKDString(
                        "保存失败，组织%1$s没有上级资料%2$s的使用权，或者数据不存在。", "AssistantSaveValidator_0",
                        BOS_BD_OPPLUGIN, new Object[0]),
                    createOrg.getString(NUMBER), parentNumber);
            }
            // Under create-org-scoped sharing, every level must share one create org, so a missing
            // copy under the entry's org fails.
            if (CTRLSTRATEGY_CU_SHARE.equals(ctrlStrtgy)) {
                // 保存失败，组织“%1$s”不是上级辅助资料”%2$s“的创建组织。资料创建组织范围内共享下，所有层级的创建组织必须相同。
                return String.format(ResManager.loadKDString("保存失败，组织“%1$s”不是上级辅助资料”%2$s“的创建组织。"
                            + "资料创建组织范围内共享下，所有层级的创建组织必须相同。", "AssistantSaveValidator_1",
                        BOS_BD_OPPLUGIN, new Object[0]),
                        createOrg.getString(NUMBER), parentNumber);
            }
            if (CTRLSTRATEGY_PRIVATE.equals(ctrlStrtgy)) {
                // 保存失败，组织“%1$s”没有上级资料“%2$s”的使用权，或者数据不存在。
                return String.format(
                    ResManager.loadKDString(
                        "保存失败，组织“%1$s”没有上级资料“%2$s”的使用权，或者数据不存在。",
                        "AssistantSaveValidator_6", BOS_BD_OPPLUGIN, new Object[0]),
                    createOrg.getString(NUMBER), parentNumber);
            }
        }

        // 全局共享时父资料不区分组织
        if (CTRLSTRATEGY_GLOBAL_SHARE.equals(ctrlStrtgy)) {
            // Under global share any copy will do; with several copies, the one taken depends on
            // HashMap iteration order. Writing the chosen row back to the parent field makes the
            // saved entry point at that copy.
            parent = createOrgMap.values().iterator().next();
        } else {
            // 获取当前创建组织下的父资料
            parent = createOrgMap.get(createOrgId);
        }

        // 设置父级资料
        obj.set(PARENT_ID, parent);
        return "";
    }

    /**
     * 编码及创建组织相关校验
     */
    private void validateDetail(ExtendedDataEntity dataEntity) {
        DynamicObject obj = dataEntity.getDataEntity();
        String number = obj.getString(NUMBER);
        String longNumberDLM = this.getLongNumberDLM(ASSISTANT_ENTITY);
        // Example: with delimiter ".", the number "A.01" is rejected. A blank number or a blank
        // delimiter skips this check.
        if (StringUtils.isNotBlank(longNumberDLM) && StringUtils.isNotBlank(number) && number.contains(longNumberDLM)) {
            this.addFatalErrorMessage(dataEntity,
                String.format(
                    ResManager.loadKDString("编码不能包含“%s”。", "AssistantSaveValidator_2", BOS_BD_OPPLUGIN,
                        new Object[0]),
                    longNumberDLM));
            // Returning here skips the org check, so this entry gets only one message from this
            // method.
            return;
        }
        DynamicObject createOrg = obj.getDynamicObject(PROP_CREATEORG);
        if (Objects.isNull(createOrg)) {
            // An entry without a create org passes here; checkParent rejects it only if the entry
            // has a parent.
            return;
        }
        Long createOrgId = (Long)createOrg.getPkValue();
        DynamicObject ctrlView = obj.getDynamicObject(CTRLVIEW);
        // Without a control view, the org set of view 16 is used.
        long viewType = ctrlView == null ? DEFAULT_FUNC : (Long)ctrlView.getPkValue();
        List<Long> ids = OrgUnitServiceHelper.getAllOrgByViewId(viewType, true);
        if (!ids.contains(createOrgId)) {
            this.addFatalErrorMessage(dataEntity,
                ResManager.loadKDString("创建组织不在控制视图内，保存失败。", "AssistantSaveValidator_4",
                    BOS_BD_OPPLUGIN, new Object[0]));
        }
    }

    /**
     * Returns the delimiter of the first ParentBasedataProp among the entity's properties. Falls
     * back to "." when the entity type is not found or has no such property.
     */
    public static String getLongNumberDLM(String entity) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entity);
        if (null == dataEntityType) {
            return ".";
        }
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            if (property instanceof ParentBasedataProp) {
                return ((ParentBasedataProp)property).getLongNumberDLM();
            }
        }
        return ".";
    }
}
