/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
