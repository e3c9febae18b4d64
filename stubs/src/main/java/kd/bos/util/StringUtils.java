/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
