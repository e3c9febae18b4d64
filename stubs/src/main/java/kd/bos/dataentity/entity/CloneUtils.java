/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Deep copies of data objects; with clearPrimaryKeyValue the copies (and their entry rows) are new. */
public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(IDataEntityBase obj) {
        return obj == null ? null : clone(obj.getDataEntityType(), obj);
    }

    public Object clone(IDataEntityType type, Object obj) {
        if (!(obj instanceof DynamicObject)) {
            return obj;
        }
        DynamicObject source = (DynamicObject) obj;
        DynamicObjectType dt = type instanceof DynamicObjectType ? (DynamicObjectType) type : source.getDataEntityType();
        DynamicObject copy = new DynamicObject(dt);
        for (IDataEntityProperty p : dt.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.get(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) source.get(p.getName())) {
                    DynamicObject rowCopy = (DynamicObject) clone(row.getDataEntityType(), row);
                    rowCopy.setParent(copy);
                    rows.add(rowCopy);
                }
            } else if (!onlyDbProperty || p.getAlias() != null) {
                copy.setRaw(p.getName(), source.getRaw(p.getName()));
            }
        }
        if (clearPrimaryKeyValue && dt.getPrimaryKey() != null) {
            copy.setRaw(dt.getPrimaryKey().getName(), null);
        } else {
            copy.getDataEntityState().setFromDatabase(source.getDataEntityState().getFromDatabase());
        }
        return copy;
    }
}
