/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.data;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.host.Store;

public class BusinessDataReader {
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, Boolean loadReferenceData) {
        return Store.loadByIds(Store.type(type.getName()), Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }
}
