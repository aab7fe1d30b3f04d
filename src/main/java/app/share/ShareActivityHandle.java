package app.share;

import app.evlemex.MediaDevice;
import app.evlemex.ServerInfo;

/**
 * The search screen as seen by the view model, the dialogs and the password handlers: it opens
 * the manual-IP dialog and the disconnect dialog.
 */
public interface ShareActivityHandle {
    /**
     * Opens the dialog for entering a receiver's IP by hand.
     */
    void showConfirmDialog();

    void showDisconnectDialog(MediaDevice device, ServerInfo info);
}
