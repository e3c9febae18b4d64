/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/** An operation started from a form or list; its type is its key's standard kind (save, new, delete ...). */
public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String type, OperateOption option) {
        super(operateKey, type, option);
    }
}
