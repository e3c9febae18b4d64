/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.form;

/** The plug-in of the opener that gets closedCallBack when the opened form closes, and its action id. */
public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
