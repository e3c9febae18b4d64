/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

/** A column of the list's filter panel: field name and default values. */
public class FilterColumn {
    private final String fieldName;
    private final List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValue(String value) {
        defaultValues.clear();
        if (value != null) {
            defaultValues.add(value);
        }
    }

    @Override
    public String toString() {
        return fieldName + "=" + defaultValues;
    }
}
