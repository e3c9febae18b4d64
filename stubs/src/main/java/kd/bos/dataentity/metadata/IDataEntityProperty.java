/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The column that stores the property ("" when it has none). */
    String getAlias();

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    IDataEntityType getParent();

    default String getDisplayName() {
        return getName();
    }

    default boolean getReadOnly() {
        return false;
    }

    default Object getValueFast(Object dataEntity) {
        return getValue(dataEntity);
    }

    /** True when the property has no column of its own. */
    default boolean isDbIgnore() {
        return getAlias() == null || getAlias().isEmpty();
    }
}
