// Stand-in for appcompat MenuBuilder (shrunk name e_2): only its Callback type is used.
package androidx.appcompat.view.menu;

public class e_2 {
    /** Told about a menu's events (MenuBuilder.Callback); the app calls none of them. */
    public interface a_2 {
    }
}
