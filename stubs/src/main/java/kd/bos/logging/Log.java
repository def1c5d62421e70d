package kd.bos.logging;

/**
 * Stand-in for the hosting platform's log.
 */
public interface Log {
    void info(String message);
}
