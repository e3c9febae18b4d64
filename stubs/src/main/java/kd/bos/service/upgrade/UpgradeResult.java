/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.service.upgrade;

/** The answer of an upgrade step to the upgrade framework. */
public class UpgradeResult {
    private boolean success;
    private String el;
    private String errorInfo;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
