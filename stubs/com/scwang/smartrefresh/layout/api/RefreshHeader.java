// Stand-in for SmartRefreshLayout 1.x api.RefreshHeader: only what this app uses.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

import state.RefreshState;

/** The view shown above the content while it is pulled down or refreshing. */
public interface RefreshHeader {
    View getView();

    void onStateChanged(RefreshLayout layout, RefreshState oldState, RefreshState newState);
}
