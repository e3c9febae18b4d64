/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.basedata.service;

import java.util.Date;
import java.util.List;

import kd.bos.basedata.common.BaseDataCtrlLog;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.host.Store;

/** Stores the older control log entries as host_bdctrllog rows, with the current user and the time. */
public class BDCtrlLogServiceHelper {
    public static void saveLogBatch(List<BaseDataCtrlLog> logs) {
        if (logs == null) {
            return;
        }
        for (BaseDataCtrlLog log : logs) {
            DynamicObject row = new DynamicObject(Store.type("host_bdctrllog"));
            row.set("type", log.getType());
            row.set("entity", log.getEntityNumber());
            row.set("opname", log.getOpName());
            row.set("org", log.getOrgId());
            row.set("description", log.getDescription());
            row.set("user", RequestContext.get().getCurrUserId());
            row.set("time", new Date());
            Store.save(row);
        }
    }
}
