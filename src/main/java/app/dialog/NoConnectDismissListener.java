/*
 * Closes the no-connect dialog on click when one has been stored; otherwise the click does
 * nothing.
 */
package app.dialog;

import android.view.View;

public final class NoConnectDismissListener implements View.OnClickListener {
    public final NoConnectDialog owner;

    public NoConnectDismissListener(NoConnectDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        if (owner.dialog != null) {
            owner.dialog.dismiss();
        }
    }
}
