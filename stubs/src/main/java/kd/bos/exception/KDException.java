/* Platform stand-in (stubs/): own code written from the callers in this project, not the platform itself. */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private ErrorCode errorCode;

    public KDException(String message) {
        super(message);
    }

    public KDException(ErrorCode code, Object... args) {
        super(code.getMessage() == null ? code.getCode() : String.format(code.getMessage(), args));
        this.errorCode = code;
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code.getMessage() == null ? code.getCode() : String.format(code.getMessage(), args), cause);
        this.errorCode = code;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
