/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
