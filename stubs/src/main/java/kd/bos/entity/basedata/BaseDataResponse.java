/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.entity.basedata;

import java.util.Map;

/** The outcome of a base-data control call: success, message, and per data id the orgs that failed with their message. */
public class BaseDataResponse {
    private boolean success;
    private String errorMsg;
    private Map<Long, Map<Long, String>> result;

    public BaseDataResponse(boolean success, String errorMsg) {
        this.success = success;
        this.errorMsg = errorMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Map<Long, Map<Long, String>> getResult() {
        return result;
    }

    public void setResult(Map<Long, Map<Long, String>> result) {
        this.result = result;
    }
}
