/*
 * Immutable record of why one data item failed for one org. The publisher writes each one into a
 * causeentry row, storing failCreateOrgId as causeorg.
 */
package kd.bos.bd.log.pojo;

/**
 * 管控日志的失败原因：某资料在某组织上失败的原因
 */
public class BDCtrlLogFailCause {

    private final String dataNumber;

    private final String dataName;

    /**
     * 失败的组织（分配时为使用组织），使用组织分录按它归集失败原因
     */
    private final Long failCreateOrgId;

    private final String orgNumber;

    private final String orgName;

    private final String cause;

    /**
     * Parameter order follows the fields: data number and name, then the failing org id, then org
     * number and name, then the cause text.
     */
    public BDCtrlLogFailCause(String dataNumber, String dataName, Long failCreateOrgId, String orgNumber, String orgName, String cause) {
        this.dataNumber = dataNumber;
        this.dataName = dataName;
        this.failCreateOrgId = failCreateOrgId;
        this.orgNumber = orgNumber;
        this.orgName = orgName;
        this.cause = cause;
    }

    public String getDataNumber() {
        return dataNumber;
    }

    public String getDataName() {
        return dataName;
    }

    public Long getFailCreateOrgId() {
        return failCreateOrgId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getCause() {
        return cause;
    }
}
