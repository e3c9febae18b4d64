/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The row type of an entry; its table holds the owner's id in column fid. */
public class EntryType extends DynamicObjectType {
    public EntryType(String name) {
        super(name);
    }
}
