/*
 * Password-request handler tied to one ServerInfo. confirmShare asks the host SearchActivity, when
 * it is set, to show a disconnect dialog for the given MediaDevice and the stored device, and
 * always returns false; confirmConnect always returns true.
 */
package app.share;

import app.evlemex.MediaDevice;
import app.evlemex.ServerInfo;
import com.zalmetia.evlemex2.SearchActivity;

public final class DeviceFilterHandler extends SearchViewModel.PasswordRequestHandler {
    public final SearchViewModel owner;
    public final ServerInfo device;

    public DeviceFilterHandler(SearchViewModel owner, ShareActivityHandle prompter, ServerInfo device) {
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

    @Override
    public final boolean confirmConnect(ServerInfo device) {
        return true;
    }
}
