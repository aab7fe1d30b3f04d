/*
 * Placeholder device for the end of DevicesAdapter's list, named from a string resource; its
 * address 0 makes its row show a blank IP.
 */
package ui.devices;

import androidx.activity.ShareLog;
import com.core.appliction.MyApplication;
import com.ctm.share.R;

import app.evlemex.ServerInfo;

public final class LocalDeviceItem extends ServerInfo {
	public boolean isPlaceholder;

	public LocalDeviceItem() {
		isPlaceholder = true;
		setName(MyApplication.appContext.getString(R.string.other_device_name));
		ipText = "";
		notifyPropertyChanged(11);
		ipText = ShareLog.intToIp(0);
		notifyPropertyChanged(11);
		ipAddress = 0;
	}
}
