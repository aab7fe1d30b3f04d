package app.discovery;

import java.util.ArrayList;

import protocol.DeviceInfo;

/**
 * Search results: each receiver as it answers, and the whole list when the search ends.
 */
public interface DiscoveryListener {
    /**
     * Called for each answer as it arrives during the search.
     */
    void onDeviceFound(DeviceInfo deviceInfo);

    void onDeviceListUpdated(ArrayList<DeviceInfo> deviceInfoList);
}
