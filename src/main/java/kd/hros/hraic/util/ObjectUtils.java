/*
 * Emptiness checks of any value (null, text, collection, map, array) and lenient conversion of a value
 * to a number, giving 0 for null or text that is not a number.
 */
package kd.hros.hraic.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Empty means null, zero-length text, an empty collection or map, or a zero-length array;
     * whitespace such as " " counts as non-empty, and so does any other object, an Integer 0
     * included.
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        // Array.getLength also handles primitive arrays, so new int[0] is empty while new int[1]
        // is not.
        return value.getClass().isArray() && Array.getLength(value) == 0;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    /**
     * Converts through BigDecimal and drops the fraction, so "12.9" gives 12 and "-3.7" gives -3;
     * null and unparsable text give 0.
     */
    public static long getLongValOfObject(Object value) {
        BigDecimal number = toNumber(value);
        return number == null ? 0L : number.longValue();
    }

    public static int getIntValOfObject(Object value) {
        BigDecimal number = toNumber(value);
        return number == null ? 0 : number.intValue();
    }

    private static BigDecimal toNumber(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            // Trimming lets " 42 " parse as 42; text that is still unparsable, such as "4 2",
            // yields null.
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
