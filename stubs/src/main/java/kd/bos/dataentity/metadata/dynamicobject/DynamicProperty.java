/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/** A plain value property; converts what is set to its type and answers its default when unset. */
public class DynamicProperty implements ISimpleProperty {
    private String name;
    private String alias;
    private Class<?> propertyType;
    private IDataEntityType parent;
    private boolean hasDefault = true;
    private Object givenDefault;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType, String alias) {
        this.name = name;
        this.propertyType = propertyType;
        this.alias = alias;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias == null ? "" : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** A property without default answers null while unset. */
    public void setHasDefault(boolean hasDefault) {
        this.hasDefault = hasDefault;
    }

    /** A default the metadata gives instead of the type's. */
    public void setDefaultValue(Object givenDefault) {
        this.givenDefault = givenDefault;
    }

    public boolean isDbIgnore() {
        return alias == null || alias.isEmpty();
    }

    @Override
    public Object getValue(Object dataEntity) {
        Object v = ((DynamicObject) dataEntity).getRaw(name);
        return v == null && hasDefault ? defaultValue() : v;
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).setRaw(name, convert(value));
    }

    public Object defaultValue() {
        if (givenDefault != null) {
            return givenDefault;
        }
        if (propertyType == Long.class) {
            return 0L;
        }
        if (propertyType == Integer.class) {
            return 0;
        }
        if (propertyType == Boolean.class) {
            return Boolean.FALSE;
        }
        if (propertyType == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        return null;
    }

    public Object convert(Object value) {
        if (value == null || propertyType == null || propertyType == Object.class || propertyType.isInstance(value)) {
            return value;
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        String text = value.toString().trim();
        if (propertyType == String.class) {
            return value.toString();
        }
        if (propertyType == Boolean.class) {
            return DynamicObject.toBoolean(value);
        }
        if (text.isEmpty()) {
            return defaultValue();
        }
        if (propertyType == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
        }
        if (propertyType == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
        }
        if (propertyType == BigDecimal.class) {
            return new BigDecimal(text);
        }
        if (propertyType == Date.class && value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return value;
    }
}
