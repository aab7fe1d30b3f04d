// Stand-in for androidx.drawerlayout DrawerLayout: only the members this app calls.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame whose first child is the content and whose children with a horizontal layout_gravity
 * (left/start or right/end) are drawers. A drawer stays hidden until openDrawer() opens it over the content
 * with a dimmed scrim; a tap on the scrim or the Back key closes it again.
 */
public class DrawerLayout extends FrameLayout {
    public static final int LOCK_MODE_UNLOCKED = 0;

    private static final int SCRIM_COLOR = 0x99000000;

    private int lockMode = LOCK_MODE_UNLOCKED;
    private View openDrawer;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Lock modes other than unlocked keep the user (scrim tap, Back) from closing an open drawer. */
    public void setDrawerLockMode(int lockMode) {
        // Only stored here; the library also closes an open drawer at once on
        // LOCK_MODE_LOCKED_CLOSED.
        this.lockMode = lockMode;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawer(child)) {
            child.setVisibility(View.GONE);
        }
    }

    /** The drawer child whose horizontal gravity is the given one, or null. */
    public View findDrawerWithGravity(int gravity) {
        int wanted = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawer(child) && drawerGravity(child) == wanted) {
                return child;
            }
        }
        return null;
    }

    /** Opens the drawer over the content. */
    public void openDrawer(View drawerView) {
        if (!isDrawer(drawerView)) {
            throw new IllegalArgumentException("View " + drawerView + " is not a sliding drawer");
        }
        if (openDrawer != null && openDrawer != drawerView) {
            closeDrawer();
        }
        openDrawer = drawerView;
        // Shown at once here; the library slides the drawer in and also opens it by an edge swipe.
        drawerView.setVisibility(View.VISIBLE);
        drawerView.bringToFront();
        if (findFocus() == null) {
            // Key events follow the focus, so Back reaches this layout only when it holds it.
            setFocusableInTouchMode(true);
            requestFocus();
        }
        invalidate();
    }

    private void closeDrawer() {
        if (openDrawer != null) {
            openDrawer.setVisibility(View.GONE);
            openDrawer = null;
            invalidate();
        }
    }

    private boolean isDrawer(View child) {
        int gravity = drawerGravity(child);
        return gravity == Gravity.LEFT || gravity == Gravity.RIGHT;
    }

    private int drawerGravity(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
            return 0;
        }
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private boolean isOverScrim(MotionEvent ev) {
        return openDrawer != null && (ev.getX() < openDrawer.getLeft() || ev.getX() >= openDrawer.getRight()
                || ev.getY() < openDrawer.getTop() || ev.getY() >= openDrawer.getBottom());
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child == openDrawer) {
            canvas.drawColor(SCRIM_COLOR);
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a drawer is open the content gets no touches: the scrim takes them.
        if (isOverScrim(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (openDrawer == null) {
            return super.onTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && isOverScrim(ev) && lockMode == LOCK_MODE_UNLOCKED) {
            closeDrawer();
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && openDrawer != null && lockMode == LOCK_MODE_UNLOCKED) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                closeDrawer();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
