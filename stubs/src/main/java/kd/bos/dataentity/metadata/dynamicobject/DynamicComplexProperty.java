/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.host.Store;

/** A reference to another entity: accepts the referenced object or a bare id and loads the object when read. */
public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
    private String baseEntityId;

    public DynamicComplexProperty() {
    }

    public DynamicComplexProperty(String name, String baseEntityId, String alias) {
        super(name, DynamicObject.class, alias);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public IDataEntityType getComplexType() {
        return kd.bos.entity.EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    @Override
    public Object getValue(Object dataEntity) {
        DynamicObject obj = (DynamicObject) dataEntity;
        Object v = obj.getRaw(getName());
        if (v == null || v instanceof DynamicObject) {
            return v;
        }
        Long id = v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
        DynamicObject ref = id == 0L ? null : Store.loadReference(baseEntityId, id);
        obj.setRaw(getName(), ref);
        return ref;
    }

    /** The referenced primary key without loading the object. */
    public Object getRefId(DynamicObject obj) {
        Object v = obj.getRaw(getName());
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).setRaw(getName(), value);
    }

    @Override
    public Object defaultValue() {
        return null;
    }
}
