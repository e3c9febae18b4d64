/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String message, Object... args);

    void debug(String message);

    void warn(String message);

    void warn(String message, Throwable t);

    void error(String message);

    void error(String message, Throwable t);

    void error(Throwable t);

    boolean isInfoEnabled();

    boolean isDebugEnabled();
}
