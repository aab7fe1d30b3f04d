/*
 * Keeps the search screen's list of receivers in step with LAN discovery and with the connection
 * and share events of the EvleMexManager singleton, and shows or hides the bottom share menu to
 * match. The constructor registers the view model as device and connection listener, wraps
 * deviceList in a DevicesAdapter, and then either starts discovery or shows the menu, depending on
 * the service's share mode. Discovery results and status callbacks find entries by ipAddress under
 * the deviceList lock and update them. They then call refreshDeviceList, which re-sorts and
 * redraws on the main looper. connectDevice gates a connection on screen capture and audio
 * permission, saving its arguments so retryConnect can repeat it, while stopSearch tears
 * everything down and finishes the activity.
 */
package app.share;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ShareLog;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingUtil;

import app.dialog.PasswordCancelForwarder;
import app.dialog.PasswordConfirmListener;
import app.dialog.PasswordDialog;
import app.dialog.PasswordDismissListener;
import app.dialog.PasswordSubmitForwarder;
import app.discovery.DiscoveryHandler;
import app.discovery.DiscoveryListener;
import handler.MessageHandler;
import protocol.DeviceInfo;
import app.share.ui.DrawerBindingBase;
import app.sort.AlphanumericComparator;
import app.evlemex.ConnectCallback;
import app.evlemex.ConnectionListener;
import app.evlemex.DeviceListener;
import app.evlemex.EventDispatcher;
import app.evlemex.MediaDevice;
import app.evlemex.ServerInfo;
import app.evlemex.ShareCallback;
import app.evlemex.EvleMexManager;

import com.core.appliction.MyApplication;
import com.core.framework.remote.MediaService;
import com.ctm.share.R;
import com.ui.BottomRadioGroup;
import com.zalmetia.evlemex2.DetailActivity;
import com.zalmetia.evlemex2.SearchActivity;

import permission.PermissionRequester;
import compat.context.ContextPermissions;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import ui.devices.DevicesAdapter;
import ui.devices.LocalDeviceItem;

/**
 * View model for the device search screen. It registers itself with the shared EvleMexManager for
 * device, connection and share events and keeps deviceList in step with what discovery reports.
 */
public final class SearchViewModel extends androidx.databinding.BaseObservable
		implements DiscoveryListener, DeviceListener, ConnectionListener, ShareCallback {

	/**
	 * Shared discovery engine from the manager; startSearch and stopSearch drive it only by
	 * queuing and removing messages on its handler.
	 */
	public DiscoveryHandler searcher = null;
	public EvleMexManager shareManager = null;
	/**
	 * Entries are matched by ipAddress, and changes are made while holding the list's own monitor
	 * because discovery and connection callbacks both update it; the adapter is built over this
	 * same list.
	 */
	public ArrayList<ServerInfo> deviceList = new ArrayList<>();
	public Handler mainHandler;
	public Activity activity;
	public ShareActivityHandle host = null;
	/**
	 * Set just before startShare in onMediaStateChanged. While it is true, a sharing report in
	 * onDeviceStatus sends the user to the home screen; share start, share stop or that jump clear
	 * it.
	 */
	public boolean returnHomePending = false;
	/**
	 * True until a menu show or hide slide ends; it picks the 300 ms show duration and decides
	 * whether the menu becomes visible at the start or the end of the slide.
	 */
	public boolean firstMenuShow = true;
	public DevicesAdapter adapter;
	/**
	 * Item whose connection waits for the screen capture grant, or -1 when none waits;
	 * retryConnect passes it back to connectDevice.
	 */
	public int pendingItemPosition = -1;
	/**
	 * Makes the RECORD_AUDIO request happen at most once; after it, connectDevice goes on whether
	 * or not the permission was granted.
	 */
	public boolean recordAudioRequested = false;
	public ShareActivityHandle pendingTarget = null;

	public SearchViewModel(Activity activity, MessageHandler messageHandler) {
		this.mainHandler = messageHandler;
		this.activity = activity;

		this.searcher = EvleMexManager.getInstance().discovery;

		EvleMexManager manager = EvleMexManager.getInstance();
		this.shareManager = manager;

		EvleMexManager.getInstance().dispatcher.addDeviceListener(this);
		EventDispatcher dispatcher = EvleMexManager.getInstance().dispatcher;
		// Removing before adding, under the list's lock, means registering again does not add this
		// view model a second time.
		synchronized (dispatcher.connectionListeners) {
			dispatcher.connectionListeners.remove(this);
			dispatcher.connectionListeners.add(this);
		}

		if (this.adapter == null) {
			this.adapter = new DevicesAdapter(activity, this.deviceList);
		}

		// inflate the layout and bind it to the views added to the content frame
		activity.setContentView(R.layout.main_layout);
		ViewGroup content = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
		// With a single child the binding is made from that view alone; with several, all children
		// are collected and handed to the binding mapper together.
		int childCount = content.getChildCount();
		ViewDataBinding binding;
		if (childCount == 1) {
			binding = DataBindingUtil.bind(content.getChildAt(childCount - 1), R.layout.main_layout);
		} else {
			View[] views = new View[childCount];
			for (int index = 0; index < childCount; index++) {
				views[index] = content.getChildAt(index);
			}
			binding = DataBindingUtil.sMapper.getDataBinder(views, R.layout.main_layout);
		}
		// The cast requires the layout's generated binding to extend DrawerBindingBase; the drawer
		// reads settings from the current share device and everything else from this view model.
		DrawerBindingBase drawerBinding = (DrawerBindingBase) binding;
		drawerBinding.setSettingsModel(EvleMexManager.getInstance().getShareDevice());
		drawerBinding.setDrawerModel(this);

		BottomRadioGroup radioMenu = (BottomRadioGroup) this.activity.findViewById(R.id.radioMenu);
		MediaService service = EvleMexManager.getInstance().service;
		// Anything other than share mode 1, or having no service, counts as not yet connected:
		// discovery starts and the share menu stays hidden. In mode 1 the menu is shown at once.
		if (service == null || service.shareMode != 1) {
			this.startSearch();
			MyApplication.appContext.getString(R.string.device_status_disconnected);
			radioMenu.setShowMenu(false);
			radioMenu.setVisibility(View.GONE);
		} else {
			service = EvleMexManager.getInstance().service;
			boolean sharing = false;
			if (service != null) {
				sharing = service.sharing;
			}

			if (sharing) {
				MyApplication.appContext.getString(R.string.device_status_sharescreen);
			} else {
				MyApplication.appContext.getString(R.string.device_status_connected);
			}

			radioMenu.setShowMenu(true);
			radioMenu.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public final void onDeviceAdded(ServerInfo serverInfo) {
		// Only while a host screen is attached is the connect_failed message posted, with what
		// code 4, to that screen's handler.
		if (this.host != null) {
			SearchActivity callback = (SearchActivity) this.host;
			ShareLog.postMessage(MyApplication.appContext.getString(R.string.connect_failed), callback.messageHandler, 4);
		}

	}

	@Override
	public final void onShareStarted(MediaDevice device) {
		// Clearing the flag here means later sharing reports in onDeviceStatus no longer send the
		// user home for this share.
		this.returnHomePending = false;
		Log.d("EvleMex2", "onShareSuccess  " + device.shareStatus);
		// The share event's ipAddress selects the list entry; with no match only the adapter is
		// told.
		ServerInfo targetDevice = this.findDeviceById(device.ipAddress);
		if (targetDevice != null) {
			targetDevice.setShareStatus(device.shareStatus);
		}

		this.adapter.updateDevice(device);
		if (device.isSharing()) {
			MyApplication.appContext.getString(R.string.device_status_sharescreen);
		}

		this.refreshDeviceList();
	}

	@Override
	public final void onMediaStateChanged(MediaDevice mediaDevice) {
		EvleMexManager.getInstance().isFullShare();

		// Set before startShare so that, once the device reports sharing, onDeviceStatus
		// sends the user to the home screen.
		this.returnHomePending = true;
		EvleMexManager.getInstance().startShare(this.activity, EvleMexManager.getInstance().isFullShare(), this);
	}

	@Override
	public final void onStateReset() {
	}

	/**
	 * Linear search that returns the first entry with this address, or null. The lock is
	 * re-entrant, so onDeviceConnected and onDeviceFound can call this while already holding it.
	 */
	public final ServerInfo findDeviceById(int ipAddress) {
		synchronized (this.deviceList) {

			for (ServerInfo target : this.deviceList) {
				if (target.ipAddress == ipAddress) {
					return target;
				}
			}

			return null;
		}
	}

	@Override
	public final void onDeviceConnected(ServerInfo targetDevice) {
		Log.d("SearchViewModel", " onConnectSuccess " + targetDevice.toString());
		ServerInfo existingDevice = this.findDeviceById(targetDevice.ipAddress);
		// A known device keeps its own entry, takes the new connect status and is moved to the
		// front.
		if (existingDevice != null) {
			existingDevice.setConnectStatus(targetDevice.connectStatus);
			this.adapter.moveToFront(existingDevice);
		} else {
			// The second lookup covers an entry added between the first lookup and here; it and
			// the add hold the list lock together, so the same address is never added twice.
			synchronized (this.deviceList) {
				ServerInfo knownDevice = this.findDeviceById(targetDevice.ipAddress);
				if (knownDevice == null) {
					this.deviceList.add(targetDevice);
				} else {
					knownDevice.copyFrom(targetDevice);
				}
			}

			this.adapter.moveToFront(targetDevice);
		}

		this.refreshDeviceList();
	}

	@Override
	public final void onShareStopped(MediaDevice targetDevice) {
		// Unlike the other share callbacks, this one always ends by posting share_screeen_failed
		// with what code 4 to the main handler.
		Log.d("devuser", "onShareFailed" + targetDevice);
		this.returnHomePending = false;
		ServerInfo device = this.findDeviceById(targetDevice.ipAddress);
		if (device != null) {
			device.setShareStatus(targetDevice.shareStatus);
		}

		this.adapter.updateDevice(targetDevice);
		if (targetDevice.isConnected()) {
			MyApplication.appContext.getString(R.string.device_status_connected);
		} else {
			MyApplication.appContext.getString(R.string.device_status_disconnected);
		}

		this.refreshDeviceList();
		ShareLog.postMessage(MyApplication.appContext.getString(R.string.share_screeen_failed), this.mainHandler, 4);
	}

	@Override
	public final void onShareGranted() {
		// Sends the resolution over the service session only while a host screen is attached and
		// the service exists; otherwise the grant has no effect here.
		ShareActivityHandle handle = this.host;
		if (handle != null) {
			MediaService service = EvleMexManager.getInstance().service;
			if (service != null) {
				service.session.sendResolution();
			}
		}

	}

	@Override
	public final void onShareDenied() {
		// Posts the device_connect_hint message with what code 7.
		ShareLog.postMessage(MyApplication.appContext.getString(R.string.device_connect_hint), this.mainHandler, 7);
	}

	@Override
	public final void onDeviceStatus(ServerInfo targetDevice, int shareStatus) {
		Log.d("EvleMex2", "onShareStatusChangle  " + shareStatus);
		// The status is stored on the list entry with the same address; the adapter gets the
		// reported device either way.
		ServerInfo device = this.findDeviceById(targetDevice.ipAddress);
		if (device != null) {
			device.setShareStatus(shareStatus);
		}

		this.adapter.updateDevice(targetDevice);
		if (targetDevice.isSharing()) {
			MyApplication.appContext.getString(R.string.device_status_sharescreen);
		} else if (targetDevice.isConnected()) {
			MyApplication.appContext.getString(R.string.device_status_connected);
		} else {
			MyApplication.appContext.getString(R.string.device_status_disconnected);
		}

		this.refreshDeviceList();
		// Going home needs a pending share request, an activity not yet cleared by stopSearch, and
		// a device that reports sharing.
		if (this.returnHomePending && this.activity != null && targetDevice.isSharing()) {
			MediaDevice service = EvleMexManager.getInstance().getShareDevice();
			// In full-share mode the method returns with returnHomePending still set, so the
			// screen stays.
			if (service != null && service.fullShare) {
				return;
			}

			this.returnHomePending = false;
			Intent homeIntent = new Intent("android.intent.action.MAIN");
			homeIntent.addCategory("android.intent.category.HOME");
			this.activity.startActivity(homeIntent);
		}

	}

	@Override
	public final void onConnectStatus(ServerInfo targetDevice, int status) {
		Log.d("EvleMex2", " onConnectStatus ");
		ServerInfo device = this.findDeviceById(targetDevice.ipAddress);
		if (device != null) {
			device.setConnectStatus(status);
		}

		this.adapter.updateDevice(targetDevice);
		// Show slides last 500 ms, or 300 ms while firstMenuShow is set; hide slides always last
		// 500 ms.
		long duration = 500L;
		if (targetDevice.isConnected()) {
			MyApplication.appContext.getString(R.string.device_status_connected);
			BottomRadioGroup radioMenu = (BottomRadioGroup) this.activity.findViewById(R.id.radioMenu);
			ShareLog.log("showShareMenu " + radioMenu.menuVisible);
			if (!radioMenu.menuVisible) {
				// Sliding translationY back to 0 brings the menu up from below;
				// ShareMenuShowListener then sets its visibility and menu state.
				ObjectAnimator animator = ObjectAnimator.ofFloat(radioMenu, "translationY", 0.0F);
				if (this.firstMenuShow) {
					duration = 300L;
				}

				animator.setDuration(duration);
				animator.addListener(new ShareMenuShowListener(this, radioMenu));
				animator.start();
			} else {
				// Already shown, so it is only made visible and redrawn, without animating.
				radioMenu.setVisibility(View.VISIBLE);
				radioMenu.postInvalidate();
			}
		} else {
			MyApplication.appContext.getString(R.string.device_status_disconnected);
			BottomRadioGroup radioMenu = (BottomRadioGroup) this.activity.findViewById(R.id.radioMenu);
			ShareLog.log("hideShareMenu " + radioMenu.menuVisible);
			if (radioMenu.menuVisible) {
				// Slides the menu down by its own measured height, out of view, before
				// ShareMenuHideListener hides it.
				ObjectAnimator animator = ObjectAnimator.ofFloat(radioMenu, "translationY",
						(float) radioMenu.getMeasuredHeight());
				animator.setDuration(500L);
				animator.start();
				animator.addListener(new ShareMenuHideListener(this, radioMenu));
			} else {
				radioMenu.setVisibility(View.GONE);
				radioMenu.postInvalidate();
			}
		}

		this.refreshDeviceList();
	}

	/**
	 * Posting to the main looper lets any callback thread call this; the sort and
	 * notifyDataSetChanged then run on the UI thread.
	 */
	public final void refreshDeviceList() {
		(new Handler(Looper.getMainLooper()))
				.post(new Runnable() {
					      @Override
					      public final void run() {
						      DevicesAdapter deviceAdapter = SearchViewModel.this.adapter;
						      Log.i("DevicesAdapter", "sortEvleMexDeviceList");
						      synchronized (deviceAdapter.devices) {
							      // the local device entry is taken off, the rest sorted, and the entry put back last
							      ArrayList<ServerInfo> devices = deviceAdapter.devices;
							      // Removes the last element, which the list keeps as the local
							      // device entry, so the list must hold at least that entry when
							      // this runs.
							      devices.remove(devices.size() - 1);
							      ArrayList sortList = deviceAdapter.devices;
							      // Names are compared with a Chinese-locale collator inside
							      // AlphanumericComparator.
							      Collator collator = Collator.getInstance(Locale.CHINA);
							      Collections.sort(sortList, new AlphanumericComparator(collator));
							      // the connected device stays first, where moveToFront put it
							      for (int index = 1; index < devices.size(); index++) {
								      if (devices.get(index).connectStatus == 1) {
									      devices.add(0, devices.remove(index));
								      }
							      }
							      // The local device entry goes back at the end, restoring the
							      // layout that the removal above relies on.
							      deviceAdapter.devices.add(deviceAdapter.selfDevice);
						      }
						      SearchViewModel.this.adapter.notifyDataSetChanged();
					      }
				      }
				);
	}

	@Override
	public final void onDeviceDisconnected(ServerInfo serverInfo) {
		// While a host screen is attached, the password_nomatch message is posted to it with what
		// code 4.
		if (this.host != null) {
			SearchActivity callback = (SearchActivity) this.host;
			ShareLog.postMessage(MyApplication.appContext.getString(R.string.password_nomatch), callback.messageHandler, 4);
		}

	}

	/**
	 * Synchronized so two taps cannot run the permission checks and the connect at once. The steps
	 * are: hand an existing MediaProjection to the service, request screen capture if none exists,
	 * request RECORD_AUDIO once, then act on the tapped row.
	 */
	public final synchronized void connectDevice(int itemPosition, ShareActivityHandle target) {
		Log.d("EvleMex2", "onItemClick connect");
		this.pendingTarget = target;
		EvleMexManager manager = EvleMexManager.getInstance();
		Activity activity = this.activity;
		MediaProjection mediaProjection = manager.mediaProjection;
		if (mediaProjection != null) {
			MediaService service = manager.service;
			if (service != null) {
				Log.d("EvleMex2", "setMediaProjection");
				synchronized (service.switchReceiver) {
					service.mediaProjection = mediaProjection;
				}
			}
		}

		// screen capture has to be granted before a device can be connected
		mediaProjection = manager.mediaProjection;
		boolean needPermission = false;
		if (mediaProjection == null) {
			// With no projection, pendingShare is cleared and the system capture dialog is started
			// with request code 1000; the tapped position is saved so retryConnect can try again.
			manager.pendingShare = false;
			MediaProjectionManager mpm = (MediaProjectionManager) activity
					.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			activity.startActivityForResult(mpm.createScreenCaptureIntent(), 1000);
			needPermission = true;
		}

		if (needPermission) {
			this.pendingItemPosition = itemPosition;
		} else {
			// Any result other than 0 is treated as a missing permission; the request uses code
			// 1001 and is made only once.
			if (ContextPermissions.checkPermission(this.activity, "android.permission.RECORD_AUDIO") != 0 && !this.recordAudioRequested) {
				this.recordAudioRequested = true;
				PermissionRequester.requestPermissions(this.activity, new String[]{"android.permission.RECORD_AUDIO"}, 1001);
			} else {
				// Both permission steps have passed, so nothing waits any more.
				this.pendingItemPosition = -1;
				ServerInfo clickedDevice = null;
				if (this.adapter != null) {
					clickedDevice = (ServerInfo) this.adapter.getItem(itemPosition);
				}

				// The local device row opens the confirm dialog when no share device is connected,
				// and otherwise the host's disconnect dialog for the current share device.
				if (clickedDevice instanceof LocalDeviceItem) {
					MediaDevice shareDevice = EvleMexManager.getInstance().getShareDevice();
					if (shareDevice == null || !shareDevice.isConnected()) {
						((SearchActivity) target).showConfirmDialog();
					} else if (this.host != null) {
						((SearchActivity) this.host).showDisconnectDialog(shareDevice, clickedDevice);
					}

				} else {
					ShareLog.log(" " + clickedDevice.needPassword);
					// Connecting goes through the manager with a DeviceFoundHandler for this row;
					// when the manager returns true and the row is already connected, the details
					// screen opens with request code 100.
					if (this.shareManager.connectDevice(clickedDevice, new DeviceFoundHandler(this, target, clickedDevice)) && clickedDevice.connectStatus == 1) {
						// The row of the device that is already connected opens its details.
						activity.startActivityForResult(new Intent(activity, DetailActivity.class), 100);
					}
				}
			}
		}
	}

	/**
	 * Cancels discovery, detaches from the dispatcher and manager, stops the media service and
	 * finishes the task. Afterwards activity, mainHandler and pendingTarget are null, and
	 * onDeviceStatus checks activity before going home.
	 */
	public final void stopSearch() {
		if (this.searcher != null) {
			DiscoveryHandler.log("stopSearch mSearching=" + this.searcher.searching);
			if (this.searcher.searching) {
				// Detaching the listener first stops late discovery results from reaching this
				// view model.
				this.searcher.listener = null;
				// Clearing the scheduled probes before CMD_CANCEL is queued keeps them from
				// restarting discovery.
				this.searcher.handler.removeMessages(DiscoveryHandler.CMD_MULTICAST);
				this.searcher.handler.removeMessages(DiscoveryHandler.CMD_BROADCAST);
				this.searcher.handler.removeMessages(DiscoveryHandler.CMD_INIT);
				this.searcher.handler.removeMessages(DiscoveryHandler.CMD_STOP);
				this.searcher.handler.sendEmptyMessage(DiscoveryHandler.CMD_CANCEL);
				this.searcher.devices.clear();
			}
		}

		// Unregistering from both listener lists, each under its own lock, ends the dispatcher's
		// callbacks to this view model.
		EventDispatcher connectionDispatcher = EvleMexManager.getInstance().dispatcher;
		synchronized (connectionDispatcher.connectionListeners) {
			connectionDispatcher.connectionListeners.remove(this);
		}
		EventDispatcher deviceDispatcher = EvleMexManager.getInstance().dispatcher;
		synchronized (deviceDispatcher.deviceListeners) {
			deviceDispatcher.deviceListeners.remove(this);
		}
		EvleMexManager manager = EvleMexManager.getInstance();
		synchronized (manager) {
			manager.registered = false;
		}
		MediaService service = manager.service;
		if (service != null) {
			// onDestroy is run on the service before stopSelf.
			service.onDestroy();
			manager.service.stopSelf();
		}
		EvleMexManager.getInstance().unregister(this.activity);

		this.mainHandler = null;
		// The task is finished before the activity reference is dropped.
		this.activity.finishAndRemoveTask();
		this.activity = null;
		this.pendingTarget = null;
	}

	/**
	 * Merges one discovery result into deviceList by address, creating an entry for a new address.
	 * All of this runs under the list lock, so a concurrent connect cannot add the same address
	 * twice.
	 */
	public final void onDeviceFound(DeviceInfo deviceInfo) {
		Log.d("EvleMex2", "ip:" + deviceInfo.ip + " " + deviceInfo.name);
		ServerInfo foundDevice;
		synchronized (this.deviceList) {
			foundDevice = this.findDeviceById(deviceInfo.ip);
			if (foundDevice == null) {
				foundDevice = new ServerInfo();
				foundDevice.applyInfo(deviceInfo);
				this.deviceList.add(foundDevice);
			} else {
				foundDevice.applyInfo(deviceInfo);
			}
		}

		MediaService service = this.shareManager.service;
		// The device the service already shares to in mode 1 is marked connected, takes the remote
		// password and wmbType, and gets share status 3 while sharing or 2 otherwise.
		if (service != null && service.shareMode == 1
				&& foundDevice.ipAddress == service.remoteIp) {
			ServerInfo remoteInfo = service != null ? service.serverInfo : null;
			if (remoteInfo != null) {
				foundDevice.setPassword(remoteInfo.password);
				foundDevice.setWmbType(remoteInfo.wmbType);
			}

			foundDevice.setConnectStatus(1);
			service = this.shareManager.service;
			foundDevice.setShareStatus(service != null && service.sharing ? 3 : 2);
		}

		// Listeners are notified through the main handler, and then the list is re-sorted.
		this.mainHandler.post(new ListenerNotifier(this));
		this.refreshDeviceList();
	}

	/**
	 * Applies a full discovery result to deviceList: entries still reported are refreshed, and
	 * entries missing from the result are dropped unless connected.
	 */
	public final void onDeviceListUpdated(ArrayList<DeviceInfo> deviceInfoList) {

		ArrayList needRemove = new ArrayList();
		synchronized (this.deviceList) {

			for (ServerInfo foundDevice : this.deviceList) {

				// Despite its name, found stays true only when no reported device has this
				// address, which marks the entry for removal.
				boolean found = true;

				for (DeviceInfo deviceInfo : deviceInfoList) {
					if (foundDevice.ipAddress == deviceInfo.ip) {
						foundDevice.applyInfo(deviceInfo);
						found = false;
					}
				}

				if (found) {
					needRemove.add(foundDevice);
				}
			}

			// Removal runs in a second pass so the list is not changed while the first loop
			// iterates it. Example: a list holding 10 and 20 with a result of 20 drops 10, unless
			// 10 has connectStatus 1.
			for (ServerInfo serverInfo : (ArrayList<ServerInfo>) needRemove) {
				if (serverInfo.connectStatus != 1) {
					this.deviceList.remove(serverInfo);
				}
			}

		}

		this.mainHandler.post(
				new Runnable() {
					@Override
					public final void run() {
						DevicesAdapter deviceAdapter = SearchViewModel.this.adapter;
						if (deviceAdapter != null) {
							// The adapter is handed the updated list on the main handler's thread.
							deviceAdapter.updateDeviceList(SearchViewModel.this.deviceList);
						}

					}
				}
		);
		this.refreshDeviceList();
		if (this.host != null) {
			SearchActivity callback = (SearchActivity) this.host;
			// Removing before sending keeps at most one message 5 queued on the host's handler.
			callback.messageHandler.removeMessages(5);
			callback.messageHandler.sendEmptyMessage(5);
		}
	}

	/**
	 * Starts discovery only if it is not running and the handler exists; searching is set before
	 * anything is queued, so a second call does nothing.
	 */
	public final void startSearch() {
		if (this.searcher != null) {
			DiscoveryHandler.log("start search =mtc4000,mSearching=" + this.searcher.searching);
			if (!this.searcher.searching && this.searcher.handler != null) {
				this.searcher.searching = true;
				this.searcher.devices.clear();
				// The customer tag is set before CMD_INIT is queued.
				this.searcher.customer = "mtc4000";
				this.searcher.handler.sendEmptyMessage(DiscoveryHandler.CMD_INIT);
				// Probes are sent in multicast and broadcast pairs at 100 ms, about 1 s and about 2 s,
				// then CMD_STOP at 4 s. stopSearch cancels these same codes.
				this.searcher.handler.sendEmptyMessageDelayed(DiscoveryHandler.CMD_MULTICAST, 100L);
				this.searcher.handler.sendEmptyMessageDelayed(DiscoveryHandler.CMD_BROADCAST, 100L);
				this.searcher.handler.sendEmptyMessageDelayed(DiscoveryHandler.CMD_MULTICAST, 1000L);
				this.searcher.handler.sendEmptyMessageDelayed(DiscoveryHandler.CMD_BROADCAST, 1200L);
				this.searcher.handler.sendEmptyMessageDelayed(DiscoveryHandler.CMD_MULTICAST, 2000L);
				this.searcher.handler.sendEmptyMessageDelayed(DiscoveryHandler.CMD_BROADCAST, 2200L);
				this.searcher.handler.sendEmptyMessageDelayed(DiscoveryHandler.CMD_STOP, 4000L);
				// The view model becomes the listener last, after the whole schedule is queued.
				this.searcher.listener = this;
			}
		}

	}

	/**
	 * Repeats the last connect attempt with the saved position and target.
	 */
	public final void retryConnect() {
		this.connectDevice(this.pendingItemPosition, this.pendingTarget);
	}

	/**
	 * Connect callback that asks for a password when the device needs one. confirmConnect
	 * returning true lets the connect go on at once, while false leaves it to the dialog.
	 */
	public static class PasswordRequestHandler implements ConnectCallback {
		public ShareActivityHandle host;

		public PasswordRequestHandler(ShareActivityHandle host) {
			this.host = host;
		}

		@Override
		public boolean confirmConnect(final ServerInfo targetDevice) {
			ShareLog.log("onRequestInputPassword " + targetDevice.needPassword);
			// A device needing a password gets a dialog only if a host is attached, but false is
			// returned either way.
			if (targetDevice.needPassword) {
				if (this.host != null) {
					final ShareActivityHandle handler = this.host;
					final SearchActivity targetHost = (SearchActivity) handler;
					final PasswordDialog dialog = new PasswordDialog(targetHost.listPresenter,
							targetHost);
					// The dialog views are built against the host activity, and their buttons get
					// texts and click forwarders before the dialog is shown.
					PasswordDialog.PasswordViews views = new PasswordDialog.PasswordViews(targetHost);
					String cancelText = MyApplication.appContext.getString(R.string.cancel);
					views.cancelButton.setText(cancelText);
					String sureText = MyApplication.appContext.getString(R.string.ok);
					views.sureButton.setText(sureText);
					String titleText = targetHost.getString(R.string.input_wmb_password);
					views.title.setText(titleText);
					views.title.setVisibility(View.VISIBLE);
					views.sureListener = new PasswordDismissListener(dialog);
					views.cancelListener = new PasswordConfirmListener(dialog, views, targetDevice);
					views.cancelButton.setOnClickListener(new PasswordSubmitForwarder(views));
					if (views.cancelListener != null) {
						views.sureButton.setOnClickListener(new PasswordCancelForwarder(views));
					}

					views.dialog.requestWindowFeature(1);
					// -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the content fills the dialog
					// window in both directions.
					views.dialog.setContentView(views.root,
							new ViewGroup.LayoutParams(-1, -1));
					views.dialog.setCancelable(true);
					// Back cancels the dialog, but a touch outside does not.
					views.dialog.setCanceledOnTouchOutside(false);
					dialog.dialog = views.dialog;
					dialog.dialog.show();
				}

				return false;
			} else {
				Log.d("EvleMex2", "no password");
				// With no password required, an empty one is stored and true lets the connect
				// continue.
				targetDevice.setPassword("");
				return true;
			}
		}

		@Override
		public boolean confirmShare(MediaDevice deviceId) {
			ShareLog.log("onRequestDisconnect");
			if (deviceId != null && this.host != null) {
				ShareActivityHandle target = this.host;
				((SearchActivity) target).showDisconnectDialog(deviceId, null);
			}

			return false;
		}
	}
}
