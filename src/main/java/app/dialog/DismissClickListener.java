/*
 * Closes the connect dialog's stored dialog on click, and does nothing while no dialog has been
 * stored yet.
 */
package app.dialog;

import android.app.Dialog;
import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    public final DisconnectDialog owner;

    public DismissClickListener(ConnectDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        Dialog dialog = owner.dialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
