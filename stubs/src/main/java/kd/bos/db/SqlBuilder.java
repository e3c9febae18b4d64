/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

/** SQL text with its parameters; appended pieces are joined as they are, without spaces. */
public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            for (Object value : values) {
                params.add(value);
            }
        }
        return this;
    }

    /** Appends "column IN (?, ...)" with the values as parameters. */
    public SqlBuilder appendIn(String column, Object[] values) {
        sql.append(column).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ", ?");
            params.add(values[i]);
        }
        sql.append(')');
        return this;
    }

    public SqlBuilder appendIn(String column, List<?> values) {
        return appendIn(column, values.toArray());
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
