/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.login.utils;

/** Text helpers of the login module. */
public class StringUtils {
    public static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
