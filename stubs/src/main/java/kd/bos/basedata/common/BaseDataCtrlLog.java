/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.basedata.common;

/** One entry of the older base-data control log: kind, entity, operation name, org and description. */
public class BaseDataCtrlLog {
    private final String type;
    private final String entityNumber;
    private final String opName;
    private final Long orgId;
    private final String description;

    public BaseDataCtrlLog(String type, String entityNumber, String opName, Long orgId, String description) {
        this.type = type;
        this.entityNumber = entityNumber;
        this.opName = opName;
        this.orgId = orgId;
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOpName() {
        return opName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getDescription() {
        return description;
    }
}
