/*
 * Password-request handler tied to one ServerInfo. confirmShare shows the host SearchActivity's
 * disconnect dialog for the given MediaDevice and the stored device, skips the dialog when host is
 * null, and always returns false.
 */
package app.share;

import app.evlemex.MediaDevice;
import app.evlemex.ServerInfo;
import com.zalmetia.evlemex2.SearchActivity;

public final class DeviceFoundHandler extends SearchViewModel.PasswordRequestHandler {
    public final SearchViewModel owner;
    public final ServerInfo device;

    public DeviceFoundHandler(SearchViewModel owner, ShareActivityHandle prompter, ServerInfo device) {
    	super(prompter);
        this.owner = owner;
        this.device = device;
    }

    @Override
    public final boolean confirmShare(MediaDevice mediaDevice) {
        ShareActivityHandle host = this.owner.host;
        if (null != host) {
        	((SearchActivity)host).showDisconnectDialog(mediaDevice, this.device);
        }
        return false;
    }
}
