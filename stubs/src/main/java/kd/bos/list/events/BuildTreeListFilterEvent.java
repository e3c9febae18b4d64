/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.list.events;

import java.util.EventObject;

/** The tree list is about to filter its rows by the focused node; a cancel drops that filter. */
public class BuildTreeListFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object nodeId;
    private boolean cancel;

    public BuildTreeListFilterEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
