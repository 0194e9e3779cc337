/* Stand-in for the host platform: emptiness of any value. */
package kd.hr.hbp.common.util;

import java.util.Collection;
import java.util.Map;

public class HRObjectUtils {
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty() && !(value instanceof Collection) && !(value instanceof Map)
                || value instanceof Collection && ((Collection<?>) value).isEmpty() || value instanceof Map && ((Map<?, ?>) value).isEmpty();
    }
}
