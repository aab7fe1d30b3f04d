package app.dialog;

import app.search.SearchListener;
import com.zalmetia.evlemex2.SearchActivity;

/** SearchActivity 的搜索回调 */
public final class SearchCallback implements SearchListener {
    /**
     * Holds the search screen that receives search results.
     */
    public final SearchActivity activity;

    public SearchCallback(SearchActivity activity) {
        this.activity = activity;
    }
}
