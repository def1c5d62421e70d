package kd.bos.dataentity.utils;

import java.util.Objects;

/**
 * Stand-in for the hosting platform's object helpers.
 */
public class ObjectUtils {
    public static boolean nullSafeEquals(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
