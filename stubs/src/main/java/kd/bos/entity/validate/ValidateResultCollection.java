/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** What the validators of one operation reported, and which batch indexes failed. */
public class ValidateResultCollection {
    private final HashSet<Integer> errorDataIndexs = new HashSet<>();
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public HashSet<Integer> getErrorDataIndexs() {
        return errorDataIndexs;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public boolean isSuccess() {
        return errorDataIndexs.isEmpty();
    }
}
