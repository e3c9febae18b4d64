/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** A scheduled task; what it feeds back is kept for the host to show. */
public abstract class AbstractTask {
    private final List<String> progress = new ArrayList<>();
    private Map<String, Object> customData;
    private String taskId = "";

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int percent, String desc, Map<String, Object> data) {
        progress.add(percent + "% " + desc);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data;
    }

    public List<String> getProgress() {
        return progress;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
