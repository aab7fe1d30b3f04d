/*
 * Seeds the rows for device name, version and IP address as text items. Their labels come from
 * string resources, and their values are the literal "null" until updated.
 * MyApplication.appContext must be set before construction.
 */
package ui.devices;

import com.core.appliction.MyApplication;
import com.ctm.share.R;

import java.util.ArrayList;

public final class InfoItemList extends ArrayList<InfoItem> {
	public InfoItemList() {
		InfoItem name = new InfoItem(InfoItem.TYPE_TEXT, MyApplication.appContext.getString(R.string.device_name), "null");
		add(name);

		InfoItem versionName = new InfoItem(InfoItem.TYPE_TEXT, MyApplication.appContext.getString(R.string.device_version), "null");
		add(versionName);

		InfoItem ip = new InfoItem(InfoItem.TYPE_TEXT, MyApplication.appContext.getString(R.string.device_ip), "null");
		add(ip);
	}
}
