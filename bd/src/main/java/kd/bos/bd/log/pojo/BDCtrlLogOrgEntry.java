/*
 * Immutable record of one org's result in a control log, together with the fail causes that belong
 * to that org. The publisher writes the org values to an orgentry row and the causes to the log's
 * causeentry collection.
 */
package kd.bos.bd.log.pojo;

import java.util.List;

/**
 * 管控日志的组织分录
 */
public class BDCtrlLogOrgEntry {

    private final Long orgId;

    private final String orgNumber;

    private final String orgName;

    /**
     * "1" 全部成功，"0" 有失败
     */
    private final String isSuccess;

    /**
     * Free text copied to the row's detail field.
     */
    private final String detail;

    /**
     * 该组织的失败原因，没有失败时为null
     */
    private final List<BDCtrlLogFailCause> failCauses;

    /**
     * The cause list is kept by reference and is not checked against isSuccess. The publisher
     * loops over it only when it is non-null.
     */
    public BDCtrlLogOrgEntry(Long orgId, String orgNumber, String orgName, String isSuccess, String detail, List<BDCtrlLogFailCause> failCauses) {
        this.orgId = orgId;
        this.orgNumber = orgNumber;
        this.orgName = orgName;
        this.isSuccess = isSuccess;
        this.detail = detail;
        this.failCauses = failCauses;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getIsSuccess() {
        return isSuccess;
    }

    public String getDetail() {
        return detail;
    }

    public List<BDCtrlLogFailCause> getFailCauses() {
        return failCauses;
    }
}
