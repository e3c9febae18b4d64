/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Values kept by property. Names match whatever their case; dotted paths read through references,
 * and "x_id" reads the primary key of reference x.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The stored value as it is, without defaults or loading of references. */
    public Object getRaw(String name) {
        return values.get(name.toLowerCase());
    }

    public void setRaw(String name, Object value) {
        values.put(name.toLowerCase(), value);
    }

    public boolean containsProperty(String name) {
        return type != null && type.getProperties().containsKey(name);
    }

    public Object get(String name) {
        IDataEntityProperty p = type == null ? null : type.getProperties().get(name);
        if (p != null) {
            return p.getValue(this);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
            return null;
        }
        if (name.toLowerCase().endsWith("_id") && type != null && type.getProperties().containsKey(name.substring(0, name.length() - 3))) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
        }
        // A name the type does not declare and that is not a dotted path or an "_id" of a
        // reference falls back to the loose value map, giving null if nothing was stored there.
        // The platform instead throws for a property the entity does not have.
        return values.get(name.toLowerCase());
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(int index) {
        return type.getProperties().get(index).getValue(this);
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type == null ? null : type.getProperties().get(name);
        if (p == null) {
            String lower = name.toLowerCase();
            if (lower.endsWith("_id") && type != null
                && type.getProperties().get(name.substring(0, name.length() - 3)) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) {
                set(name.substring(0, name.length() - 3), value);
                return;
            }
            int dot = name.indexOf('.');
            if (dot > 0 && get(name.substring(0, dot)) instanceof DynamicObject) {
                ((DynamicObject) get(name.substring(0, dot))).set(name.substring(dot + 1), value);
                return;
            }
            // An undeclared name is stored in the loose value map without error and is not marked
            // dirty. The platform rejects a property the entity does not have.
            values.put(name.toLowerCase(), value);
            return;
        }
        p.setValue(this, value);
        state.setDirty(p, true);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    @Override
    public Object getPkValue() {
        if (type == null || type.getPrimaryKey() == null) {
            return get("id");
        }
        return type.getPrimaryKey().getValue(this);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return 0;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }

    /** The object's own storage: a value set here bypasses defaults and reference loading. */
    public DataStorage getDataStorage() {
        return new DataStorage();
    }

    public class DataStorage {
        public void setLocalValue(kd.bos.dataentity.metadata.IDataEntityProperty property, Object value) {
            setRaw(property.getName(), value);
        }
    }
}
