// Stand-in for SmartRefreshLayout 1.x OnRefreshListener (shrunk into the app's package app.search).
package app.search;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/** Told when the user pulls the layout down far enough to refresh. */
public interface OnRefreshListener {
    void onRefresh(RefreshLayout refreshLayout);
}
