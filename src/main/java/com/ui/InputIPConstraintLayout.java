/*
 * Constraint layout whose final measure and layout overrides only delegate to ConstraintLayout. It
 * behaves like a plain ConstraintLayout, and subclasses cannot override either pass.
 */
package com.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class InputIPConstraintLayout extends ConstraintLayout {

    public InputIPConstraintLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
}
