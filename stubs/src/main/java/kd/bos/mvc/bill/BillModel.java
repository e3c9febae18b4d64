/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.mvc.bill;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/** A form's model: one object of the form's entity; a changed value fires propertyChanged to the form's plug-ins. */
public class BillModel implements IDataModel {
    private final MainEntityType type;
    private final Supplier<List<?>> listeners;
    private DynamicObject dataEntity;
    private boolean dataChanged;

    public BillModel(MainEntityType type, Supplier<List<?>> listeners) {
        this.type = type;
        this.listeners = listeners;
        this.dataEntity = new DynamicObject(type);
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        String key = name;
        String lower = name.toLowerCase();
        if (lower.endsWith("_id") || lower.endsWith(".id")) {
            IDataEntityProperty ref = type.getProperties().get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                key = ref.getName();
            }
        }
        IDataEntityProperty p = type.getProperties().get(key);
        Object old = p == null ? dataEntity.get(key) : id(dataEntity.get(key));
        dataEntity.set(key, value instanceof DynamicObject || !(p instanceof DynamicComplexProperty) || value == null || !isZero(value) ? value : null);
        dataChanged = true;
        if (p == null) {
            return;
        }
        Object now = dataEntity.get(key);
        if (Objects.equals(old, id(now))) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(0, dataEntity, old, now)});
        for (Object listener : listeners.get()) {
            if (listener instanceof IDataModelChangeListener) {
                ((IDataModelChangeListener) listener).propertyChanged(args);
            }
        }
    }

    private static boolean isZero(Object value) {
        return value instanceof Number && ((Number) value).longValue() == 0L || "0".equals(value) || "".equals(value);
    }

    private static Object id(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry flag is ignored in this stub, and the same object comes back either way,
     * whereas in the platform the flag decides whether entry rows are included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    /** Shows this object in the form instead of the one it had. */
    public void push(DynamicObject obj) {
        dataEntity = obj;
        dataChanged = false;
    }
}
