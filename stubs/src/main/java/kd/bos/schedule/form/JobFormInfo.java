/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.schedule.form;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

/** What the page that launched a job gave the task centre: caption, job and the callback for the progress form. */
public class JobFormInfo {
    private String caption;
    private JobInfo jobInfo = new JobInfo();
    private CloseCallBack closeCallBack;

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    @JSONField(serialize = false)
    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
