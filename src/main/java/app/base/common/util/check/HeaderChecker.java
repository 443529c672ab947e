package app.base.common.util.check;

/**
 * Despite its name, isValid tells whether a value is missing: it is true for null and for empty
 * text, and the callers read it that way.
 */
public class HeaderChecker {

    public static boolean isValid(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
