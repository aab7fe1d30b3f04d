/*
 * Forwards a click to the cancel listener stored in a disconnect dialog's view holder, and does
 * nothing while that listener is null.
 */
package app.dialog;

import android.view.View;

public final class CancelClickForwarder implements View.OnClickListener {
    public final DisconnectDialog.DisconnectViews holder;

    public CancelClickForwarder(DisconnectDialog.DisconnectViews holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        // The listener is read at click time, so one assigned after this forwarder was built is
        // still used.
        View.OnClickListener listener = holder.cancelListener;
        if (listener != null) {
            listener.onClick(view);
        }
    }
}
