/*
 * Immutable record of one base data item in a control log, and the publisher copies each getter
 * into one dataentry row. It holds the data's number and name and its create org before and after
 * the operation, each org as id, number and name. It also holds the control strategy, a status
 * flag and a failure cause.
 */
package kd.bos.bd.log.pojo;

/**
 * 管控日志的资料分录
 */
public class BDCtrlLogDataEntry {

    private final String number;

    private final String name;

    private final Long createOrgId;

    private final String createOrgNumber;

    private final String createOrgName;

    /**
     * The create org after the operation. The publisher writes it next to the original one, so
     * both appear on the same row.
     */
    private final Long newCreateOrgId;

    private final String newCreateOrgNumber;

    private final String newCreateOrgName;

    private final String ctrlStrategy;

    /**
     * 状态："1" 成功，"0" 失败
     */
    private final String status;

    /**
     * Free text, written to the row's failcause field as given.
     */
    private final String failCause;

    /**
     * The eleven parameters follow the field order: the create org triple comes before the new
     * create org triple, and each triple runs id, number, name.
     */
    public BDCtrlLogDataEntry(String number, String name, Long createOrgId, String createOrgNumber, String createOrgName, Long newCreateOrgId,
                              String newCreateOrgNumber, String newCreateOrgName, String ctrlStrategy, String status, String failCause) {
        this.number = number;
        this.name = name;
        this.createOrgId = createOrgId;
        this.createOrgNumber = createOrgNumber;
        this.createOrgName = createOrgName;
        this.newCreateOrgId = newCreateOrgId;
        this.newCreateOrgNumber = newCreateOrgNumber;
        this.newCreateOrgName = newCreateOrgName;
        this.ctrlStrategy = ctrlStrategy;
        this.status = status;
        this.failCause = failCause;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Long getCreateOrgId() {
        return createOrgId;
    }

    public String getCreateOrgNumber() {
        return createOrgNumber;
    }

    public String getCreateOrgName() {
        return createOrgName;
    }

    public Long getNewCreateOrgId() {
        return newCreateOrgId;
    }

    public String getNewCreateOrgNumber() {
        return newCreateOrgNumber;
    }

    public String getNewCreateOrgName() {
        return newCreateOrgName;
    }

    public String getCtrlStrategy() {
        return ctrlStrategy;
    }

    public String getStatus() {
        return status;
    }

    public String getFailCause() {
        return failCause;
    }
}
