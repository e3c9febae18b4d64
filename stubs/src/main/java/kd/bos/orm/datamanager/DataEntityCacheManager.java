/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.host.Caches;

/** The cached objects of one type. The stand-in's cache reads go to the store, so only the host region of the type is dropped. */
public class DataEntityCacheManager {
    private final DynamicObjectType type;

    public DataEntityCacheManager(DynamicObjectType type) {
        this.type = type;
    }

    public void removeByDt() {
        if (type != null) {
            Caches.region("entity:" + type.getName()).clear();
        }
    }
}
