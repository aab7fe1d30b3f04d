// Stand-in for SmartRefreshLayout 1.x finishRefresh runnable (shrunk into the app's package refresh).
package refresh;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import state.RefreshState;

/** Ends a running refresh: the header closes and the layout goes back to None. */
public final class FinishRefreshTask implements Runnable {
    public final SmartRefreshLayout layout;

    public FinishRefreshTask(SmartRefreshLayout layout) {
        this.layout = layout;
    }

    @Override
    public void run() {
        if (layout.mState == RefreshState.Refreshing) {
            // Goes straight to None, unlike the library, which passes through RefreshFinish first.
            layout.moveTo(RefreshState.None);
        }
    }
}
