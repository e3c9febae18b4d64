/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.entity.basedata;

import java.util.List;

/** The outcome of cancelling the assignment of one data id: success, the orgs it concerns, the message. */
public class CancelAssignResult {
    private final boolean success;
    private final Long dataId;
    private final List<Long> orgIds;
    private final String errorMsg;

    public CancelAssignResult(boolean success, Long dataId, List<Long> orgIds, String errorMsg) {
        this.success = success;
        this.dataId = dataId;
        this.orgIds = orgIds;
        this.errorMsg = errorMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public Long getDataId() {
        return dataId;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
