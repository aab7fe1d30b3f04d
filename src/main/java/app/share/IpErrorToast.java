/*
 * Runnable that shows the input_ip_error text as a long toast (duration 1) on the owner's activity
 * when run.
 */
package app.share;

import android.widget.Toast;

import com.core.appliction.MyApplication;
import com.ctm.share.R;

public final class IpErrorToast implements Runnable {
    public final SearchViewModel owner;

    public IpErrorToast(SearchViewModel owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        Toast.makeText(owner.activity, MyApplication.appContext.getString(R.string.input_ip_error), 1).show();
    }
}
