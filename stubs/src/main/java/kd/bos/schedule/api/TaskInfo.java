/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.schedule.api;

/** A task of the task centre: its id and whether it has ended. */
public class TaskInfo {
    private final String id;
    private final boolean taskEnd;

    public TaskInfo(String id, boolean taskEnd) {
        this.id = id;
        this.taskEnd = taskEnd;
    }

    public String getId() {
        return id;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }
}
