/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.schedule.api;

/** The job a task runs: its number and the app it belongs to. */
public class JobInfo {
    private String number;
    private String appId;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
