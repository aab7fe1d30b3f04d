/*
 * Runnable that logs a share failure and shows a long toast with the share-failed string.
 * Toast.makeText needs a thread with a Looper, so post it to the main thread.
 */
package app.dialog;

import android.util.Log;
import android.widget.Toast;

import com.ctm.share.R;
import com.zalmetia.evlemex2.DetailActivity;

/** 分享失败提示 */
public final class ShareFailedRunnable implements Runnable {
    public final DetailActivity activity;

    public ShareFailedRunnable(DetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Log.d("jdoe", "222 onShareFailed");
        Toast.makeText(
                activity,
                activity.getString(R.string.share_screeen_failed),
                Toast.LENGTH_LONG
        ).show();
    }
}
