// Stand-in for material FloatingActionButtonImpl: only the members the app's button impl uses.
package com.google.android.material.floatingactionbutton;

import android.animation.TimeInterpolator;
import android.graphics.Rect;
import android.view.animation.PathInterpolator;

/**
 * Shadow and elevation logic of a FloatingActionButton; subclasses pick how depth is shown.
 */
public class FloatingActionButtonImpl {
    public static final TimeInterpolator ELEVATION_ANIM_INTERPOLATOR = new PathInterpolator(0.4f, 0f, 1f, 1f);
    public static final int[] PRESSED_ENABLED_STATE_SET = {android.R.attr.state_pressed, android.R.attr.state_enabled};
    public static final int[] HOVERED_FOCUSED_ENABLED_STATE_SET = {android.R.attr.state_hovered, android.R.attr.state_focused, android.R.attr.state_enabled};
    public static final int[] FOCUSED_ENABLED_STATE_SET = {android.R.attr.state_focused, android.R.attr.state_enabled};
    public static final int[] HOVERED_ENABLED_STATE_SET = {android.R.attr.state_hovered, android.R.attr.state_enabled};
    public static final int[] ENABLED_STATE_SET = {android.R.attr.state_enabled};
    public static final int[] EMPTY_STATE_SET = new int[0];

    public final FloatingActionButton view;
    public final FloatingActionButton.ShadowDelegateImpl shadowViewDelegate;
    /** Pads the button up to the 48dp minimum touch target. */
    public boolean ensureMinTouchTargetSize;
    public float elevation;
    public float hoveredFocusedTranslationZ;
    public float pressedTranslationZ;
    /** Last rotation seen on the button. */
    public float rotation;

    public FloatingActionButtonImpl(FloatingActionButton view, FloatingActionButton.ShadowDelegateImpl shadowViewDelegate) {
        this.view = view;
        this.shadowViewDelegate = shadowViewDelegate;
    }

    /** The padding around the button: what it takes to reach the minimum touch target. */
    public void getPadding(Rect rect) {
        int touchTarget = Math.round(48 * view.getResources().getDisplayMetrics().density);
        // Shadow size is ignored here; the library pads by the larger of this and the shadow. A
        // 56dp button pads 0.
        int padding = ensureMinTouchTargetSize ? Math.max(0, (touchTarget - view.getSizeDimension()) / 2) : 0;
        rect.set(padding, padding, padding, padding);
    }

    public void jumpDrawableToCurrentState() {
    }

    public void onScaleChanged() {
    }

    public void onCompatShadowChanged() {
        updatePadding();
    }

    public void updateFromViewRotation() {
    }

    public void onDrawableStateChanged(int[] state) {
    }

    public void onElevationsChanged(float elevation, float hoveredFocusedTranslationZ, float pressedTranslationZ) {
        updatePadding();
    }

    public float getElevation() {
        return elevation;
    }

    public final void updatePadding() {
        Rect rect = new Rect();
        getPadding(rect);
        shadowViewDelegate.setShadowPadding(rect.left, rect.top, rect.right, rect.bottom);
    }
}
