/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/** An operation a form runs: its key, type and option (shared with the operation's plug-ins). */
public abstract class AbstractOperate {
    private final String operateKey;
    private final String type;
    private final OperateOption option;

    protected AbstractOperate(String operateKey, String type, OperateOption option) {
        this.operateKey = operateKey;
        this.type = type;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public OperateOption getOption() {
        return option;
    }
}
