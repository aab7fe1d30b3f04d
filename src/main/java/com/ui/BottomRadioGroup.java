/*
 * Keeps a three-button bottom bar either in place or pushed down by its own height. Each measure
 * pass sizes its delete, share-screen and detail buttons from the group's width. Each layout pass
 * re-applies the downward shift while menuVisible is false. setShowMenu updates that flag, which
 * the next layout reads.
 */
package com.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.view.ViewGroup;

import com.ctm.share.R;

public class BottomRadioGroup extends RadioGroup {
    public boolean menuVisible = false;
    public BottomRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!menuVisible) {
            setTranslationY(getMeasuredHeight());
        }
    }
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        RadioButton deleteButton = findViewById(R.id.delete_dev);
        ViewGroup.LayoutParams lp = deleteButton.getLayoutParams();
        lp.width = getMeasuredWidth() / 3 - 15;
        lp.height = LayoutParams.MATCH_PARENT;
        deleteButton.setLayoutParams(lp);

        RadioButton shareScreenButton = findViewById(R.id.search_share_screen_bt);
        lp = shareScreenButton.getLayoutParams();
        lp.width = getMeasuredWidth() / 3;
        lp.height = LayoutParams.MATCH_PARENT;
        shareScreenButton.setLayoutParams(lp);

        RadioButton detailButton = findViewById(R.id.dev_detail);
        lp = detailButton.getLayoutParams();
        lp.width = getMeasuredWidth() / 3 - 15;
        lp.height = LayoutParams.MATCH_PARENT;
        detailButton.setLayoutParams(lp);
    }

    /**
     * Showing puts the bar back in place at once; hiding only stores the flag, and the
     * translation is applied on the next layout pass.
     */
    public void setShowMenu(boolean show) {
        this.menuVisible = show;
        if (show) {
            setTranslationY(0);
        }
    }
}
