/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.form.operate;

import kd.bos.form.IFormView;
import kd.bos.mutex.DataMutex;

/** The bill lock a form takes on its record for an operation, over the in-process data locks. */
public class MutexHelper {
    public static boolean requireMutex4BillController(IFormView view, String entityId, Object pkId, String operationKey,
        boolean isStrict, StringBuilder message) {
        DataMutex mutex = DataMutex.create();
        boolean ok = mutex.require(String.valueOf(pkId), operationKey, entityId, operationKey, isStrict);
        if (!ok) {
            message.append("locked by user ").append(mutex.getLockInfo().get("userid"));
        }
        return ok;
    }

    public static boolean release(String entityId, String operationKey, String pkId) {
        return DataMutex.create().release(pkId, entityId, operationKey);
    }
}
