package androidx.activity;

/**
 * The app's string-building helpers.
 */
public final class i_2 {
    public static StringBuilder h(String s) {
        return new StringBuilder(s);
    }

    public static String g(String a, String b) {
        return a + b;
    }
}
