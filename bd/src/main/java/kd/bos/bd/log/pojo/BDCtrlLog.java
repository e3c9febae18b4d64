/*
 * Immutable value holder for one base data control log. Every field is final and is set once by
 * the constructor, and the class offers only getters. BDCtrlLogMQPublisher reads these getters to
 * fill a bd_log object and turns the data and org entry lists into entry rows.
 */
package kd.bos.bd.log.pojo;

import java.util.Date;
import java.util.List;

/**
 * 基础资料管控日志
 */
public class BDCtrlLog {

    private final String number;

    private final Long opTypeId;

    private final String opTypeNumber;

    private final String operateSource;

    private final Long operateSourceId;

    private final String opTypeDesc;

    /**
     * May be null; the publisher then records the entity id passed to publish instead.
     */
    private final String entityId;

    private final String entityName;

    private final Long operateOrgId;

    private final String operateOrgNumber;

    private final String operateOrgName;

    /**
     * Kept as the Date reference passed in, so later changes to that Date object show through this
     * log.
     */
    private final Date operateTime;

    private final Long operatorId;

    private final String operatorName;

    private final String operatorNumber;

    private final String operationInstruction;

    private final Date archiveTime;

    /**
     * A primitive, so unlike archiveTime it cannot be left null.
     */
    private final boolean archived;

    /**
     * Stored as the list passed in, not a copy. A null list is allowed and makes the publisher add
     * no dataentry rows.
     */
    private final List<BDCtrlLogDataEntry> dataEntries;

    /**
     * Also stored by reference. Each org entry carries its own fail causes, which the publisher
     * flattens into the log-level cause collection.
     */
    private final List<BDCtrlLogOrgEntry> orgEntries;

    private final String loginIP;

    private final String client;

    /**
     * Twenty-two positional parameters with many adjacent Strings and Longs, so argument order is
     * the only guard. opTypeDesc comes after operateSourceId, not next to opTypeNumber. The
     * operator values run id, name, number, while the operate-org values run id, number, name.
     */
    public BDCtrlLog(String number, Long opTypeId, String opTypeNumber, String operateSource, Long operateSourceId, String opTypeDesc,
                     String entityId, String entityName, Long operateOrgId, String operateOrgNumber, String operateOrgName, Date operateTime,
                     Long operatorId, String operatorName, String operatorNumber, String operationInstruction, Date archiveTime, boolean archived,
                     List<BDCtrlLogDataEntry> dataEntries, List<BDCtrlLogOrgEntry> orgEntries, String loginIP, String client) {
        this.number = number;
        this.opTypeId = opTypeId;
        this.opTypeNumber = opTypeNumber;
        this.operateSource = operateSource;
        this.operateSourceId = operateSourceId;
        this.opTypeDesc = opTypeDesc;
        this.entityId = entityId;
        this.entityName = entityName;
        this.operateOrgId = operateOrgId;
        this.operateOrgNumber = operateOrgNumber;
        this.operateOrgName = operateOrgName;
        this.operateTime = operateTime;
        this.operatorId = operatorId;
        this.operatorName = operatorName;
        this.operatorNumber = operatorNumber;
        this.operationInstruction = operationInstruction;
        this.archiveTime = archiveTime;
        this.archived = archived;
        this.dataEntries = dataEntries;
        this.orgEntries = orgEntries;
        this.loginIP = loginIP;
        this.client = client;
    }

    public String getNumber() {
        return number;
    }

    public Long getOpTypeId() {
        return opTypeId;
    }

    public String getOpTypeNumber() {
        return opTypeNumber;
    }

    public String getOperateSource() {
        return operateSource;
    }

    public Long getOperateSourceId() {
        return operateSourceId;
    }

    public String getOpTypeDesc() {
        return opTypeDesc;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public Long getOperateOrgId() {
        return operateOrgId;
    }

    public String getOperateOrgNumber() {
        return operateOrgNumber;
    }

    public String getOperateOrgName() {
        return operateOrgName;
    }

    public Date getOperateTime() {
        return operateTime;
    }

    public Long getOperatorId() {
        return operatorId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public String getOperatorNumber() {
        return operatorNumber;
    }

    public String getOperationInstruction() {
        return operationInstruction;
    }

    public Date getArchiveTime() {
        return archiveTime;
    }

    public boolean isArchived() {
        return archived;
    }

    public List<BDCtrlLogDataEntry> getDataEntries() {
        return dataEntries;
    }

    public List<BDCtrlLogOrgEntry> getOrgEntries() {
        return orgEntries;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public String getClient() {
        return client;
    }
}
