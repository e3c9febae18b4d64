/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.host.Store;

/** Writes objects straight to the database, without operations. */
public class BusinessDataWriter {
    public static void update(DynamicObjectType type, Object[] objs) {
        for (Object obj : objs) {
            Store.save((DynamicObject) obj);
        }
    }
}
