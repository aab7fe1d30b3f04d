package app.dialog;

import app.search.OnRefreshListener;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.zalmetia.evlemex2.SearchActivity;

/** SearchActivity 的搜索回调 */
public final class SearchCallback implements OnRefreshListener {
    /**
     * Holds the search screen that receives search results.
     */
    public final SearchActivity activity;

    public SearchCallback(SearchActivity activity) {
        this.activity = activity;
    }

    /**
     * Pulling the list down starts a new search through message 6; its end closes the header.
     */
    @Override
    public final void onRefresh(RefreshLayout refreshLayout) {
        activity.messageHandler.sendEmptyMessage(6);
    }
}
