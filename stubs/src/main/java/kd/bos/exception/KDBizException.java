package kd.bos.exception;

/**
 * Stand-in for the hosting platform's business error.
 */
public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
