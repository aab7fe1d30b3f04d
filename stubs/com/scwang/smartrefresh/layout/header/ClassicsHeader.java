// Stand-in for SmartRefreshLayout 1.x header.ClassicsHeader: a text that follows the refresh state.
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import state.RefreshState;

/**
 * A bare text; the library's header adds an arrow and progress image.
 */
public class ClassicsHeader extends TextView implements RefreshHeader {
    public ClassicsHeader(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setMinHeight((int) (60 * context.getResources().getDisplayMetrics().density));
        setText("Pull down to refresh");
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onStateChanged(RefreshLayout layout, RefreshState oldState, RefreshState newState) {
        switch (newState) {
            case ReleaseToRefresh:
                setText("Release to refresh");
                break;
            case Refreshing:
                setText("Refreshing...");
                break;
            case None:
            case PullDownToRefresh:
                setText("Pull down to refresh");
                break;
            default:
                break;
        }
    }
}
