// Stand-in for material FloatingActionButton: only the members the app's button impl uses.
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {
    /** Adds padding for the shadow on every platform level (compat padding). */
    public boolean compatPadding;

    public FloatingActionButton(Context context) {
        super(context);
    }

    /** The button's size in pixels: the normal 56dp button. */
    public int getSizeDimension() {
        // Always 56dp; the library honours mini and custom sizes.
        return Math.round(56 * getResources().getDisplayMetrics().density);
    }

    /** Hands the shadow padding of a button impl to its button. */
    public static class ShadowDelegateImpl {
        public final FloatingActionButton button;

        public ShadowDelegateImpl(FloatingActionButton button) {
            this.button = button;
        }

        public void setShadowPadding(int left, int top, int right, int bottom) {
            button.setPadding(left, top, right, bottom);
        }
    }
}
