/*
 * Drives a device detail screen. The constructor sets share_layout, binds it, fills a local
 * MediaDevice from the manager's share device, and registers with the EvleMex dispatcher as both
 * device listener and media listener. Each dispatcher callback first drops events whose ip differs
 * from the local device's ipAddress. It then updates the local copy and rewrites the
 * InfoListAdapter row found by its localized title, so row titles must equal these string
 * resources. Share success and failure messages go to the hosting DetailActivity's messageHandler
 * only while activityRef is set.
 */
package app.share;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ShareLog;
import androidx.databinding.ViewDataBinding;

import app.dialog.ShareFailedRunnable;
import app.dialog.ShareSuccessRunnable;
import app.share.ui.DeviceItemBinding;
import app.evlemex.DeviceListener;
import app.evlemex.EventDispatcher;
import app.evlemex.MediaDevice;
import app.evlemex.ServerInfo;
import app.evlemex.ShareCallback;
import app.evlemex.EvleMexManager;
import com.core.appliction.MyApplication;
import com.ctm.share.R;
import com.zalmetia.evlemex2.DetailActivity;
import ui.devices.InfoItem;
import ui.devices.InfoListAdapter;
import evlemex.session.StatusListener;
import handler.MessageHandler;
import share.DetailHost;

public final class DetailSharePresenter implements DeviceListener, StatusListener, InfoItem.InfoItemListener {
    /**
     * Local device state; every callback compares incoming ip values against its ipAddress.
     */
    public MediaDevice device = new MediaDevice();
    public InfoListAdapter adapter = null;
    /**
     * Cleared on the first share status 3 even when no host is set, so the success message can be
     * shown at most once per presenter.
     */
    public boolean firstShare = true;
    public Activity activity;
    public Handler handler;
    /**
     * Set to null by the constructor; while it stays null, no success or failure runnable is
     * posted. It is cast to DetailActivity where used.
     */
    public DetailHost activityRef;

    public DetailSharePresenter(Activity activity, MessageHandler threadHandler) {
        this.activityRef = null;
        EvleMexManager manager = EvleMexManager.getInstance();
        this.handler = threadHandler;
        this.activity = activity;
        // The field initializer leaves adapter null, so this branch always creates the adapter.
        if (null == this.adapter) {
            this.adapter = new InfoListAdapter(activity, this);
        }
        manager.dispatcher.addDeviceListener(this);
        EventDispatcher dispatcher = EvleMexManager.getInstance().dispatcher;
        // Re-register so this presenter is listed exactly once
        synchronized (dispatcher.mediaListeners) {
            dispatcher.mediaListeners.remove(this);
            dispatcher.mediaListeners.add(this);
        }
        // Must run before the content frame is read, because the child count below comes from the
        // layout just set.
        activity.setContentView(R.layout.share_layout);
        int frameId = android.R.id.content;
        View windowRoot = activity.getWindow().getDecorView().findViewById(frameId);
        var contentView = (ViewGroup)windowRoot;
        int childCount = contentView.getChildCount();
        
        // Bind the views that share_layout added to the content frame
        ViewDataBinding viewDataBinding;
        var layout = R.layout.share_layout;
        // With a single root view that view is bound directly; with, say, three children, all
        // three are passed to the mapper in order as an array.
        if(1 == childCount){
    		var indexForChild = childCount - 1;
    		var child = contentView.getChildAt(indexForChild);
    		viewDataBinding = androidx.databinding.DataBindingUtil.bind(child, layout);
    	} else {
			var views = new View[childCount];
			for(int childIndex = 0; childIndex < childCount; childIndex++) {
				views[childIndex] = contentView.getChildAt(childIndex);
			}
			viewDataBinding = androidx.databinding.DataBindingUtil.sMapper.getDataBinder(views, layout);
    	}
		
        // The cast requires share_layout's binding class to be DeviceItemBinding, or it throws
        // ClassCastException.
        var binding = (DeviceItemBinding)viewDataBinding;
        MediaDevice binderDevice = EvleMexManager.getInstance().getShareDevice();
        // After this copy the local ipAddress is the filter that every callback uses.
        this.device.copyFrom(binderDevice);
        ShareLog.log("Detail " + "EvleMexDevice " + this.device.toString());
        binding.setDevice(this.device);
    }

    @Override
    public final void onStatus(int ip, boolean isFullShare) {
        if (this.device.ipAddress != ip) {
            Log.d("EvleMex2", "device is not this ," + ip + " " + this.device.ipAddress);
            return;
        }
        this.device.setFullShare(isFullShare);
        // true gives toggle state 1 with the opened icon; false gives 0 with the closed icon.
        if (isFullShare) {
            updateToggleItem(MyApplication.appContext.getString(R.string.fullscreen), 1, R.drawable.mirror_opened);
        } else {
            updateToggleItem(MyApplication.appContext.getString(R.string.fullscreen), 0, R.drawable.mirror_closed);
        }
    }

    @Override
    public final void onVersion(String version, int ip) {
        if (this.device.ipAddress == ip) {
            this.device.setVersion(version);
            updateTextItem(MyApplication.appContext.getString(R.string.device_version), this.device.version);
        }
    }

    @Override
    public final void onHostName(String name, int ip) {
        if (this.device.ipAddress == ip) {
            this.device.setName(name);
            updateTextItem(MyApplication.appContext.getString(R.string.device_name), this.device.name);
        }
    }

    @Override
    public final void onWmbType(String wmbType, int ip) {
        if (this.device.ipAddress == ip) {
            this.device.setWmbType(wmbType);
            updateTextItem(MyApplication.appContext.getString(R.string.device_type), this.device.wmbType);
        }
    }

    @Override
    public final void onDeviceStatus(ServerInfo device, int status) {
        Log.d("EvleMex2", "DetailActivity onShareStatusChangle status:" + status + " " + device.shareStatus);
        // Events for other devices are dropped.
        if (this.device.ipAddress != device.ipAddress) {
            return;
        }
        this.device.setShareStatus(device.shareStatus);
        // Status 2 turns both toggles off and 3 turns sharing on; any other value skips the
        // toggles but still rewrites the status text below.
        switch (device.shareStatus) {
            case 2:
                updateToggleItem(MyApplication.appContext.getString(R.string.share_screen), 0, R.drawable.mirror_closed);
                updateToggleItem(MyApplication.appContext.getString(R.string.fullscreen), 0, R.drawable.mirror_closed);
                break;
            case 3:
                updateToggleItem(MyApplication.appContext.getString(R.string.share_screen), 1, R.drawable.mirror_opened);
                if (this.firstShare) {
                    this.firstShare = false;
                    DetailHost host = this.activityRef;
                    if (null != host) {
                        DetailActivity detailActivity = (DetailActivity) host;
                        detailActivity.messageHandler.post(new ShareSuccessRunnable(detailActivity));
                        break;
                    }
                }
                break;
        }
        // connectStatus 1 with shareStatus 3 shows share-screen; connectStatus 1 otherwise shows
        // connected; any other connectStatus shows disconnected, even when shareStatus is 3.
        updateTextItem(MyApplication.appContext.getString(R.string.device_status), this.device.connectStatus == 1 ? device.shareStatus != 3 ? MyApplication.appContext.getString(R.string.device_status_connected) : MyApplication.appContext.getString(R.string.device_status_sharescreen) : MyApplication.appContext.getString(R.string.device_status_disconnected));
    }

    @Override
    public final void onShareStarted(MediaDevice mediaDevice) {
        if (this.device.ipAddress != mediaDevice.ipAddress) {
            return;
        }
        updateTextItem(
            MyApplication.appContext.getString(R.string.device_status),
            MyApplication.appContext.getString(R.string.device_status_sharescreen)
        );
    }

    @Override
    public final void onShareStopped(MediaDevice mediaDevice) {
        // Mismatched devices return before the failure runnable is posted.
        if (this.device.ipAddress != mediaDevice.ipAddress) {
            return;
        }
        DetailHost host = this.activityRef;
        if (host != null) {
            DetailActivity detailActivity = (DetailActivity) host;
            detailActivity.messageHandler.post(new ShareFailedRunnable(detailActivity));
        }
        // Reapplies the stored connect status so the status text moves from share-screen back to
        // connected or disconnected.
        onConnectStatus(this.device, this.device.connectStatus);
    }

    @Override
    public final synchronized void onConnectStatus(ServerInfo device, int status) {
        // Events for other devices are dropped; statuses other than 0 or 1 leave the text unchanged.
        if (this.device.ipAddress != device.ipAddress) {
            return;
        }
        this.device.setConnectStatus(status);
        switch (status) {
            case 0:
                updateTextItem(MyApplication.appContext.getString(R.string.device_status), MyApplication.appContext.getString(R.string.device_status_disconnected));
                return;
            case 1:
                updateTextItem(MyApplication.appContext.getString(R.string.device_status), MyApplication.appContext.getString(R.string.device_status_connected));
                return;
            default:
                return;
        }
    }

    /**
     * Sets the row's state and forces enabled to true, sending a property-change notice after each
     * field write; a missing row is only logged.
     */
    public final void updateToggleItem(String string, int state, int toggle) {
        InfoItem item = this.adapter.findItemByTitle(string);
        if (null != item) {
            item.status = state;
            item.notifyPropertyChanged(16);
            item.enabled = true;
            item.notifyPropertyChanged(7);
            item.setIconResource(toggle);
            return;
        }
        ShareLog.log("updateDeviceInfoToggleItem null,title:" + string);
    }

    /**
     * Shows value in the row with this title, adding a text row at the end when there is none.
     */
    public final void addInfo(String title, String value) {
        InfoItem item = this.adapter.findItemByTitle(title);
        if (null != item) {
            item.setDetailText(value);
            return;
        }
        // Appends under the items lock but makes no notify call; DetailRefreshTask's
        // notifyDataSetChanged is one way to redraw the list.
        synchronized (this.adapter.items) {
            this.adapter.items.add(new InfoItem(InfoItem.TYPE_TEXT, title, value));
        }
    }

    /**
     * Unlike addInfo, this never adds a row; an unknown title is only logged.
     */
    public final void updateTextItem(String title, String status) {
        InfoItem item = this.adapter.findItemByTitle(title);
        if (null != item) {
            item.setDetailText(status);
            return;
        }
        ShareLog.log("updateDeviceInfoTextItem null,title:" + title);
    }

    /**
     * Inner class, so both callbacks post through the enclosing presenter's handler, passing 1
     * along with the message text.
     */
    public final class ShareHintListener implements ShareCallback {
        @Override
        public final void onShareGranted() {
            ShareLog.postMessage(MyApplication.appContext.getString(R.string.device_status_sharescreen), handler, 1);
        }

        @Override
        public final void onShareDenied() {
        	var hint = MyApplication.appContext.getString(R.string.device_connect_hint);
            ShareLog.postMessage(hint, handler, 1);
        }
    }
}
