// Stand-in for androidx.core ObjectsCompat (in the app's package app.util): only equal.
package app.util;

public final class ObjectUtil {
    private ObjectUtil() {
    }

    /** True when both are null or a equals b. */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
