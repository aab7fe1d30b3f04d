/*
 * Runnable that pushes the owner's current deviceList into its DevicesAdapter; while the adapter
 * is null, a run does nothing.
 */
package app.share;

import ui.devices.DevicesAdapter;

public final class ListenerNotifier implements Runnable {
    public final SearchViewModel owner;

    public ListenerNotifier(SearchViewModel owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
    	DevicesAdapter adapter = this.owner.adapter;
        if (null != adapter) {
            adapter.updateDeviceList(this.owner.deviceList);
        }
    }
}
