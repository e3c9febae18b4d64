/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.form;

/** The callback id of a confirmation and the plug-in that answers it. */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId, kd.bos.form.plugin.IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
