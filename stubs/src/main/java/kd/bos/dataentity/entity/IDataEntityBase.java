/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityBase {
    Object getPkValue();

    DynamicObjectType getDataEntityType();

    DataEntityState getDataEntityState();
}
