/*
 * Turns each BDCtrlLog into a new bd_log dynamic object and saves the whole batch with one
 * SaveServiceHelper.save call. Header fields are copied one to one, except that a log without its
 * own entity id takes the entityId argument. Data entries become dataentry rows and org entries
 * become orgentry rows. Each org's fail causes become rows of the log-level causeentry collection.
 * Null lists are skipped, so a log may be saved with some collections empty.
 */
package kd.bos.bd.log.mq;

import java.util.List;

import kd.bos.bd.log.pojo.BDCtrlLog;
import kd.bos.bd.log.pojo.BDCtrlLogDataEntry;
import kd.bos.bd.log.pojo.BDCtrlLogFailCause;
import kd.bos.bd.log.pojo.BDCtrlLogOrgEntry;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 管控日志发布：日志直接交给日志存储，保存为管控日志（bd_log）及其资料、组织和失败原因分录
 */
public class BDCtrlLogMQPublisher {

    /**
     * Entity id of the log form whose fields and entry collections toLogObject fills.
     */
    private static final String ENTITY_BD_LOG = "bd_log";

    private BDCtrlLogMQPublisher() {

    }

    /**
     * 发布管控日志
     *
     * @param entityId 日志所属的对象标识（日志本身也带有对象标识）
     * @param logs     日志
     */
    public static void publish(String entityId, List<BDCtrlLog> logs) {
        // An empty list returns before any object is built or anything is saved.
        if (CollectionUtils.isEmpty(logs)) {
            return;
        }
        // The array keeps the list order, so the saved objects line up one to one with the input
        // logs.
        DynamicObject[] logObjs = new DynamicObject[logs.size()];
        for (int i = 0; i < logs.size(); i++) {
            logObjs[i] = toLogObject(entityId, logs.get(i));
        }
        SaveServiceHelper.save(logObjs);
    }

    private static DynamicObject toLogObject(String entityId, BDCtrlLog log) {
        DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_BD_LOG);
        logObj.set("number", log.getNumber());
        logObj.set("optype", log.getOpTypeId());
        logObj.set("optypenumber", log.getOpTypeNumber());
        logObj.set("optypedesc", log.getOpTypeDesc());
        logObj.set("operatesource", log.getOperateSource());
        logObj.set("operatesourceid", log.getOperateSourceId());
        // The log's own entity id wins; the publish argument is used only when that id is null.
        logObj.set("entity", null == log.getEntityId() ? entityId : log.getEntityId());
        logObj.set("entityname", log.getEntityName());
        logObj.set("operateorg", log.getOperateOrgId());
        logObj.set("operateorgnumber", log.getOperateOrgNumber());
        logObj.set("operateorgname", log.getOperateOrgName());
        logObj.set("operatetime", log.getOperateTime());
        logObj.set("operator", log.getOperatorId());
        logObj.set("operatorname", log.getOperatorName());
        logObj.set("operatornumber", log.getOperatorNumber());
        logObj.set("instruction", log.getOperationInstruction());
        logObj.set("archivetime", log.getArchiveTime());
        logObj.set("isarchived", log.isArchived());
        logObj.set("loginip", log.getLoginIP());
        logObj.set("client", log.getClient());

        // Rows are added in the order of the entry list. A null list leaves the collection empty.
        DynamicObjectCollection dataEntries = logObj.getDynamicObjectCollection("dataentry");
        if (null != log.getDataEntries()) {
            for (BDCtrlLogDataEntry data : log.getDataEntries()) {
                DynamicObject row = dataEntries.addNew();
                row.set("datanumber", data.getNumber());
                row.set("dataname", data.getName());
                row.set("createorg", data.getCreateOrgId());
                row.set("createorgnumber", data.getCreateOrgNumber());
                row.set("createorgname", data.getCreateOrgName());
                row.set("newcreateorg", data.getNewCreateOrgId());
                row.set("newcreateorgnumber", data.getNewCreateOrgNumber());
                row.set("newcreateorgname", data.getNewCreateOrgName());
                row.set("ctrlstrategy", data.getCtrlStrategy());
                row.set("datastatus", data.getStatus());
                row.set("failcause", data.getFailCause());
            }
        }

        DynamicObjectCollection orgEntries = logObj.getDynamicObjectCollection("orgentry");
        // This collection is fetched once, outside the org loop. The causes of every org therefore
        // land in the same log-level collection, not under each org row. causeorg is the value
        // that ties a cause row to its failing org.
        DynamicObjectCollection causeEntries = logObj.getDynamicObjectCollection("causeentry");
        if (null != log.getOrgEntries()) {
            for (BDCtrlLogOrgEntry org : log.getOrgEntries()) {
                DynamicObject row = orgEntries.addNew();
                row.set("org", org.getOrgId());
                row.set("orgnumber", org.getOrgNumber());
                row.set("orgname", org.getOrgName());
                row.set("issuccess", org.getIsSuccess());
                row.set("detail", org.getDetail());
                // An org without fail causes still gets its org row; only the cause loop is
                // skipped.
                if (null == org.getFailCauses()) {
                    continue;
                }
                // 失败原因按其组织挂在组织分录下
                for (BDCtrlLogFailCause cause : org.getFailCauses()) {
                    DynamicObject causeRow = causeEntries.addNew();
                    causeRow.set("causeorg", cause.getFailCreateOrgId());
                    causeRow.set("datanumber", cause.getDataNumber());
                    causeRow.set("dataname", cause.getDataName());
                    causeRow.set("orgnumber", cause.getOrgNumber());
                    causeRow.set("orgname", cause.getOrgName());
                    causeRow.set("cause", cause.getCause());
                }
            }
        }
        return logObj;
    }
}
