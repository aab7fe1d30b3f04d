// Stand-in for appcompat MenuBuilder: only its Callback type is used.
package androidx.appcompat.view.menu;

/**
 * Callback here declares no methods, unlike appcompat's.
 */
public class MenuBuilder {
    /** Told about a menu's events (MenuBuilder.Callback); the app calls none of them. */
    public interface Callback {
    }
}
