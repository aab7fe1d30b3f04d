// Stand-in for SmartRefreshLayout 1.x api.RefreshLayout: only what this app uses.
package com.scwang.smartrefresh.layout.api;

/** A layout that can be pulled down to refresh. */
public interface RefreshLayout {
    /** Starts a refresh as if the user had pulled; false when one is already running or refresh is off. */
    boolean autoRefresh();
}
