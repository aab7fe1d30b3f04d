/*
 * Forwards a click to the listener stored in a no-connect view holder, read at click time; a null
 * listener means no action.
 */
package app.dialog;

import android.view.View;

public final class NoConnectForwarder implements View.OnClickListener {
    public final NoConnectDialog.NoConnectViews holder;

    public NoConnectForwarder(NoConnectDialog.NoConnectViews holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        View.OnClickListener listener = holder.listener;
        if (listener != null) {
            listener.onClick(view);
        }
    }
}
