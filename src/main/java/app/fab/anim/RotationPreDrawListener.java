package app.fab.anim;

import android.view.ViewTreeObserver;

import com.google.android.material.floatingactionbutton.d_2;

/**
 * Pre-draw listener that forwards a rotation change of the button's view to the impl before each
 * frame.
 */
public final class RotationPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final d_2 fab;

    public RotationPreDrawListener(d_2 fab) {
        this.fab = fab;
    }

    @Override
    public final boolean onPreDraw() {
        // get the rotation and check if it has changed.
        float rotation = fab.q.getRotation();
        // Calls m() only on a real change, so an unchanged rotation costs one compare per frame.
        if (fab.j != rotation) {
            fab.j = rotation;
            fab.m();
        }
        // Returning true lets the frame draw.
        return true;
    }
}
