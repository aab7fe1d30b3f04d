package com.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.activity.j_2;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * ConstraintLayout whose constructor reads one integer attribute from the XML attributes.
 */
public class ConfirmLayout extends ConstraintLayout {

    public ConfirmLayout(Context context, AttributeSet attrs){
        super(context, attrs);
        // The integer at attribute index 0 defaults to 0 when it is not set in the XML.
        getResources().obtainAttributes(attrs, j_2.c).getInteger(0, 0);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
