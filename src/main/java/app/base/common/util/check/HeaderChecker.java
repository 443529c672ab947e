/*
 * Anything whose toString is empty counts as empty, while a string of spaces does not.
 */
package app.base.common.util.check;

/** isEmpty tells whether a value is missing: it is true for null and for empty text. */
public class HeaderChecker {

    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
