// Stand-in for androidx.constraintlayout ConstraintLayout: only the members this app calls.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout: it honours only the RelativeLayout layout attributes (layout_below,
 * layout_toEndOf, layout_alignParentTop, layout_centerInParent, ...), none of the
 * layout_constraint* ones.
 */
public class ConstraintLayout extends RelativeLayout {
    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
