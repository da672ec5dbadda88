/*
 * Null-safe string helpers: two nulls count as equal, and null counts as empty.
 */
package mobi.evraren.veriff.util;

/**
 * Null-safe string checks.
 */
public class LangUtils {

    public static boolean stringEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isStringEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
