/*
 * Validates and carries out moving the createorg field of assistant data details and assistant
 * data groups to a target organization. Both validate methods return a map that is empty when
 * there is nothing to say. A oneStageMessage entry holds an input error. A twoStageMessage entry
 * holds a confirmation or failure tip for the caller to show. The change methods load the records,
 * set createorg on each, write them inside a required-transaction scope and then clear the
 * entity's cached data. They do not repeat the validation checks, so a null target or a
 * non-numeric groupId reaches them unchecked.
 */
package kd.bos.designer.assistant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.plugin.support.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Holds no instance state; every member is static and the only shared object is the logger.
 */
public class OrgPermChangeService {

    private static final String BOS_DESIGNER_PLUGIN = "bos-bd-formplugin";
    private static final String ONESTAGEMESSAGE = "oneStageMessage";
    private static final String TWOSTAGEMESSAGE = "twoStageMessage";
    /**
     * Compared with the strategy returned for the group; only when it equals this value does
     * detail validation build a confirmation message.
     */
    private static final String CTRLSTRATEGY_CU_SHARE = "6";
    private static final String CREATE_ORG = "createorg";
    private static final String ASSISTANT_DATA_ENTITY = "bos_assistantdata_detail";
    private static final String ASSISTANT_GROUP_ENTITYID = "bos_assistantdatagroup";
    private static final String CTRL_VIEW = "ctrlview";
    private static final String CTRL_VIEW_NUMBER = "ctrlview.number";
    /**
     * Fallback view number passed to the org hierarchy lookups when the group has no control view
     * set.
     */
    private static final String DEFAULT_FUNC = "16";

    private static Log log = LogFactory.getLog(OrgPermChangeService.class);

    /**
     * Runs three input checks in a fixed order: null target, then empty ids, then blank groupId.
     * The first check that fails returns at once with only oneStageMessage set. sourceOrg is not
     * checked here but must be non-null when the group's strategy matches, because its key and
     * name are read.
     */
    public static Map<String, Object> assistantDetailOrgChangeServiceValidate(DynamicObject sourceOrg, DynamicObject targetOrg, List<Long> ids, String groupId){
        Map<String, Object> result = new HashMap<>();
        if (targetOrg == null){
            result.put(ONESTAGEMESSAGE, getErrorMsg(0));
            return result;
        }
        if (CollectionUtils.isEmpty(ids)){
            result.put(ONESTAGEMESSAGE, getErrorMsg(1));
            return result;
        }
        if (StringUtils.isEmpty(groupId)){
            result.put(ONESTAGEMESSAGE, getErrorMsg(2));
            return result;
        }

        // 根据原组织与目标组织的关系生成确认提示
        String confirmMsg = getConfirmMsgByOrgRelation(sourceOrg, targetOrg, groupId);
        // A null message (strategy not matched) or an empty one leaves the map empty, which the
        // caller can treat as nothing to confirm.
        if (!StringUtils.isEmpty(confirmMsg)) {
            result.put(TWOSTAGEMESSAGE, confirmMsg);
        }
        return result;
    }

    /**
     * Ids with no stored record are simply absent from the loaded map, so only records that were
     * found get their createorg replaced.
     */
    public static void assistantDetailOrgChange(DynamicObject targetOrg, List<Long> ids) {
        Object[] idsArr = ids.toArray();
        Map<Object, DynamicObject> assistantMap = OrgPermChangeService.loadNoCache(ASSISTANT_DATA_ENTITY, idsArr);
        // 事务控制
        try(TXHandle h = TX.required()){
            OrgPermChangeService.orgChange(assistantMap, targetOrg, ASSISTANT_DATA_ENTITY);
        }
    }

    /**
     * After the same three input checks, loads every detail in the group. Any detail whose
     * createorg falls outside the target's subordinate list produces a failure tip. That tip is
     * placed under twoStageMessage, not oneStageMessage.
     */
    public static Map<String, Object> assistantGroupOrgChangeServiceValidate(DynamicObject sourceOrg, DynamicObject targetOrg, List<Long> ids, String groupId){
        Map<String, Object> result = new HashMap<>();
        if (targetOrg == null){
            result.put(ONESTAGEMESSAGE, getErrorMsg(0));
            return result;
        }
        if (CollectionUtils.isEmpty(ids)){
            result.put(ONESTAGEMESSAGE, getErrorMsg(1));
            return result;
        }
        if (StringUtils.isEmpty(groupId)){
            result.put(ONESTAGEMESSAGE, getErrorMsg(2));
            return result;
        }

        // 判断类别下是否有目标组织下级以外的组织维护了明细
        QFilter[] qfilters = new QFilter[1];
        // groupId must parse as a long; a non-numeric value throws NumberFormatException before
        // any data is read.
        qfilters[0] = new QFilter("group", "=", Long.parseLong(groupId));
        Map<Object, DynamicObject> details = OrgPermChangeService.loadNoCache(
                ASSISTANT_DATA_ENTITY, qfilters);
        // Yields false, and so no tip, when the target has no subordinates returned or the group
        // has no details.
        if(checkDetailData(details, groupId, targetOrg)){
            String failTip = ResManager.loadKDString("管理权转让失败。该类别的创建组织的下级（非转让目标组织）已经维护了辅助资料明细，转让会导致该下级组织无法看到该类别。建议转让给创建组织的上级。",
                    "OrgPermChangePlugin_assistant_1", BOS_DESIGNER_PLUGIN, new Object[0]);
            result.put(TWOSTAGEMESSAGE, failTip);
        }
        return result;
    }

    /**
     * ids are group primary keys, while groupId selects which details may move along with them. It
     * also selects the control view used to find superiors.
     */
    public static void assistantGroupOrgChange(DynamicObject targetOrg, List<Long> ids, String groupId) {
        Map<Object, DynamicObject> datas = loadNoCache(ASSISTANT_GROUP_ENTITYID, ids.toArray());
        // 判断分类组织与目标组织是否在同一上级
        if(isSameLeveGroup(datas, targetOrg, groupId)){
            // 目标组织与分类组织在同一上级，则同时转让明细，否则不转让明细
            QFilter[] qfilters = new QFilter[1];
            qfilters[0] = new QFilter("group", "=", Long.parseLong(groupId));
            Map<Object, DynamicObject> details = OrgPermChangeService.loadNoCache(
                    ASSISTANT_DATA_ENTITY, qfilters);
            // Groups and details are updated within the same transaction scope, so both writes
            // belong to one unit of work.
            try(TXHandle h = TX.required()){
                OrgPermChangeService.orgChange(datas, targetOrg, ASSISTANT_GROUP_ENTITYID);
                OrgPermChangeService.orgChange(details, targetOrg, ASSISTANT_DATA_ENTITY);
            }
        }else{
            try(TXHandle h = TX.required()){
                OrgPermChangeService.orgChange(datas, targetOrg, ASSISTANT_GROUP_ENTITYID);
            }
        }
    }

    /**
     * Walks the loaded groups in HashMap order and skips any without a createorg. The first group
     * whose createorg equals the target returns false. The first group whose direct superior
     * matches the target's returns true. For example, target superiors [100] and group org
     * superiors [100] give true, while a group already owned by the target gives false. With no
     * groups, it returns false.
     */
    private static boolean isSameLeveGroup(Map<Object, DynamicObject> datas,
            DynamicObject targetOrg, String groupId) {
        // Ids are compared as the string form of the primary keys, so equal keys of different
        // numeric types still match.
        String targetOrgId = String.valueOf(targetOrg.getPkValue());
        List<Long> targetSuper = getTargetDirectSuper(groupId, targetOrgId);
        String targetSuperStr = targetSuper == null ? "" : SerializationUtils.toJsonString(targetSuper);
        for (Map.Entry<Object, DynamicObject> entry : datas.entrySet()) {
            DynamicObject org = entry.getValue().getDynamicObject(CREATE_ORG);
            if(org == null){
                continue;
            }
            String orgId = String.valueOf(org.getPkValue());
            if(orgId.equals(targetOrgId)){
                log.debug(String.format("分类组织与目标组织相同，不同步明细数据，分类组织为："
                                + "%s,目标组织为：%s，直接上级为：%s", orgId, targetOrgId, targetSuperStr));
                return false;
            }
            List<Long> orgSuper = getTargetDirectSuper(groupId, orgId);
            String orgSuperStr = orgSuper == null ? "" : SerializationUtils.toJsonString(orgSuper);
            log.debug(String.format("分类组织为："
                            + "%s,直接上级为%s，目标组织为：%s，直接上级为：%s",
                    orgId,orgSuperStr,targetOrgId, targetSuperStr));
                if(compare(targetSuper, orgSuper)){
                    return true;
                }
        }
        return false;
    }

    /**
     * Compares only the first element of each superior list. Both empty gives true. Target
     * non-empty with org empty gives false. Target empty with org non-empty falls through to
     * false. For example, [5] against [5, 7] gives true, and [0] against [0] gives false.
     */
    private static boolean compare(List<Long> target, List<Long> org) {
                if(((CollectionUtils.isEmpty(target)) && (CollectionUtils.isEmpty(org)))){
                    return true;
                }

                if(!CollectionUtils.isEmpty(target) && CollectionUtils.isEmpty(org)){
                    return false;
                }

                if((!CollectionUtils.isEmpty(target)) && !(CollectionUtils.isEmpty(org))){
                    Long targetSuper = target.get(0);
                    Long orgSuper = org.get(0);
                        log.debug(String.format("compare,本次比较当前组织为%s，目标组织为："
                                        + "%s",
                                orgSuper,targetSuper));
                    // Both values are unboxed here, so a null first element throws
                    // NullPointerException. A shared superior id of 0 is never treated as a match.
                    if(targetSuper == 0 && orgSuper == 0){
                        return false;
                    }
                    if(targetSuper.equals(orgSuper)) {
                        return true;
                    }
                }
        return false;
    }

    /**
     * A blank org id returns an empty list without any lookup. Otherwise the group is read through
     * the cache. Its ctrlview.number is used only when both ctrlview and its number are present;
     * if not, DEFAULT_FUNC is used.
     */
    private static List<Long> getTargetDirectSuper(String groupId, String targetOrg) {
        List<Long> superOrgIds = new ArrayList<>();
        if(kd.bos.dataentity.utils.StringUtils.isBlank(targetOrg)){
            return superOrgIds;
        }
        DynamicObject group = BusinessDataServiceHelper.loadSingleFromCache(
                Long.parseLong(groupId), ASSISTANT_GROUP_ENTITYID);
        String ctrlView = DEFAULT_FUNC;
        if((group!=null) && (group.get(CTRL_VIEW) != null) && (group.get(CTRL_VIEW_NUMBER) != null)){
            ctrlView = group.getString(CTRL_VIEW_NUMBER);
        }
        return OrgUnitServiceHelper.getSuperiorOrgs(ctrlView, Long.parseLong(targetOrg));
    }

    /**
     * The org's primary key goes through its string form to become a Long, so any numeric key type
     * is accepted.
     */
    private static boolean checkDetailData(Map<Object, DynamicObject> details, String groupId, DynamicObject org) {
        Long targetOrg = Long.valueOf(String.valueOf(org.getPkValue()));
        Map<Object, Long> overOrgIds = getOverOrg(details, groupId, targetOrg);
        return overOrgIds.size() > 0;
    }

    /**
     * Returns a map from detail primary key to that detail's createorg id for each detail created
     * outside the target's subordinate list. Details without a createorg are ignored.
     */
    private static Map<Object, Long> getOverOrg(Map<Object, DynamicObject> details, String groupId, Long targetOrg) {
        // 统计目标组织的下级组织，若明细的创建组织不在目标组织的下级范围内，那么记录到集合中并返回
        Map<Object, Long> overOrgIds = new HashMap<>();
        List<Long> subOrgIds = getTargetSubOrgIds(groupId, targetOrg);
        if(kd.bos.orm.util.CollectionUtils.isEmpty(subOrgIds) || kd.bos.orm.util.CollectionUtils.isEmpty(details)){
            return overOrgIds;
        }
        for (Map.Entry<Object, DynamicObject> entry : details.entrySet()) {
            DynamicObject detail = entry.getValue();
            DynamicObject createOrg = detail.getDynamicObject(CREATE_ORG);
            if(createOrg == null){
                continue;
            }
            // The primary key is cast straight to long, which requires the stored key to be a
            // Long. The contains check then autoboxes it back to Long to match the list.
            long createOrgId = (long)createOrg.getPkValue();
            if(!subOrgIds.contains(createOrgId)){
                overOrgIds.put(entry.getKey(), createOrgId);
            }
        }
        return overOrgIds;
    }

    /**
     * Picks the view number by the same rule as getTargetDirectSuper, and passes true as the third
     * argument, unlike the false used when building confirmation messages.
     */
    private static List<Long> getTargetSubOrgIds(String groupId, Long targetOrg) {
        DynamicObject group = BusinessDataServiceHelper.loadSingleFromCache(
                Long.parseLong(groupId), ASSISTANT_GROUP_ENTITYID);
        String viewNumber = DEFAULT_FUNC;
        if((group!=null) && (group.get(CTRL_VIEW) != null) && (group.get(CTRL_VIEW_NUMBER) != null)){
            viewNumber = group.getString(CTRL_VIEW_NUMBER);
        }
        return OrgUnitServiceHelper
                .getAllSubordinateOrgs(viewNumber, Collections.singletonList(targetOrg), true);
    }

    /**
     * Maps 0, 1 and 2 to localized texts by resource key and any other value to an empty string.
     */
    private static String getErrorMsg(int selected) {
        String message = "";
        switch (selected) {
            case 0:
                message = ResManager.loadKDString("目标创建组织不能为空。",
                        "OrgPermChangePlugin_assistant_0",
                        BOS_DESIGNER_PLUGIN, new Object[0]);
                break;
            case 1:
                message = ResManager.loadKDString("至少选择一条记录。",
                        "OrgPermChangePlugin_assistant_3",
                        BOS_DESIGNER_PLUGIN, new Object[0]);
                break;
            case 2:
                message = ResManager.loadKDString("请选择一个分类。",
                        "OrgPermChangePlugin_assistant_4",
                        BOS_DESIGNER_PLUGIN, new Object[0]);
                break;
            default:
                message = "";
                break;
        }
        return message;
    }


    /**
     * Returns null unless the group's strategy equals CTRLSTRATEGY_CU_SHARE. Otherwise it
     * classifies the target against the original org within the group's control view. The
     * subordinate check comes first, then the superior check. Anything else is reported as a peer,
     * including an org unrelated to the original.
     */
    private static String getConfirmMsgByOrgRelation(DynamicObject originalOrg,
                                                     DynamicObject targetOrg, String groupId) {
        String confrimMsg = null;
        String ctrlstrategy = AssistantDataServiceHelper.getAssistantDataCtrlstrategy(Long.valueOf(groupId));
        if (!CTRLSTRATEGY_CU_SHARE.equals(ctrlstrategy)) {
            return confrimMsg;
        }

        String ctrlViewNumber = AssistantDataServiceHelper.getAssistantDataCtrlView(Long.valueOf(groupId));
        // Both primary keys are cast to Long, so keys of another type throw ClassCastException.
        Long originalOrgId = (Long) originalOrg.getPkValue();
        Long targetOrgId = (Long) targetOrg.getPkValue();
        String originalOrgName = originalOrg.getString("name");
        String targetOrgName = targetOrg.getString("name");
        // 获取当前创建组织的所有下级组织
        List<Long> list = Collections.singletonList(originalOrgId);
        List<Long> subOrgs = OrgUnitServiceHelper
                .getAllSubordinateOrgs(ctrlViewNumber, list, false);
        // 获取当前组织所有上级组织
        Map<Long, List<Long>> allSupOrgs = OrgUnitServiceHelper
                .getAllSuperiorOrgs(ctrlViewNumber, list);
        Collection<List<Long>> collection = allSupOrgs.values();
        // Superior lists from every map entry are flattened into one list so a single contains
        // check covers them all. The capacity only seeds the list, which grows as needed.
        List<Long> supOrgs = new ArrayList<>(collection.size());
        collection.forEach(supOrgs::addAll);

        // 1.转让目标组织是当前创建组织的下级
        if (subOrgs.contains(targetOrgId)) {
            confrimMsg = String.format(ResManager.loadKDString(
                    "转让目标组织“%1$s”是原创建组织“%2$s”的下级，转让后原创建组织的下级组织（转让目标组织“%3$s”除外）无法看到，不影响历史数据。",
                    "OrgPermChangePlugin_assistant_5", BOS_DESIGNER_PLUGIN, new Object[0]),
                    targetOrgName, originalOrgName, targetOrgName);
        } else {
            if (supOrgs.contains(targetOrgId)) {
                // 2.转让目标组织是当前创建组织的上级
                confrimMsg = String.format(ResManager.loadKDString(
                        "转让目标组织“%1$s”是原创建组织“%2$s”的上级，转让后原创建组织的平级组织可见。",
                        "OrgPermChangePlugin_assistant_6",
                        BOS_DESIGNER_PLUGIN, new Object[0]), targetOrgName, originalOrgName);
            } else {
                // 3.转让目标组织是当前创建组织的平级
                confrimMsg = String.format(ResManager.loadKDString(
                        "转让目标组织“%1$s”是原创建组织“%2$s”的平级，转让后原创建组织的下级组织无法看到，不影响历史数据；同时转让目标组织的下级组织可见。",
                        "OrgPermChangePlugin_assistant_7",
                        BOS_DESIGNER_PLUGIN, new Object[0]), targetOrgName, originalOrgName);
            }
        }
        return confrimMsg;
    }

    /**
     * Keys the result by each loaded object's primary key. When nothing is found, both branches
     * return the same empty map.
     */
    private static Map<Object, DynamicObject> loadNoCache(String entityId, Object[] pkIds) {
        Map<Object, DynamicObject> dynamicObjectMap = new HashMap(16);
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
        DynamicObject[] objs = BusinessDataServiceHelper.load(pkIds, dt);
        if (objs != null && objs.length != 0) {
            for(int i = 0; i < objs.length; ++i) {
                DynamicObject obj = objs[i];
                dynamicObjectMap.put(obj.getPkValue(), obj);
            }
            return dynamicObjectMap;
        } else {
            return dynamicObjectMap;
        }
    }

    /**
     * Loads in two steps: an id-only query matching the filters, then a bulk load of those ids.
     * The DataSet is closed by try-with-resources before the load runs.
     */
    private static Map<Object, DynamicObject> loadNoCache(String entityId, QFilter[] filters) {
        Map<Object, DynamicObject> map = new HashMap(16);
        List<Object> idList = new ArrayList(10);
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
        try(DataSet ds = ORM.create().queryDataSet("OrgPermChangePlugin.loadNoCache",
                entityId,
                "id", filters, null, -1, WithEntityEntryDistinctable.get())) {
            // Column 0 is the only field selected, the id.
            ds.forEach(row -> idList.add(row.get(0)));
        }
        DynamicObject[] objs = BusinessDataReader.load(idList.toArray(),
                dt, true);
        if (objs != null && objs.length != 0) {
            for (int i = 0; i < objs.length; ++i) {
                DynamicObject obj = objs[i];
                map.put(obj.getPkValue(), obj);
            }
            return map;
        } else {
            return map;
        }
    }

    /**
     * Overwrites createorg on the passed objects themselves, so the caller's map reflects the new
     * org afterwards. The array is sized to the map, and each entry fills the next slot.
     */
    private static void orgChange(Map<Object, DynamicObject> datas, DynamicObject org, String entityId){
        DynamicObject[] objs = new DynamicObject[datas.size()];
        int index = 0;
        for (Map.Entry<Object, DynamicObject> entry : datas.entrySet()) {
            DynamicObject data = entry.getValue();
            data.set(CREATE_ORG, org);
            objs[index] = data;
            index++;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        // An empty map results in an update with a zero-length array.
        BusinessDataWriter.update(type, objs);

        // 清除缓存
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
        // Removes the entity type's cached data after the write. This lets later cache reads see
        // the new createorg, including loadSingleFromCache used for the group.
        cacheManager.removeByDt();
    }
}
