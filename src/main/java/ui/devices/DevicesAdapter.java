/*
 * Backs a device list view from the devices list, with a local placeholder appended by the
 * constructor and kept last by updateDeviceList. The update methods match entries by ipAddress
 * under a lock on that list, and copy new data into matched objects in place. getView renders each
 * row's name, address and connection state, and sizes the name column only once.
 */
package ui.devices;

import android.content.Context;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ShareLog;

import com.ctm.share.R;

import app.evlemex.ServerInfo;

import java.util.ArrayList;

public final class DevicesAdapter extends BaseAdapter {
	/**
	 * Also the lock for the update methods and getItem; reassigning it would split that locking.
	 */
	public ArrayList<ServerInfo> devices = null;

	// Refreshes known devices from the list, drops missing ones and appends new ones; the self entry stays last.
	public void updateDeviceList(ArrayList<ServerInfo> list) {
		// Removals and additions are collected first, because changing devices while iterating it
		// throws ConcurrentModificationException.
		ArrayList<ServerInfo> tmplist = new ArrayList<ServerInfo>();
		if (list != null) {
			synchronized (devices) {
				// Removed first so the placeholder is never dropped as missing, then re-added at
				// the end.
				devices.remove(selfDevice);
				for (ServerInfo d : devices) {
					boolean addToTmp = true;
					for (ServerInfo nd : list) {
						if (nd.ipAddress == d.ipAddress) {
							d.copyFrom(nd);
							addToTmp = false;
							break;
						}
					}
					if (addToTmp) {
						tmplist.add(d);
					}
				}

				for (ServerInfo d : tmplist) {
					devices.remove(d);
				}
				tmplist.clear();

				// E.g. devices [A, B, self] and list [B, C] leave [B]; 1 < 2, so C is appended,
				// giving [B, C, self].
				if (devices.size() < list.size()) {
					for (ServerInfo d : list) {
						boolean addTotmp = true;
						for (ServerInfo od : devices) {
							if (d.ipAddress == od.ipAddress) {
								addTotmp = false;
								break;
							}
						}
						if (addTotmp) {
							tmplist.add(d);
						}
					}
					for (ServerInfo d : tmplist) {
						devices.add(d);
					}
				}

				devices.add(selfDevice);
			}
		}
		Log.i("DevicesAdapter", "refreshEvleMexDeviceList:" + devices.size());
	}

	public void moveToFront(ServerInfo movedTo) {
		synchronized (devices) {
			@SuppressWarnings("unchecked")
			ArrayList<ServerInfo> tmplist = (ArrayList<ServerInfo>) devices.clone();
			devices.clear();
			devices.add(movedTo);
			Log.d("DevicesAdapter", "sortEvleMexDeviceList tmplist size:" + tmplist.size() + " " + movedTo);
			for (ServerInfo d : tmplist) {
				// Skipping matching addresses keeps movedTo only once; the placeholder's address
				// is 0, so it is dropped too when movedTo's address is 0.
				if (movedTo.ipAddress != d.ipAddress) {
					devices.add(d);
				}
			}
		}
	}

	public void updateDevice(ServerInfo dev) {
		synchronized (devices) {
			for (ServerInfo d : devices) {
				if (d.ipAddress == dev.ipAddress) {
					d.copyFrom(dev);
					return;
				}
			}
		}
		Log.i("DevicesAdapter", "updateEvleMexDevice");
	}

	public LayoutInflater inflater = null;
	public int screenWidth = 0;
	public float nameWidth = 0f;
	public Context context;
	/**
	 * Field initializers run before the constructor body, so this entry already exists when the
	 * constructor appends it.
	 */
	public LocalDeviceItem selfDevice = new LocalDeviceItem();

	public DevicesAdapter(Context cxt, ArrayList<ServerInfo> deviceList) {
		// Cloning leaves the caller's list unchanged by the placeholder and by later updates.
		devices = (ArrayList<ServerInfo>) deviceList.clone();
		devices.add(selfDevice);
		Log.i("DevicesAdapter", "" + devices.size());
		inflater = LayoutInflater.from(cxt);
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE);

		wm.getDefaultDisplay().getMetrics(dm);

		screenWidth = dm.widthPixels;
		this.context = cxt;
	}

	public static final class DeviceViewHolder {
		public TextView nameView;
		public TextView ipView;
		public ImageView statusView;
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int pos) {
		synchronized (devices) {
			return devices.size() > pos && pos >= 0 ? devices.get(pos) : null;
		}
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		DeviceViewHolder holder = null;
		if (v != null) {
			holder = (DeviceViewHolder) v.getTag();
		} else {
			holder = new DeviceViewHolder();
			v = inflater.inflate(R.layout.device_item, null);
			holder.nameView = (TextView) v.findViewById(R.id.name);
			holder.ipView = (TextView) v.findViewById(R.id.ip);
			holder.statusView = (ImageView) v.findViewById(R.id.status);
			v.setTag(holder);
		}

		// Computed only once, from the status icon's width in the row layout, since the icon may
		// not be laid out yet.
		if (nameWidth == 0f) {
			// The name gets the screen width minus the status icon and room for an IP address.
			Paint p = holder.nameView.getPaint();
			nameWidth = p.measureText("255.255.255.255.255");
			// E.g. a 1080 px screen, a 96 px icon and a 300 px sample leave 684 px for the name.
			nameWidth = screenWidth - holder.statusView.getLayoutParams().width - nameWidth;
		}

		ServerInfo info = devices.get(position);
		holder.nameView.setWidth((int) nameWidth);
		holder.nameView.setText(info.name);
		holder.nameView.setSelected(true);

		// Address 0, as on the placeholder, shows a blank space.
		if (info.ipAddress != 0) {
			holder.ipView.setText(ShareLog.intToIp(info.ipAddress));
		} else {
			holder.ipView.setText(" ");
		}
		// Both branches set the icon, the background and the text colors, because a recycled row
		// may still carry the other state.
		if (info.isConnected()) {
			holder.statusView.setImageDrawable(context.getDrawable(R.drawable.icon_list_item_device_connected));
			v.setBackgroundColor(context.getResources().getColor(R.color.list_select_hightlight));
			holder.nameView.setTextColor(context.getResources().getColor(android.R.color.white));

			holder.ipView.setTextColor(context.getResources().getColor(android.R.color.white));
		} else {
			holder.statusView.setImageDrawable(context.getDrawable(R.drawable.icon_list_item_device_no_connected));
			v.setBackgroundColor(context.getResources().getColor(R.color.transparent));
			holder.nameView.setTextColor(context.getResources().getColor(android.R.color.black));
			holder.ipView.setTextColor(context.getResources().getColor(android.R.color.black));
		}

		// Keeps the icon from taking taps, so they reach the row.
		holder.statusView.setClickable(false);
		return v;
	}
}
