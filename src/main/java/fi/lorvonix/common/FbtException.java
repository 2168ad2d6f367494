package fi.lorvonix.common;

/**
 * Thrown by the native coach library. A nonzero status code returned by the library is the
 * ordinal of its ErrorType, so NONE stands first.
 */
public class FbtException extends RuntimeException {

    public enum ErrorType {
        NONE,
        INVALID_ARGUMENT,
        NOT_ENOUGH_DATA,
        INTERNAL_ERROR
    }

    private final ErrorType errorType;

    public FbtException(ErrorType errorType) {
        super(errorType.name());
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
