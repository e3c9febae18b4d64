/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {
    public BasedataProp() {
    }

    public BasedataProp(String name, String baseEntityId, String alias) {
        super(name, baseEntityId, alias);
    }
}
