/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.host;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A read-only link for queries ("rows entity @column"): the rows of another entity whose column
 * holds this object's id, as bos_org's structure rows (bos_org_structure by forgid). Filters read
 * through it ("structure.view"); it holds no value of its own and is neither stored nor loaded.
 */
public class RowsProperty extends DynamicProperty {
    private final String entity;
    private final String ownerColumn;

    public RowsProperty(String name, String entity, String ownerColumn) {
        super(name, Object.class, "");
        this.entity = entity;
        this.ownerColumn = ownerColumn;
        setHasDefault(false);
    }

    public String getEntity() {
        return entity;
    }

    public String getOwnerColumn() {
        return ownerColumn;
    }
}
