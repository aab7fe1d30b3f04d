/*
 * Forwards a click to the sure listener stored in a disconnect view holder, read at click time; a
 * null listener means no action.
 */
package app.dialog;

import android.view.View;

public final class SureClickForwarder implements View.OnClickListener {
    public final DisconnectDialog.DisconnectViews holder;

    public SureClickForwarder(DisconnectDialog.DisconnectViews holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        View.OnClickListener listener = holder.sureListener;
        if (listener != null) {
            listener.onClick(view);
        }
    }
}
