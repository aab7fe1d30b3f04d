/*
 * Password-request handler tied to one ServerInfo. confirmShare always returns false, after
 * showing the host's disconnect dialog for the given MediaDevice and the stored device.
 */
package app.share;

import app.evlemex.MediaDevice;
import app.evlemex.ServerInfo;
import com.zalmetia.evlemex2.SearchActivity;

public final class DeviceMatchHandler extends SearchViewModel.PasswordRequestHandler {
    public final SearchViewModel owner;
    public final ServerInfo device;

    public DeviceMatchHandler(SearchViewModel owner, ShareActivityHandle prompter, ServerInfo device) {
    	super(prompter);
        this.owner = owner;
        this.device = device;
    }
    
    @Override
    public final boolean confirmShare(MediaDevice mediaDevice) {
        // The host is read from the owner at call time, and a non-null host must be a
        // SearchActivity or the cast throws.
        ShareActivityHandle host = this.owner.host;
        if (null != host) {
        	((SearchActivity)host).showDisconnectDialog(mediaDevice, this.device);
        }
        return false;
    }
}
