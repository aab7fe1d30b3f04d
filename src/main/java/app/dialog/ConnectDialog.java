/*
 * Adds to the inherited dialog reference the view model, the activity callback and the target
 * server that a connect confirmation needs.
 */
package app.dialog;

import app.share.ShareActivityHandle;
import app.share.SearchViewModel;
import app.evlemex.ServerInfo;

public final class ConnectDialog extends DisconnectDialog {
    public SearchViewModel manager;
    public ShareActivityHandle callback;
    public ServerInfo device;

    public ConnectDialog(SearchViewModel manager, ShareActivityHandle callback, ServerInfo device) {
        super();

        this.manager = manager;
        this.callback = callback;
        this.device = device;
    }
}
