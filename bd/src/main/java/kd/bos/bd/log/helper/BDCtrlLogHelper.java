/*
 * Builds base-data control-strategy log records and publishes them through BDCtrlLogMQPublisher
 * for assign, cancel-assign, control-strategy change, create-org change, individualization, and
 * setting or cancelling a control unit. Most public save methods follow the same path. They read
 * the operator from RequestContext and UserServiceHelper, query the affected data rows, then query
 * every organization those rows or the arguments mention in one bos_org query. Private builders
 * turn the results into data, organization and failure-cause entries, and one BDCtrlLog is
 * published with a code-rule number and an archive date. The operation source travels per thread
 * in THREAD_LOCAL, so setLogSourceType has to run on the calling thread before a save method for
 * the source to be recorded.
 */
package kd.bos.bd.log.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Stream;

import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.enums.BDCtrlOperateType;
import kd.bos.bd.log.mq.BDCtrlLogMQPublisher;
import kd.bos.bd.log.pojo.BDCtrlLog;
import kd.bos.bd.log.pojo.BDCtrlLogDataEntry;
import kd.bos.bd.log.pojo.BDCtrlLogFailCause;
import kd.bos.bd.log.pojo.BDCtrlLogOrgEntry;
import kd.bos.bd.pojo.CtrlStrategyEnum;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang.time.DateUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 管控策略日志记录助手
 *
 */

public class BDCtrlLogHelper {

    /**
     * Field on each data row that holds its creating organization id; it is queried with the data
     * and its values are added to the organization lookup set.
     */
    private static final String CREATE_ORG = "createOrg";

    /**
     * Organization entity queried for the id, number and name that fill the org number and name
     * maps used by every builder.
     */
    private static final String ENTITY_BOS_ORG = "bos_org";

    //日志来源线程变量
    public static final ThreadLocal<Map<String, Object>> THREAD_LOCAL = new ThreadLocal<>();

    /**
     * Upper bound on failure-cause entries kept in one log; per-organization failure counts keep
     * growing past this bound.
     */
    private static final int NUM_MAX_FAIL_LOG = 1000;

    /**
     * Number path used instead of "number" when BaseDataCommonService.isOtherMasterIdType is true
     * for the entity; MASTER_ID_NAME plays the same role for the name.
     */
    private static final String MASTER_ID_NUMBER = "masterid.number";

    private static final String MASTER_ID_NAME = "masterid.name";

    /**
     * Column of bdlog_optype holding the retention days that getArchiveTime adds to the current
     * date.
     */
    private static final String PROP_OPTYPE_ARCHIVE_RETAIN_DAYS = "archiveretaindays";

    /**
     * Organization structure entity: getModifyOrgStructure reads the modifier from it, and
     * control-unit logs use it as their operated entity and publish key.
     */
    private static final String ORG_STRUCTURE = "bos_org_structure";

    /**
     * Resource project passed to ResManager.loadKDString for the localized detail and instruction
     * texts.
     */
    private static final String SYSTEM_TYPE = "bos-bd-business";

    /**
     * Structure view entity whose number becomes the operation instruction of the control-unit
     * logs.
     */
    private static final String ORG_VIEW_SCHEMA = "bos_org_viewschema";

    /**
     * Path of the organization id on an org structure row, used both as a filter field and as a
     * select field.
     */
    private static final String ORG_ID = "org.id";

    /**
     * Field of the org structure row whose user id becomes the operator of control-unit logs.
     */
    private static final String MODIFIER = "modifier";

    /**
     * Only static helpers are exposed, so no instance is ever created.
     */
    private BDCtrlLogHelper() {

    }

    /**
     * 保存分配日志
     *
     * @param entityID             对象标识
     * @param assignOrgID          分配组织
     * @param dataIDs              分配的资料ID
     * @param orgIDs               被分配的组织ID集合
     * @param assignCheckResMap    分配校验的结果
     * @param operationInstruction 操作说明
     */
    public static void saveAssignLogNoSource(String entityID, Long assignOrgID, List<Long> dataIDs, List<Long> orgIDs, Map<Long, Map<Long, String>> assignCheckResMap, String operationInstruction) {
        // With no map on this thread, an empty map stands in so the lookups below don't need a
        // null check.
        Map<String, Object> threadLocalMap = THREAD_LOCAL.get() != null ? THREAD_LOCAL.get() : new HashMap<>(1);
        String operateSource = null != threadLocalMap.get("source") ? threadLocalMap.get("source").toString() : null;
        // Any stored source value suppresses logging here, including OTHER; only a thread with no
        // source at all reaches saveAssignLog.
        if (null != operateSource) {//设置了日志来源
            return;
        }
        saveAssignLog(entityID, assignOrgID, dataIDs, orgIDs, assignCheckResMap, operationInstruction);
    }

    /**
     * 保存分配日志
     *
     * @param entityID             对象标识
     * @param assignOrgID          分配组织
     * @param dataIDs              分配的资料ID
     * @param orgIDs               被分配的组织ID集合
     * @param assignCheckResMap    分配校验的结果
     * @param operationInstruction 操作说明
     */
    public static void saveAssignLog(String entityID, Long assignOrgID, List<Long> dataIDs, List<Long> orgIDs, Map<Long, Map<Long, String>> assignCheckResMap, String operationInstruction) {
        // Nothing to log when either side of the assignment is empty or the entity or assigning
        // org is missing; the method returns before any query runs.
        boolean isEmptyData = CollectionUtils.isEmpty(dataIDs) || CollectionUtils.isEmpty(orgIDs);
        if (isEmptyData || StringUtils.isBlank(entityID) || null == assignOrgID) {
            return;
        }

        Map<String, Object> threadLocalMap = THREAD_LOCAL.get() != null ? THREAD_LOCAL.get() : new HashMap<>(1);
        // The source stored on this thread by setLogSourceType, or written into THREAD_LOCAL
        // directly, is taken; with no source stored the log is published as OTHER.
        String operateSource = null != threadLocalMap.get("source") ? threadLocalMap.get("source").toString() : BDCtrlOperateSource.OTHER.getValue();
        // Taken only when the stored value is a Long; an Integer or String under "operateSourceId"
        // gives null. setLogSourceType never stores this key, so it only appears when something
        // writes THREAD_LOCAL directly.
        Long operateSourceId = threadLocalMap.get("operateSourceId") instanceof Long ? Long.valueOf(threadLocalMap.get("operateSourceId").toString()) : null;

        // The entity's localized display name is logged as the operated object's name.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityID);
        String operateObjName = mainEntityType.getDisplayName().getLocaleValue();

        // If the assigning org no longer exists, its name and number stay null and the log is
        // still published.
        DynamicObject assignOrg = QueryServiceHelper.queryOne(ENTITY_BOS_ORG, getSelectField("id", "number", "name"), new QFilter[]{new QFilter("id", "=", assignOrgID)});
        String operateOrgName = null != assignOrg ? assignOrg.getString("name") : null;
        String operateOrgNumber = null != assignOrg ? assignOrg.getString("number") : null;

        // Operator id, login IP and client all come from the current request context, so the log
        // records whoever runs the calling thread.
        long userId = RequestContext.get().getCurrUserId();
        String loginIP = RequestContext.get().getLoginIP();
        String client = RequestContext.get().getClient();

        Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(userId);
        // String.valueOf turns a missing name or number into the text "null" rather than a null
        // field.
        String operatorName = String.valueOf(userInfo.get("name"));
        String operatorNumber = String.valueOf(userInfo.get("number"));

        //分配的数据信息
        String numberField = BaseDataCommonService.isOtherMasterIdType(entityID) ? MASTER_ID_NUMBER : "number";
        String nameField = BaseDataCommonService.isOtherMasterIdType(entityID) ? MASTER_ID_NAME : "name";
        // numberField and nameField belong to this call and are passed to every builder below. For
        // entities where isOtherMasterIdType is true, they point to the masterid path.
        String selectFields = getSelectField("id", numberField, nameField, CREATE_ORG, "ctrlstrategy");
        // One query loads every assigned row; ids with no row (for example deleted data) are
        // simply absent from dataIdObjMap and get skipped later.
        DynamicObjectCollection dataCol = QueryServiceHelper.query(entityID, selectFields, new QFilter[]{new QFilter("id", "in", dataIDs)});
        Map<Long, DynamicObject> dataIdObjMap = new HashMap<>(dataCol.size());
        // Create orgs of the data are collected here and merged with the target orgs below, so one
        // bos_org query resolves numbers and names for both.
        Set<Long> orgParamList = new HashSet<>(orgIDs.size());
        for (DynamicObject data : dataCol) {
            dataIdObjMap.put(data.getLong("id"), data);
            orgParamList.add(data.getLong(CREATE_ORG));
        }
        //分配的使用组织参数
        Map<Long, String> idOrgNumberMap = new HashMap<>(orgIDs.size());
        Map<Long, String> idOrgNameMap = new HashMap<>(orgIDs.size());
        // Merging into a set removes duplicates, e.g. create org 100 that is also a target org is
        // queried once.
        orgParamList.addAll(orgIDs);
        DynamicObjectCollection useOrgCol = QueryServiceHelper.query(ENTITY_BOS_ORG, getSelectField("id", "number", "name"), new QFilter[]{new QFilter("id", "in", orgParamList)});
        // Orgs missing from bos_org get no map entry, so their number and name appear as null in
        // every entry built from these maps.
        for (DynamicObject useOrg : useOrgCol) {
            idOrgNumberMap.put(useOrg.getLong("id"), useOrg.getString("number"));
            idOrgNameMap.put(useOrg.getLong("id"), useOrg.getString("name"));
        }
        //使用组织失败的数据总数
        Map<Long, Integer> orgIdFailNum = new HashMap<>(orgIDs.size());
        //资料的信息
        List<BDCtrlLogDataEntry> bdCtrlLogDataList = getBdCtrlLogDataList(dataIDs, dataIdObjMap, idOrgNumberMap, idOrgNameMap, numberField, nameField);
        //失败原因信息-前1000条
        List<BDCtrlLogFailCause> bdCtrlLogFailCauseList = getBdCtrlLogFailCauses(dataIDs, assignCheckResMap, dataIdObjMap, idOrgNumberMap, idOrgNameMap, orgIdFailNum, numberField, nameField);
        //使用组织信息
        List<BDCtrlLogOrgEntry> bdCtrlLogOrgList = getBdCtrlLogOrgList(orgIDs, idOrgNumberMap, idOrgNameMap, orgIdFailNum, bdCtrlLogFailCauseList);
        //封装日志信息
        List<BDCtrlLog> bdCtrlLogs = new ArrayList<>(1);
        // The builders above must run in that order: getBdCtrlLogFailCauses fills orgIdFailNum,
        // which getBdCtrlLogOrgList then reads; with the order swapped every organization would be
        // logged as successful.
        DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("bd_log");
        // The log number comes from the bd_log code rule evaluated for an empty bd_log object
        // under the assigning organization.
        String number = CodeRuleServiceHelper.getNumber("bd_log", dataInfo, assignOrgID.toString());
        // Only ASSIGN logs carry operateSourceId; the other operation types pass null in this
        // position.
        BDCtrlLog bdCtrlLog = new BDCtrlLog(number, BDCtrlOperateType.ASSIGN.getId(), BDCtrlOperateType.ASSIGN.getNumber(), operateSource, operateSourceId, BDCtrlOperateType.ASSIGN.getDescription(), entityID, operateObjName,
                assignOrgID, operateOrgNumber, operateOrgName, new Date(), userId, operatorName, operatorNumber, operationInstruction, getArchiveTime(BDCtrlOperateType.ASSIGN.getNumber()), false, bdCtrlLogDataList, bdCtrlLogOrgList, loginIP, client);
        bdCtrlLogs.add(bdCtrlLog);
        //放入消息队列
        BDCtrlLogMQPublisher.publish(entityID, bdCtrlLogs);
    }

    /**
     * Assign and cancel-assign data entries: one per queried row in the order of dataIDs, each
     * with its own create org, no new create org (0L with null number and name), status "0" and no
     * failure cause.
     */
    @NotNull
    private static List<BDCtrlLogDataEntry> getBdCtrlLogDataList(List<Long> dataIDs, Map<Long, DynamicObject> dataIdObjMap, Map<Long, String> idOrgNumberMap, Map<Long, String> idOrgNameMap, String numberField, String nameField) {
        List<BDCtrlLogDataEntry> bdCtrlLogDataList = new ArrayList<>(dataIDs.size());
        for (Long dataId : dataIDs) {
            // Ids without a queried row produce no entry, so the list may be shorter than dataIDs.
            if (null == dataIdObjMap.get(dataId)) {//不存资料直接跳过
                continue;
            }
            String number = dataIdObjMap.get(dataId).getString(numberField);
            String name = dataIdObjMap.get(dataId).getString(nameField);
            Long createOrg = dataIdObjMap.get(dataId).getLong(CREATE_ORG);
            String ctrlStrategy = dataIdObjMap.get(dataId).getString("ctrlstrategy");
            // The create org's number and name come from the shared lookup maps and stay null if
            // that org was not found.
            BDCtrlLogDataEntry bdCtrlLogDataEntry = new BDCtrlLogDataEntry(number, name, createOrg, idOrgNumberMap.get(createOrg), idOrgNameMap.get(createOrg), 0L, null, null, ctrlStrategy, "0", null);
            bdCtrlLogDataList.add(bdCtrlLogDataEntry);
        }
        return bdCtrlLogDataList;
    }

    /**
     * Builds one entry per target org in orgIDs order, grouping the failure causes by org and
     * turning the count map into a success flag and a detail text.
     */
    @NotNull
    private static List<BDCtrlLogOrgEntry> getBdCtrlLogOrgList(List<Long> orgIDs, Map<Long, String> idOrgNumberMap, Map<Long, String> idOrgNameMap, Map<Long, Integer> orgIdFailNum, List<BDCtrlLogFailCause> bdCtrlLogFailCauseList) {
        //失败的使用组织id集合
        Set<Long> failUseOrgSet = orgIdFailNum.keySet();
        // Failure causes are grouped under getFailCreateOrgId of each cause and later looked up by
        // target org id; orgs with no causes get null rather than an empty list.
        Map<Long, List<BDCtrlLogFailCause>> logFailCaseMap = new HashMap<>(orgIDs.size());
        bdCtrlLogFailCauseList.forEach(failCause -> {
            // putIfAbsent creates the bucket on first sight so computeIfPresent always finds one
            // to append to.
            logFailCaseMap.putIfAbsent(failCause.getFailCreateOrgId(), new ArrayList<>(10));
            logFailCaseMap.computeIfPresent(failCause.getFailCreateOrgId(), (key, bdCtrlLogFailCauses) -> {
                bdCtrlLogFailCauses.add(failCause);
                return bdCtrlLogFailCauses;
            });
        });
        //每个使用组织的失败总数
        List<BDCtrlLogOrgEntry> bdCtrlLogOrgList = new ArrayList<>(orgIDs.size());
        // Iterating orgIDs keeps the caller's order and yields exactly one entry per listed id,
        // duplicates included.
        for (Long orgID : orgIDs) {
            // Any org with at least one counted failure is "0", all others "1", even if other orgs
            // failed.
            String isSuccess = failUseOrgSet.contains(orgID) ? "0" : "1";
            Integer failNum = orgIdFailNum.get(orgID);
            // The detail is the localized "%s条失败" text with the count filled in, e.g. failNum 3
            // gives "3条失败"; orgs without failures keep a null detail.
            String detail = null == failNum ? null : String.format(ResManager.loadKDString("%s条失败", "BDCtrlLogHelper_0", SYSTEM_TYPE), failNum);
            BDCtrlLogOrgEntry bdCtrlLogOrgEntry = new BDCtrlLogOrgEntry(orgID, idOrgNumberMap.get(orgID), idOrgNameMap.get(orgID), isSuccess, detail, logFailCaseMap.get(orgID));
            bdCtrlLogOrgList.add(bdCtrlLogOrgEntry);
        }
        return bdCtrlLogOrgList;
    }

    /**
     * Create-org change entries: every row is logged with the passed old and new orgs rather than
     * its own create-org field, and status "1" with no failure cause.
     */
    @NotNull
    private static List<BDCtrlLogDataEntry> getBdCtrlLogDataList(List<Long> dataIDs, Map<Long, DynamicObject> dataIdObjMap, Map<Long, String> idOrgNumberMap, Map<Long, String> idOrgNameMap, Long oldCreateOrgId, Long newCreateOrgId, String numberField, String nameField) {
        List<BDCtrlLogDataEntry> bdCtrlLogDataList = new ArrayList<>(dataIDs.size());
        for (Long dataId : dataIDs) {
            if (null == dataIdObjMap.get(dataId)) {//不存资料直接跳过
                continue;
            }
            String number = dataIdObjMap.get(dataId).getString(numberField);
            String name = dataIdObjMap.get(dataId).getString(nameField);
            String ctrlStrategy = dataIdObjMap.get(dataId).getString("ctrlstrategy");
            // Old and new org numbers and names come from the lookup maps, which
            // saveChangeManageRightLog fills with both ids.
            BDCtrlLogDataEntry bdCtrlLogDataEntry = new BDCtrlLogDataEntry(number, name, oldCreateOrgId, idOrgNumberMap.get(oldCreateOrgId), idOrgNameMap.get(oldCreateOrgId), newCreateOrgId, idOrgNumberMap.get(newCreateOrgId), idOrgNameMap.get(newCreateOrgId), ctrlStrategy, "1", null);
            bdCtrlLogDataList.add(bdCtrlLogDataEntry);
        }
        return bdCtrlLogDataList;
    }

    /**
     * Individualization entries: each row keeps its own create org, gets the use org as the new
     * org, and takes its status and cause from failDataMap.
     */
    @NotNull
    private static List<BDCtrlLogDataEntry> getBdCtrlLogDataList(List<Long> dataIDs, Long newCreateOrgId, Map<Long, DynamicObject> dataIdObjMap, Map<Long, String> idOrgNumberMap, Map<Long, String> idOrgNameMap, Map<Long, String> failDataMap, String numberField, String nameField) {
        List<BDCtrlLogDataEntry> bdCtrlLogDataList = new ArrayList<>(dataIDs.size());
        for (Long dataId : dataIDs) {
            if (null == dataIdObjMap.get(dataId)) {//不存资料直接跳过
                continue;
            }
            String number = dataIdObjMap.get(dataId).getString(numberField);
            String name = dataIdObjMap.get(dataId).getString(nameField);
            Long createOrg = dataIdObjMap.get(dataId).getLong(CREATE_ORG);
            String ctrlStrategy = dataIdObjMap.get(dataId).getString("ctrlstrategy");
            // Status depends on the map value, not the key: an id mapped to null counts as success
            // "1", a mapped message gives "0" and becomes the cause.
            String dataStatus = null == failDataMap.get(dataId) ? "1" : "0";
            String failureCause = failDataMap.get(dataId);
            BDCtrlLogDataEntry bdCtrlLogDataEntry = new BDCtrlLogDataEntry(number, name, createOrg, idOrgNumberMap.get(createOrg), idOrgNameMap.get(createOrg), newCreateOrgId, idOrgNumberMap.get(newCreateOrgId), idOrgNameMap.get(newCreateOrgId), ctrlStrategy, dataStatus, failureCause);
            bdCtrlLogDataList.add(bdCtrlLogDataEntry);
        }
        return bdCtrlLogDataList;
    }

    /**
     * Assign failure causes: walks each data id's map of failed org to message, counting failures
     * per org into orgIdFailNum and keeping at most NUM_MAX_FAIL_LOG cause entries.
     */
    @NotNull
    private static List<BDCtrlLogFailCause> getBdCtrlLogFailCauses(List<Long> dataIDs, Map<Long, Map<Long, String>> assignCheckResMap, Map<Long, DynamicObject> dataIdObjMap, Map<Long,
            String> idOrgNumberMap, Map<Long, String> idOrgNameMap, Map<Long, Integer> orgIdFailNum, String numberField, String nameField) {
        List<BDCtrlLogFailCause> bdCtrlLogFailCauseList = new ArrayList<>(dataIDs.size());
        // An empty or absent result map returns an empty list and leaves orgIdFailNum empty, so
        // every org is later marked successful.
        if (CollectionUtils.isEmpty(assignCheckResMap)) {
            return bdCtrlLogFailCauseList;
        }
        Set<Map.Entry<Long, Map<Long, String>>> entrySet = assignCheckResMap.entrySet();
        //每个使用组织的失败数量统计
        for (Map.Entry<Long, Map<Long, String>> entry : entrySet) {
            Long dataId = entry.getKey();
            // Unlike the data list builders, a data id with no queried row still yields causes,
            // with null number and name.
            String dataNumber = null == dataIdObjMap.get(dataId) ? null : dataIdObjMap.get(dataId).getString(numberField);
            String dataName = null == dataIdObjMap.get(dataId) ? null : dataIdObjMap.get(dataId).getString(nameField);
            //资料的失败原因
            Map<Long, String> failUseOrgMap = entry.getValue();
            Set<Map.Entry<Long, String>> failUseOrgEntrySet = failUseOrgMap.entrySet();
            for (Map.Entry<Long, String> failUseOrgEntry : failUseOrgEntrySet) {
                Long useOrgId = failUseOrgEntry.getKey();
                String failCause = failUseOrgEntry.getValue();
                // Counts are incremented per failed (data, org) pair, e.g. two data ids both
                // failing for org 7 give orgIdFailNum {7=2}.
                Integer failDataNum = orgIdFailNum.get(useOrgId);
                // Counting happens before the size check, so counts stay exact after the cause
                // list reaches 1000 entries.
                failDataNum = null == failDataNum ? 1 : failDataNum + 1;
                orgIdFailNum.put(useOrgId, failDataNum);
                //失败原因不超过1000条
                if (bdCtrlLogFailCauseList.size() < NUM_MAX_FAIL_LOG) {
                    // Each cause carries the target org id with that org's number and name.
                    BDCtrlLogFailCause bdCtrlLogFailCause = new BDCtrlLogFailCause(dataNumber, dataName, useOrgId, idOrgNumberMap.get(useOrgId), idOrgNameMap.get(useOrgId), failCause);
                    bdCtrlLogFailCauseList.add(bdCtrlLogFailCause);
                }
            }
        }
        return bdCtrlLogFailCauseList;
    }

    /**
     * 设置日志来源
     *
     * @param source
     */
    public static void setLogSourceType(BDCtrlOperateSource source) {
        // A null source leaves any existing thread map untouched; a non-null one replaces the
        // whole map, so a previously stored "operateSourceId" is dropped.
        if (null != source) {
            Map<String, Object> threadLocalMap = new HashMap<>(2);
            threadLocalMap.put("source", source.getValue());
            THREAD_LOCAL.set(threadLocalMap);
        }
    }


    /**
     * 保存取消分配日志
     *
     * @param entityID             实体标识
     * @param dataIDs              资料标识
     * @param orgIDs               使用组织标识
     * @param results              取消分配结果
     * @param operationInstruction 操作说明
     */
    public static void saveCancelAssignLog(String entityID, List<Long> dataIDs, List<Long> orgIDs, List<CancelAssignResult> results, String operationInstruction) {
        // An empty results list also counts as no success, so no log is produced.
        if (!hasCancelSuccess(results)) {//全部失败，不生成日志
            return;
        }
        // Falls back to OTHER when nothing was set on this thread.
        String operateSource = getOperateSource();

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityID);
        String operateObjName = mainEntityType.getDisplayName().getLocaleValue();
        long userId = RequestContext.get().getCurrUserId();
        String loginIP = RequestContext.get().getLoginIP();
        String client = RequestContext.get().getClient();

        Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(userId);
        String operatorName = String.valueOf(userInfo.get("name"));
        String operatorNumber = String.valueOf(userInfo.get("number"));

        //分配的数据信息
        String numberField = BaseDataCommonService.isOtherMasterIdType(entityID) ? MASTER_ID_NUMBER : "number";
        String nameField = BaseDataCommonService.isOtherMasterIdType(entityID) ? MASTER_ID_NAME : "name";
        String selectFields = getSelectField("id", numberField, nameField, CREATE_ORG, "ctrlstrategy");
        // Same single-query loading as the assign path; ids without a row drop out of the data
        // entries.
        DynamicObjectCollection dataCol = QueryServiceHelper.query(entityID, selectFields, new QFilter[]{new QFilter("id", "in", dataIDs)});
        Map<Long, DynamicObject> dataIdObjMap = new HashMap<>(dataCol.size());
        dataCol.forEach(data -> dataIdObjMap.put(data.getLong("id"), data));
        Set<Long> orgParamList = new HashSet<>(orgIDs.size());
        dataCol.forEach(data -> orgParamList.add(data.getLong(CREATE_ORG)));
        // The logging org is one arbitrary create org of the queried rows, e.g. rows created by
        // orgs {100, 200} may yield either; with no rows it is 0.
        long operatorOrgId = orgParamList.stream().findAny().orElse(0L);
        //分配的使用组织参数
        Map<Long, String> idOrgNumberMap = new HashMap<>(orgIDs.size());
        Map<Long, String> idOrgNameMap = new HashMap<>(orgIDs.size());
        // The target orgs are added only after picking operatorOrgId, so that choice comes from
        // create orgs alone.
        orgParamList.addAll(orgIDs);
        DynamicObjectCollection useOrgCol = QueryServiceHelper.query(ENTITY_BOS_ORG, getSelectField("id", "number", "name"), new QFilter[]{new QFilter("id", "in", orgParamList)});
        for (DynamicObject useOrg : useOrgCol) {
            idOrgNumberMap.put(useOrg.getLong("id"), useOrg.getString("number"));
            idOrgNameMap.put(useOrg.getLong("id"), useOrg.getString("name"));
        }
        //资料的信息
        List<BDCtrlLogDataEntry> bdCtrlLogDataList = getBdCtrlLogDataList(dataIDs, dataIdObjMap, idOrgNumberMap, idOrgNameMap, numberField, nameField);
        //使用组织失败的数据总数
        Map<Long, Integer> orgIdFailNum = new HashMap<>(results.size());
        //失败原因信息-前1000条
        List<BDCtrlLogFailCause> bdCtrlLogFailCauseList = getBdCtrlLogFailCauses(dataIDs, orgIDs, results, dataIdObjMap, idOrgNumberMap, idOrgNameMap, orgIdFailNum, numberField, nameField);
        //使用组织信息
        List<BDCtrlLogOrgEntry> bdCtrlLogOrgList = getBdCtrlLogOrgList(orgIDs, idOrgNumberMap, idOrgNameMap, orgIdFailNum, bdCtrlLogFailCauseList);
        //封装日志信息
        List<BDCtrlLog> bdCtrlLogs = new ArrayList<>(1);
        DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("bd_log");
        // With no queried rows the code rule is evaluated under org "0", and the org name and
        // number below resolve to null.
        String number = CodeRuleServiceHelper.getNumber("bd_log", dataInfo, operatorOrgId + "");
        String operateOrgName = idOrgNameMap.get(operatorOrgId);
        String operateOrgNumber = idOrgNumberMap.get(operatorOrgId);
        // The data list reuses the assign builder, so each row has status "0" here too; per-org
        // outcomes live in the org entries.
        BDCtrlLog bdCtrlLog = new BDCtrlLog(number, BDCtrlOperateType.UNASSIGN.getId(), BDCtrlOperateType.UNASSIGN.getNumber(), operateSource, null, BDCtrlOperateType.UNASSIGN.getDescription(), entityID,
                operateObjName, operatorOrgId, operateOrgNumber, operateOrgName, new Date(), userId, operatorName, operatorNumber,
                operationInstruction, getArchiveTime(BDCtrlOperateType.UNASSIGN.getNumber()), false, bdCtrlLogDataList, bdCtrlLogOrgList, loginIP, client);
        bdCtrlLogs.add(bdCtrlLog);
        //放入消息队列
        BDCtrlLogMQPublisher.publish(entityID, bdCtrlLogs);
    }

    /**
     * True when at least one cancel result succeeded.
     */
    private static boolean hasCancelSuccess(List<CancelAssignResult> results) {
        return results.stream().anyMatch(CancelAssignResult::isSuccess);
    }

    /**
     * Reads the source from THREAD_LOCAL without changing it; an absent map or absent "source" key
     * both give OTHER.
     */
    private static String getOperateSource() {
        String operateSource;
        Map<String, Object> threadLocalMap = THREAD_LOCAL.get();
        if (null == threadLocalMap) {
            operateSource = BDCtrlOperateSource.OTHER.getValue();
        } else {
            operateSource = null != threadLocalMap.get("source") ? threadLocalMap.get("source").toString() : BDCtrlOperateSource.OTHER.getValue();
        }
        return operateSource;
    }

    /**
     * Cancel-assign failure causes: for each failed result, adds causes for its own orgs or for
     * all requested orgs, and counts failures per org in orgIdFailNum.
     */
    private static List<BDCtrlLogFailCause> getBdCtrlLogFailCauses(List<Long> dataIDs,
                                                                   List<Long> orgIDs,
                                                                   List<CancelAssignResult> results,
                                                                   Map<Long, DynamicObject> dataIdObjMap,
                                                                   Map<Long, String> idOrgNumberMap,
                                                                   Map<Long, String> idOrgNameMap,
                                                                   Map<Long, Integer> orgIdFailNum,
                                                                   String numberField, String nameField) {
        List<BDCtrlLogFailCause> bdCtrlLogFailCauseList = new ArrayList<>(dataIDs.size());
        // No results means no causes and no counts.
        if (CollectionUtils.isEmpty(results)) {
            return bdCtrlLogFailCauseList;
        }
        //每个使用组织的失败数量统计
        for (CancelAssignResult result : results) {
            Long dataId = result.getDataId();
            // A null org list from a result is treated as empty so the checks and the counting
            // loop below work the same way.
            List<Long> useOrgIds = Optional.ofNullable(result.getOrgIds()).orElseGet(Collections::emptyList);
            String failCause = result.getErrorMsg();

            // Successful results add nothing; a failure naming specific orgs is recorded against
            // those orgs only.
            if (!result.isSuccess() && !CollectionUtils.isEmpty(useOrgIds)) {
                getCancelAssignFailCauses(dataIdObjMap, idOrgNumberMap, idOrgNameMap, bdCtrlLogFailCauseList, dataId, useOrgIds, failCause, numberField, nameField);
            } else if (!result.isSuccess() && CollectionUtils.isEmpty(useOrgIds)) {
                // A failure that names no org is recorded against every requested org in orgIDs.
                getCancelAssignFailCauses(dataIdObjMap, idOrgNumberMap, idOrgNameMap, bdCtrlLogFailCauseList, dataId, orgIDs, failCause, numberField, nameField);
            }

            // Counts come only from the result's own org ids, so a failure recorded against all
            // orgIDs adds causes but no counts, and those orgs keep isSuccess "1".
            if (!result.isSuccess()) {
                useOrgIds.forEach(useOrgId ->
                        orgIdFailNum.put(useOrgId, orgIdFailNum.computeIfAbsent(useOrgId, k -> 0) + 1));
            }
        }
        return bdCtrlLogFailCauseList;
    }

    /**
     * Appends one cause per org for a single data id, sharing the same message; nothing is added
     * for data without a queried row or once the list holds NUM_MAX_FAIL_LOG entries.
     */
    private static void getCancelAssignFailCauses(Map<Long, DynamicObject> dataIdObjMap, Map<Long, String> idOrgNumberMap, Map<Long,
            String> idOrgNameMap, List<BDCtrlLogFailCause> bdCtrlLogFailCauseList, Long dataId, List<Long> useOrgIds, String failCause,
            String numberField, String nameField) {
        // The size check sits inside the loop, so a data id can be cut off partway through its org
        // list when the cap is reached.
        for (Long useOrgId : useOrgIds) {
            //跳过已被删除的资料，失败原因不超过1000条
            if (null != dataIdObjMap.get(dataId) && bdCtrlLogFailCauseList.size() < NUM_MAX_FAIL_LOG) {
                String number = dataIdObjMap.get(dataId).getString(numberField);
                String name = dataIdObjMap.get(dataId).getString(nameField);
                BDCtrlLogFailCause bdCtrlLogFailCause = new BDCtrlLogFailCause(number, name, useOrgId, idOrgNumberMap.get(useOrgId), idOrgNameMap.get(useOrgId), failCause);
                bdCtrlLogFailCauseList.add(bdCtrlLogFailCause);
            }
        }
    }

    /**
     * 记录管控策略变更日志
     *
     * @param entityID        操作对象标识
     * @param useOrgId        使用组织
     * @param dataIDs         数据标识
     * @param oldCtrlStrategy 管控策略旧值
     * @param response        变更结果
     */
    public static void saveChangeCtrlStrategyLog(String entityID, Long useOrgId, List<Long> dataIDs, String oldCtrlStrategy, BaseDataResponse response) {
        // Control-strategy change log: reads the strategy after the change from the data, builds
        // an old-to-new instruction, and marks every data entry with the single response outcome.
        String operateSource = getOperateSource();

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityID);
        String operateObjName = mainEntityType.getDisplayName().getLocaleValue();

        long userId = RequestContext.get().getCurrUserId();
        String loginIP = RequestContext.get().getLoginIP();
        String client = RequestContext.get().getClient();

        Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(userId);
        String operatorName = String.valueOf(userInfo.get("name"));
        String operatorNumber = String.valueOf(userInfo.get("number"));

        //分配的数据信息
        String numberField = BaseDataCommonService.isOtherMasterIdType(entityID) ? MASTER_ID_NUMBER : "number";
        String nameField = BaseDataCommonService.isOtherMasterIdType(entityID) ? MASTER_ID_NAME : "name";
        String selectFields = getSelectField("id", numberField, nameField, CREATE_ORG, "ctrlstrategy");
        DynamicObjectCollection dataCol = QueryServiceHelper.query(entityID, selectFields, new QFilter[]{new QFilter("id", "in", dataIDs)});
        Set<Long> orgParamList = new HashSet<>(10);
        // The use org is put in the lookup set first so its number and name are available as the
        // logging org.
        orgParamList.add(useOrgId);

        Map<Long, DynamicObject> dataIdObjMap = new HashMap<>(dataCol.size());
        for (DynamicObject data : dataCol) {
            dataIdObjMap.put(data.getLong("id"), data);
            orgParamList.add(data.getLong(CREATE_ORG));
        }

        //分配的使用组织参数
        Map<Long, String> idOrgNumberMap = new HashMap<>(10);
        Map<Long, String> idOrgNameMap = new HashMap<>(10);
        DynamicObjectCollection useOrgCol = QueryServiceHelper.query(ENTITY_BOS_ORG, getSelectField("id", "number", "name"), new QFilter[]{new QFilter("id", "in", orgParamList)});
        for (DynamicObject useOrg : useOrgCol) {
            idOrgNumberMap.put(useOrg.getLong("id"), useOrg.getString("number"));
            idOrgNameMap.put(useOrg.getLong("id"), useOrg.getString("name"));
        }
        // The new strategy is read from the first queried row only; other rows are not compared,
        // and with no rows it is null.
        String newCtrlStrategy = dataCol.isEmpty() ? null : dataCol.get(0).getString("ctrlstrategy");
        // Both strategy values are resolved through CtrlStrategyEnum to their descriptions before
        // formatting.
        String newCtrlStrategyDes = CtrlStrategyEnum.getEnum(newCtrlStrategy).getDescription();
        String oldCtrlStrategyDes = CtrlStrategyEnum.getEnum(oldCtrlStrategy).getDescription();
        // The localized template puts the old description first and the new one second through
        // %1$s and %2$s.
        String operationInstruction = String.format(ResManager.loadKDString("从“%1$s”变更为“%2$s”", "BDCtrlLogHelper_1", SYSTEM_TYPE, new Object[0]), oldCtrlStrategyDes, newCtrlStrategyDes);
        //资料的信息
        List<BDCtrlLogDataEntry> bdCtrlLogDataList = getBdCtrlLogDataList(dataIDs, dataIdObjMap, idOrgNumberMap, idOrgNameMap, response, numberField, nameField);
        //封装日志信息
        List<BDCtrlLog> bdCtrlLogs = new ArrayList<>(1);
        DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("bd_log");
        // The code rule is evaluated under the use org, which is also the logging org.
        String number = CodeRuleServiceHelper.getNumber("bd_log", dataInfo, useOrgId.toString());
        String operateOrgName = idOrgNameMap.get(useOrgId);
        String operateOrgNumber = idOrgNumberMap.get(useOrgId);
        // No org entries are logged for a strategy change, only data entries.
        BDCtrlLog bdCtrlLog = new BDCtrlLog(number, BDCtrlOperateType.BDCTRLCHANGE.getId(), BDCtrlOperateType.BDCTRLCHANGE.getNumber(), operateSource, null, BDCtrlOperateType.BDCTRLCHANGE.getDescription(), entityID,
                operateObjName, useOrgId, operateOrgNumber, operateOrgName, new Date(), userId, operatorName, operatorNumber,
                operationInstruction, getArchiveTime(BDCtrlOperateType.BDCTRLCHANGE.getNumber()), false, bdCtrlLogDataList, Collections.emptyList(), loginIP, client);
        bdCtrlLogs.add(bdCtrlLog);
        //放入消息队列
        BDCtrlLogMQPublisher.publish(entityID, bdCtrlLogs);
    }

    /**
     * Strategy-change entries: every row gets the same status and cause from the one response,
     * with no new create org (0L) and the row's current strategy.
     */
    private static List<BDCtrlLogDataEntry> getBdCtrlLogDataList(List<Long> dataIDs, Map<Long, DynamicObject> dataIdObjMap, Map<Long, String> idOrgNumberMap, Map<Long, String> idOrgNameMap, BaseDataResponse response, String numberField, String nameField) {
        List<BDCtrlLogDataEntry> bdCtrlLogDataList = new ArrayList<>(dataIDs.size());
        // A successful response gives status "1" with no cause; a failed one gives "0" and the
        // response's error message on every entry.
        String failCause = response.isSuccess() ? null : response.getErrorMsg();
        String dataStatus = response.isSuccess() ? "1" : "0";
        for (Long dataId : dataIDs) {
            if (null == dataIdObjMap.get(dataId)) {//不存资料直接跳过
                continue;
            }
            String number = dataIdObjMap.get(dataId).getString(numberField);
            String name = dataIdObjMap.get(dataId).getString(nameField);
            Long createOrg = dataIdObjMap.get(dataId).getLong(CREATE_ORG);
            String ctrlStrategy = dataIdObjMap.get(dataId).getString("ctrlstrategy");
            BDCtrlLogDataEntry bdCtrlLogDataEntry = new BDCtrlLogDataEntry(number, name, createOrg, idOrgNumberMap.get(createOrg), idOrgNameMap.get(createOrg), 0L, null, null, ctrlStrategy, dataStatus, failCause);
            bdCtrlLogDataList.add(bdCtrlLogDataEntry);
        }
        return bdCtrlLogDataList;
    }

    /**
     * 记录创建组织变更日志
     *
     * @param entityID 操作对象标识
     * @param dataIDs  数据标识
     * @param oldOrgId 原创建组织
     * @param newOrgId 新创建组织
     */
    public static void saveChangeManageRightLog(String entityID, List<Long> dataIDs, Long oldOrgId, Long newOrgId) {
        // Create-org change log: resolves both orgs, writes a localized instruction naming them,
        // and logs every data row as moved from oldOrgId to newOrgId.
        String operateSource = getOperateSource();

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityID);
        String operateObjName = mainEntityType.getDisplayName().getLocaleValue();

        long userId = RequestContext.get().getCurrUserId();
        String loginIP = RequestContext.get().getLoginIP();
        String client = RequestContext.get().getClient();

        Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(userId);
        String operatorName = String.valueOf(userInfo.get("name"));
        String operatorNumber = String.valueOf(userInfo.get("number"));

        //分配的数据信息
        String numberField = BaseDataCommonService.isOtherMasterIdType(entityID) ? MASTER_ID_NUMBER : "number";
        String nameField = BaseDataCommonService.isOtherMasterIdType(entityID) ? MASTER_ID_NAME : "name";
        String selectFields = getSelectField("id", numberField, nameField, CREATE_ORG, "ctrlstrategy");
        DynamicObjectCollection dataCol = QueryServiceHelper.query(entityID, selectFields, new QFilter[]{new QFilter("id", "in", dataIDs)});
        Set<Long> orgParamList = new HashSet<>(10);
        Map<Long, DynamicObject> dataIdObjMap = new HashMap<>(dataCol.size());
        for (DynamicObject data : dataCol) {
            dataIdObjMap.put(data.getLong("id"), data);
            orgParamList.add(data.getLong(CREATE_ORG));
        }

        //分配的使用组织参数
        orgParamList.add(oldOrgId);
        // Both passed orgs join the lookup set so their names are found even when no queried row
        // references them.
        orgParamList.add(newOrgId);
        Map<Long, String> idOrgNumberMap = new HashMap<>(10);
        Map<Long, String> idOrgNameMap = new HashMap<>(10);
        DynamicObjectCollection useOrgCol = QueryServiceHelper.query(ENTITY_BOS_ORG, getSelectField("id", "number", "name"), new QFilter[]{new QFilter("id", "in", orgParamList)});
        for (DynamicObject useOrg : useOrgCol) {
            idOrgNumberMap.put(useOrg.getLong("id"), useOrg.getString("number"));
            idOrgNameMap.put(useOrg.getLong("id"), useOrg.getString("name"));
        }
        // Names missing from bos_org are formatted as the text "null" in the instruction.
        String oldCreateOrgName = idOrgNameMap.get(oldOrgId);
        String newCreateOrgName = idOrgNameMap.get(newOrgId);
        String operationInstruction = String.format(ResManager.loadKDString("创建组织从“%1$s”变更为“%2$s”", "BDCtrlLogHelper_2", SYSTEM_TYPE, new Object[0]), oldCreateOrgName, newCreateOrgName);

        //资料的信息
        List<BDCtrlLogDataEntry> bdCtrlLogDataList = getBdCtrlLogDataList(dataIDs, dataIdObjMap, idOrgNumberMap, idOrgNameMap, oldOrgId, newOrgId, numberField, nameField);
        //封装日志信息
        List<BDCtrlLog> bdCtrlLogs = new ArrayList<>(1);
        DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("bd_log");
        // The old create org is used both for the code rule and as the logging org.
        String number = CodeRuleServiceHelper.getNumber("bd_log", dataInfo, oldOrgId.toString());
        String operateOrgName = idOrgNameMap.get(oldOrgId);
        String operateOrgNumber = idOrgNumberMap.get(oldOrgId);
        // No org entries are logged for this operation, only data entries.
        BDCtrlLog bdCtrlLog = new BDCtrlLog(number, BDCtrlOperateType.ORGPERMCHANGE.getId(), BDCtrlOperateType.ORGPERMCHANGE.getNumber(), operateSource, null, BDCtrlOperateType.ORGPERMCHANGE.getDescription(), entityID,
                operateObjName, oldOrgId, operateOrgNumber, operateOrgName, new Date(), userId, operatorName, operatorNumber, operationInstruction, getArchiveTime(BDCtrlOperateType.ORGPERMCHANGE.getNumber()), false, bdCtrlLogDataList, Collections.emptyList(), loginIP, client);
        bdCtrlLogs.add(bdCtrlLog);
        //放入消息队列
        BDCtrlLogMQPublisher.publish(entityID, bdCtrlLogs);
    }

    /**
     * 保存个性化日志
     *
     * @param entityID    实体标识
     * @param dataIDs     资料标识
     * @param useOrgId    使用组织
     * @param failDataMap 失败数据的id-失败原因
     */
    public static void saveIndividualizeLog(String entityID, List<Long> dataIDs, Long useOrgId, Map<Long, String> failDataMap) {
        // Returns without logging when the entity, use org or data list is missing; failDataMap is
        // not checked here.
        if (StringUtils.isBlank(entityID) || null == useOrgId || CollectionUtils.isEmpty(dataIDs)) {
            return;
        }
        // Unlike saveAssignLogNoSource, a stored source does not stop this log; it is only
        // recorded.
        String operateSource = getOperateSource();

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityID);
        String operateObjName = mainEntityType.getDisplayName().getLocaleValue();

        long userId = RequestContext.get().getCurrUserId();
        String loginIP = RequestContext.get().getLoginIP();
        String client = RequestContext.get().getClient();

        Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(userId);
        String operatorName = String.valueOf(userInfo.get("name"));
        String operatorNumber = String.valueOf(userInfo.get("number"));

        //分配的数据信息
        String numberField = BaseDataCommonService.isOtherMasterIdType(entityID) ? MASTER_ID_NUMBER : "number";
        String nameField = BaseDataCommonService.isOtherMasterIdType(entityID) ? MASTER_ID_NAME : "name";
        String selectFields = getSelectField("id", numberField, nameField, CREATE_ORG, "ctrlstrategy");
        DynamicObjectCollection dataCol = QueryServiceHelper.query(entityID, selectFields, new QFilter[]{new QFilter("id", "in", dataIDs)});
        Set<Long> orgParamList = new HashSet<>(10);
        Map<Long, DynamicObject> dataIdObjMap = new HashMap<>(dataCol.size());
        for (DynamicObject data : dataCol) {
            dataIdObjMap.put(data.getLong("id"), data);
            orgParamList.add(data.getLong(CREATE_ORG));
        }

        //分配的使用组织参数
        Map<Long, String> idOrgNumberMap = new HashMap<>(10);
        Map<Long, String> idOrgNameMap = new HashMap<>(10);
        // The use org joins the create orgs so one query resolves the logging org as well as each
        // row's create org.
        orgParamList.add(useOrgId);
        DynamicObjectCollection useOrgCol = QueryServiceHelper.query(ENTITY_BOS_ORG, getSelectField("id", "number", "name"), new QFilter[]{new QFilter("id", "in", orgParamList)});
        for (DynamicObject useOrg : useOrgCol) {
            idOrgNumberMap.put(useOrg.getLong("id"), useOrg.getString("number"));
            idOrgNameMap.put(useOrg.getLong("id"), useOrg.getString("name"));
        }

        //资料的信息
        List<BDCtrlLogDataEntry> bdCtrlLogDataList = getBdCtrlLogDataList(dataIDs, useOrgId, dataIdObjMap, idOrgNumberMap, idOrgNameMap, failDataMap, numberField, nameField);
        //封装日志信息
        List<BDCtrlLog> bdCtrlLogs = new ArrayList<>(1);
        DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("bd_log");
        // The code rule is evaluated under the use org, which also becomes the logging org.
        String number = CodeRuleServiceHelper.getNumber("bd_log", dataInfo, useOrgId.toString());
        String operateOrgName = idOrgNameMap.get(useOrgId);
        String operateOrgNumber = idOrgNumberMap.get(useOrgId);
        // Individualization logs carry no operation instruction and no org entries.
        BDCtrlLog bdCtrlLog = new BDCtrlLog(number, BDCtrlOperateType.INDIVIDUATION.getId(), BDCtrlOperateType.INDIVIDUATION.getNumber(), operateSource, null, BDCtrlOperateType.INDIVIDUATION.getDescription(), entityID,
                operateObjName, useOrgId, operateOrgNumber, operateOrgName, new Date(), userId, operatorName, operatorNumber, null, getArchiveTime(BDCtrlOperateType.INDIVIDUATION.getNumber()), false, bdCtrlLogDataList, Collections.emptyList(), loginIP, client);
        bdCtrlLogs.add(bdCtrlLog);
        //放入消息队列
        BDCtrlLogMQPublisher.publish(entityID, bdCtrlLogs);
    }

    /**
     * 保存设置管控单元
     *
     * @param viewId
     * @param orgIds
     */
    public static void saveSetCtrlUnitLog(Long viewId, List<Long> orgIds) {
        // Control-unit logs always record INTERFACE_OP and ignore THREAD_LOCAL.
        String operateSource = BDCtrlOperateSource.INTERFACE_OP.getValue();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(ORG_STRUCTURE);
        String operateObjName = mainEntityType.getDisplayName().getLocaleValue();
        //组织结构的修改人
        DynamicObject orgStructure = getModifyOrgStructure(viewId, orgIds);
        // The operator is the modifier of a matching org structure row, not the current user;
        // without a match the row is a new empty object.
        long userId = orgStructure.getLong(MODIFIER);
        String loginIP = RequestContext.get().getLoginIP();
        String client = RequestContext.get().getClient();
        Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(userId);
        // The logging org comes from the request context rather than from the arguments.
        Long operateOrgId = RequestContext.get().getOrgId();
        // Unlike the data operations, a null user info is tolerated here and leaves operator name
        // and number null.
        String operatorName = null != userInfo ? String.valueOf(userInfo.get("name")) : null;
        String operatorNumber = null != userInfo ? String.valueOf(userInfo.get("number")) : null;

        //分配的使用组织参数
        Map<Long, String> idOrgNumberMap = new HashMap<>(10);
        Map<Long, String> idOrgNameMap = new HashMap<>(10);
        Set<Long> orgParamList = new HashSet<>(10);
        // The request org joins the listed orgs so one query resolves the logging org too.
        orgParamList.addAll(orgIds);
        orgParamList.add(operateOrgId);
        DynamicObjectCollection useOrgCol = QueryServiceHelper.query(ENTITY_BOS_ORG, getSelectField("id", "number", "name"), new QFilter[]{new QFilter("id", "in", orgParamList)});
        for (DynamicObject useOrg : useOrgCol) {
            idOrgNumberMap.put(useOrg.getLong("id"), useOrg.getString("number"));
            idOrgNameMap.put(useOrg.getLong("id"), useOrg.getString("name"));
        }
        // With an empty count map and no causes, every listed org is logged as successful "1" with
        // a null detail.
        List<BDCtrlLogOrgEntry> bdCtrlLogOrgList = getBdCtrlLogOrgList(orgIds, idOrgNumberMap, idOrgNameMap, Collections.emptyMap(), Collections.emptyList());
        List<BDCtrlLog> bdCtrlLogs = new ArrayList<>(1);
        DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("bd_log");
        // The code rule is evaluated under the request org.
        String number = CodeRuleServiceHelper.getNumber("bd_log", dataInfo, operateOrgId.toString());
        String operateOrgName = idOrgNameMap.get(operateOrgId);
        String operateOrgNumber = idOrgNumberMap.get(operateOrgId);
        // The structure view's number is logged as the operation instruction.
        DynamicObject orgView = QueryServiceHelper.queryOne(ORG_VIEW_SCHEMA, getSelectField("number"), new QFilter[]{new QFilter("id", "=", viewId)});
        // An empty view object stands in when the view is not found, so the number read does not
        // run on null.
        String orgViewNumber = Optional.ofNullable(orgView).orElseGet(() -> BusinessDataServiceHelper.newDynamicObject(ORG_VIEW_SCHEMA)).getString("number");
        // Logged against the org structure entity with no data entries, only the org entries built
        // above.
        BDCtrlLog bdCtrlLog = new BDCtrlLog(number, BDCtrlOperateType.SETCTRLUNIT.getId(), BDCtrlOperateType.SETCTRLUNIT.getNumber(), operateSource, null, BDCtrlOperateType.SETCTRLUNIT.getDescription(), ORG_STRUCTURE,
                operateObjName, operateOrgId, operateOrgNumber, operateOrgName, new Date(), userId, operatorName, operatorNumber,
                orgViewNumber, getArchiveTime(BDCtrlOperateType.SETCTRLUNIT.getNumber()), false, Collections.emptyList(), bdCtrlLogOrgList, loginIP, client);
        bdCtrlLogs.add(bdCtrlLog);
        //放入消息队列
        BDCtrlLogMQPublisher.publish(ORG_STRUCTURE, bdCtrlLogs);
    }

    /**
     * 保存取消设置管控单元
     *
     * @param viewId
     * @param orgIds
     */
    public static void saveCancelCtrlUnitLog(Long viewId, List<Long> orgIds) {
        // As with setting a control unit, the source is fixed to INTERFACE_OP whatever the thread
        // holds.
        String operateSource = BDCtrlOperateSource.INTERFACE_OP.getValue();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(ORG_STRUCTURE);
        String operateObjName = mainEntityType.getDisplayName().getLocaleValue();

        //组织结构的修改人
        DynamicObject orgStructure = getModifyOrgStructure(viewId, orgIds);
        // The same modifier lookup as saveSetCtrlUnitLog decides the operator.
        long userId = orgStructure.getLong(MODIFIER);
        String loginIP = RequestContext.get().getLoginIP();
        String client = RequestContext.get().getClient();
        Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(userId);
        // The logging org is the request org, resolved through the same bos_org query as the
        // listed orgs.
        Long operateOrgId = RequestContext.get().getOrgId();
        String operatorName = null != userInfo ? String.valueOf(userInfo.get("name")) : null;
        String operatorNumber = null != userInfo ? String.valueOf(userInfo.get("number")) : null;
        //分配的使用组织参数
        Map<Long, String> idOrgNumberMap = new HashMap<>(10);
        Map<Long, String> idOrgNameMap = new HashMap<>(10);
        Set<Long> orgParamList = new HashSet<>(10);
        orgParamList.addAll(orgIds);
        orgParamList.add(operateOrgId);
        DynamicObjectCollection useOrgCol = QueryServiceHelper.query(ENTITY_BOS_ORG, getSelectField("id", "number", "name"), new QFilter[]{new QFilter("id", "in", orgParamList)});
        for (DynamicObject useOrg : useOrgCol) {
            idOrgNumberMap.put(useOrg.getLong("id"), useOrg.getString("number"));
            idOrgNameMap.put(useOrg.getLong("id"), useOrg.getString("name"));
        }
        // Cancelling a control unit logs no data entries.
        List<BDCtrlLogDataEntry> bdCtrlLogDataList = Collections.emptyList();
        // All listed orgs are logged as successful because no failure counts or causes are passed.
        List<BDCtrlLogOrgEntry> bdCtrlLogOrgList = getBdCtrlLogOrgList(orgIds, idOrgNumberMap, idOrgNameMap, Collections.emptyMap(), Collections.emptyList());
        List<BDCtrlLog> bdCtrlLogs = new ArrayList<>(1);
        DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject("bd_log");
        String number = CodeRuleServiceHelper.getNumber("bd_log", dataInfo, operateOrgId.toString());
        String operateOrgName = idOrgNameMap.get(operateOrgId);
        String operateOrgNumber = idOrgNumberMap.get(operateOrgId);

        //结构视图的编码
        DynamicObject orgView = QueryServiceHelper.queryOne(ORG_VIEW_SCHEMA, getSelectField("number"), new QFilter[]{new QFilter("id", "=", viewId)});
        // A missing view leaves the instruction as whatever an empty view object returns for
        // number.
        String orgViewNumber = Optional.ofNullable(orgView).orElseGet(() -> BusinessDataServiceHelper.newDynamicObject(ORG_VIEW_SCHEMA)).getString("number");

        // Apart from the operation type and an explicitly empty data list, this log is built like
        // the one in saveSetCtrlUnitLog.
        BDCtrlLog bdCtrlLog = new BDCtrlLog(number, BDCtrlOperateType.CANCELCTRLUNIT.getId(), BDCtrlOperateType.CANCELCTRLUNIT.getNumber(),
                operateSource, null, BDCtrlOperateType.CANCELCTRLUNIT.getDescription(), ORG_STRUCTURE, operateObjName,
                operateOrgId, operateOrgNumber, operateOrgName, new Date(), userId, operatorName, operatorNumber, orgViewNumber,
                getArchiveTime(BDCtrlOperateType.CANCELCTRLUNIT.getNumber()), false, bdCtrlLogDataList, bdCtrlLogOrgList, loginIP, client);
        bdCtrlLogs.add(bdCtrlLog);
        //放入消息队列
        BDCtrlLogMQPublisher.publish(ORG_STRUCTURE, bdCtrlLogs);
    }

    /**
     * Finds one org structure row under the view whose org is among orgIds; callers always get a
     * non-null object, a new empty one when nothing matches.
     */
    private static DynamicObject getModifyOrgStructure(Long viewId, List<Long> orgIds) {
        // The nested call yields the select list "id,org.id,modifier".
        DynamicObject orgStructure = QueryServiceHelper.queryOne(ORG_STRUCTURE, getSelectField("id", getSelectField(ORG_ID, MODIFIER)),
                new QFilter[]{new QFilter("view.id", "=", viewId), new QFilter(ORG_ID, "in", orgIds)});
        // Returning an empty object instead of null lets callers read the modifier without a null
        // check.
        return null != orgStructure ? orgStructure : BusinessDataServiceHelper.newDynamicObject(ORG_STRUCTURE);
    }

    /**
     * Joins property names into the comma-separated select string the query helpers take, e.g.
     * ("id", "number", "name") gives "id,number,name".
     */
    private static String getSelectField(String... props) {
        StringJoiner stringJoiner = new StringJoiner(",");
        // With no arguments the result is an empty string.
        Stream.of(props).forEach(stringJoiner::add);
        return stringJoiner.toString();
    }

    /**
     * 计算操作类型的默认归档时间
     *
     * @param operateTypeNumber
     * @return
     */
    private static Date getArchiveTime(String operateTypeNumber) {
        // Retention days are read from the bdlog_optype row whose number matches the operation
        // type.
        DynamicObject bdLogOpType = QueryServiceHelper.queryOne("bdlog_optype", PROP_OPTYPE_ARCHIVE_RETAIN_DAYS, new QFilter[]{new QFilter("number", "=", operateTypeNumber)});
        // 90 days is used when no row exists for the operation type.
        int archiveRetainDays = 90;
        if (bdLogOpType != null) {
            archiveRetainDays = bdLogOpType.getInt(PROP_OPTYPE_ARCHIVE_RETAIN_DAYS);
        }
        Date currentTime = new Date();
        // The archive date is counted from the current time, e.g. with 90 retention days a log
        // written now archives 90 days later, same time of day.
        return DateUtils.addDays(currentTime, archiveRetainDays);
    }
}
