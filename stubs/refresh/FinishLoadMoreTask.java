// Stand-in for SmartRefreshLayout 1.x finishLoadMore runnable (shrunk into the app's package refresh).
package refresh;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import state.RefreshState;

/** Ends a running load-more: the layout goes back to None. */
public final class FinishLoadMoreTask implements Runnable {
    public final SmartRefreshLayout layout;

    public FinishLoadMoreTask(SmartRefreshLayout layout) {
        this.layout = layout;
    }

    @Override
    public void run() {
        if (layout.mState == RefreshState.Loading) {
            // Goes straight to None, unlike the library, which passes through LoadFinish first.
            layout.moveTo(RefreshState.None);
        }
    }
}
