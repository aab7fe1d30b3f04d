/*
 * Constraint layout that reads the first integer of ShareLog.MAX_LINES_ATTRS from its attribute
 * set at construction and recycles the TypedArray. Its final onMeasure only calls the superclass.
 */
package com.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.activity.ShareLog;
import androidx.constraintlayout.widget.ConstraintLayout;

public class ConfirmLayout extends ConstraintLayout {

    public ConfirmLayout(Context context, AttributeSet attrs){
        super(context, attrs);
        TypedArray attributes = getResources().obtainAttributes(attrs, ShareLog.MAX_LINES_ATTRS);
        attributes.getInteger(0, 0);
        attributes.recycle();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
