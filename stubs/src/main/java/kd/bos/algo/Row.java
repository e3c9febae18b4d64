/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.algo;

import java.util.Map;

/** One row of a DataSet, by field name (dotted names as they were selected) whatever their case. */
public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field.toLowerCase());
    }

    /** The value at a position of the selected fields. */
    public Object get(int index) {
        return new java.util.ArrayList<>(values.values()).get(index);
    }

    public Long getLong(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
