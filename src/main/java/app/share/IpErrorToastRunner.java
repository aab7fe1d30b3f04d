/*
 * Runnable that, when run, shows the input_ip_error string as a Toast of duration 1 (long) on
 * owner.activity.
 */
package app.share;

import android.widget.Toast;

import com.core.appliction.MyApplication;
import com.ctm.share.R;

public final class IpErrorToastRunner implements Runnable {
    public final SearchViewModel owner;

    public IpErrorToastRunner(SearchViewModel owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        Toast.makeText(owner.activity, MyApplication.appContext.getString(R.string.input_ip_error), 1).show();
    }
}
