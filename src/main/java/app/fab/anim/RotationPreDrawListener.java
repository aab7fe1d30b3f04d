package app.fab.anim;

import android.view.ViewTreeObserver;

import com.google.android.material.floatingactionbutton.FloatingActionButtonImpl;

/**
 * Pre-draw listener that forwards a rotation change of the button's view to the impl before each
 * frame.
 */
public final class RotationPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final FloatingActionButtonImpl fab;

    public RotationPreDrawListener(FloatingActionButtonImpl fab) {
        this.fab = fab;
    }

    @Override
    public final boolean onPreDraw() {
        // get the rotation and check if it has changed.
        float rotation = fab.view.getRotation();
        // Calls updateFromViewRotation() only on a real change, so an unchanged rotation costs one compare per frame.
        if (fab.rotation != rotation) {
            fab.rotation = rotation;
            fab.updateFromViewRotation();
        }
        // Returning true lets the frame draw.
        return true;
    }
}
