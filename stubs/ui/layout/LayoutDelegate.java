// Stand-in for appcompat AppCompatDelegate (in the app's package ui.layout): only the view factory members.
package ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Makes the views of inflated layouts. This one makes none itself: a null result lets the inflater
 * create the view as usual.
 */
public class LayoutDelegate {
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Always null, unlike AppCompat, which swaps in its own widgets such as AppCompatTextView.
        return null;
    }

    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return onCreateView(null, name, context, attrs);
    }
}
