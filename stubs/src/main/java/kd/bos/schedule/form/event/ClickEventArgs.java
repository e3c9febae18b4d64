/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.schedule.form.event;

/** A click on a task in the task centre; the plug-in may ask to clear the task from the list. */
public class ClickEventArgs {
    private final String taskId;
    private boolean clearTask;

    public ClickEventArgs(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public boolean isClearTask() {
        return clearTask;
    }

    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
    }
}
