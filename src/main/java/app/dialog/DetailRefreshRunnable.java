/*
 * Runnable that makes the detail presenter's adapter redraw its list by calling
 * notifyDataSetChanged when it runs.
 */
package app.dialog;

import com.zalmetia.evlemex2.DetailActivity;

/** 详情页 UI 刷新 */
public final class DetailRefreshRunnable implements Runnable {
    public final DetailActivity activity;

    public DetailRefreshRunnable(DetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.presenter.adapter.notifyDataSetChanged();
    }
}
