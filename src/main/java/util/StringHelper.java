/*
 * Case-insensitive equality where a null on either side never matches.
 */
package util;

/** Compares serials and names: case is ignored, null matches nothing. */
public class StringHelper {
    public static boolean isSame(String a, String b) {
        return a != null && a.equalsIgnoreCase(b);
    }
}
