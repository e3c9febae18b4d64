/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {
    public BasedataProp() {
    }

    public BasedataProp(String name, String baseEntityId, String alias) {
        super(name, baseEntityId, alias);
    }

    /** The type of the entity the field refers to. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicComplexPropertyType() {
        return kd.host.Meta.get(getBaseEntityId());
    }
}
