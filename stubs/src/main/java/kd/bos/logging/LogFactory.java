/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Logging over java.util.logging. */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            // This stub fills no placeholders in the message; it appends the arguments as a
            // bracketed list, unlike the platform's logger, which substitutes them into the
            // message.
            @Override
            public void info(String message, Object... args) {
                logger.info(message + " " + java.util.Arrays.toString(args));
            }

            @Override
            public void debug(String message) {
                logger.fine(message);
            }

            @Override
            public void warn(String message) {
                logger.warning(message);
            }

            @Override
            public void warn(String message, Throwable t) {
                logger.log(Level.WARNING, message, t);
            }

            @Override
            public void error(String message) {
                logger.severe(message);
            }

            @Override
            public void error(String message, Throwable t) {
                logger.log(Level.SEVERE, message, t);
            }

            @Override
            public void error(Throwable t) {
                logger.log(Level.SEVERE, String.valueOf(t), t);
            }

            @Override
            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.INFO);
            }

            @Override
            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINE);
            }
        };
    }
}
