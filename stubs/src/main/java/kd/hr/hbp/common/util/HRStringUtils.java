/* Stand-in for the host platform: string checks. */
package kd.hr.hbp.common.util;

public class HRStringUtils {
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
