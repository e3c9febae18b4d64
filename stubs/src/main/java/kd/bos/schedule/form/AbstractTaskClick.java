/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.schedule.form;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.host.Caches;
import kd.host.Forms;

/**
 * The plug-in the task centre runs when a user clicks a task. The host gives it the task, the job's
 * form info, the task centre's page (main view) and the page that launched the job (the parent view,
 * null once closed). The progress page opened for a task is kept by the host across clicks.
 */
public abstract class AbstractTaskClick {
    private String taskId;
    private TaskInfo taskInfo;
    private JobFormInfo jobFormInfo;
    private IFormView mainView;
    private IFormView parentView;

    public void setContext(TaskInfo taskInfo, JobFormInfo jobFormInfo, IFormView mainView, IFormView parentView) {
        this.taskId = taskInfo.getId();
        this.taskInfo = taskInfo;
        this.jobFormInfo = jobFormInfo;
        this.mainView = mainView;
        this.parentView = parentView;
    }

    public void click(ClickEventArgs e) {
    }

    public TaskInfo queryTask() {
        return taskInfo;
    }

    public String getTaskId() {
        return taskId;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public IFormView getParentView() {
        return parentView;
    }

    /** The page of this task's progress form, kept by the host. */
    public String getProgressPageId() {
        return (String) progressPages().get(taskId);
    }

    public void setProgressPageId(String pageId) {
        if (pageId != null) {
            progressPages().put(taskId, pageId);
        }
    }

    /** True while the progress form opened for this task is still open. */
    public boolean isExistProgressForm() {
        String pageId = getProgressPageId();
        return pageId != null && Forms.view(pageId) != null && !Forms.view(pageId).isClosed();
    }

    private static Map<String, Object> progressPages() {
        return Caches.region("kd.host.taskprogress");
    }
}
