// Stand-in for material FloatingActionButtonImpl (shrunk name d_2): only the members the app's button impl uses.
package com.google.android.material.floatingactionbutton;

import android.animation.TimeInterpolator;
import android.graphics.Rect;
import android.view.animation.PathInterpolator;

/**
 * Shadow and elevation logic of a FloatingActionButton; subclasses pick how depth is shown.
 */
public class d_2 {
    public static final TimeInterpolator x = new PathInterpolator(0.4f, 0f, 1f, 1f);
    public static final int[] y_3 = {android.R.attr.state_pressed, android.R.attr.state_enabled};
    public static final int[] z = {android.R.attr.state_hovered, android.R.attr.state_focused, android.R.attr.state_enabled};
    public static final int[] A = {android.R.attr.state_focused, android.R.attr.state_enabled};
    public static final int[] B = {android.R.attr.state_hovered, android.R.attr.state_enabled};
    public static final int[] C = {android.R.attr.state_enabled};
    public static final int[] D = new int[0];

    public final FloatingActionButton q;
    public final FloatingActionButton.b_2 r;
    /** Pads the button up to the 48dp minimum touch target. */
    public boolean b;
    public float d;
    public float e;
    public float f;
    /** Last rotation seen on the button. */
    public float j;

    public d_2(FloatingActionButton view, FloatingActionButton.b_2 shadowViewDelegate) {
        this.q = view;
        this.r = shadowViewDelegate;
    }

    /** The padding around the button: what it takes to reach the minimum touch target. */
    public void f(Rect rect) {
        int touchTarget = Math.round(48 * q.getResources().getDisplayMetrics().density);
        int padding = b ? Math.max(0, (touchTarget - q.getSizeDimension()) / 2) : 0;
        rect.set(padding, padding, padding, padding);
    }

    public void g() {
    }

    public void l() {
    }

    public void h() {
        n();
    }

    public void m() {
    }

    public void i(int[] state) {
    }

    public void j(float elevation, float hoveredFocusedTranslationZ, float pressedTranslationZ) {
        n();
    }

    public float e() {
        return d;
    }

    public final void n() {
        Rect rect = new Rect();
        f(rect);
        r.setShadowPadding(rect.left, rect.top, rect.right, rect.bottom);
    }
}
