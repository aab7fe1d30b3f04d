/*
 * Shows the details of one device as a list and detaches its presenter when the screen ends.
 * onCreate builds a DetailSharePresenter tied to this activity and its MessageHandler. If the
 * presenter holds a device, it fills the adapter with property rows, a full-screen row for WMB2
 * devices and a share-screen row, then posts a refresh task. The list view shows the presenter's
 * adapter, and handler messages with what 1 become toasts. onDestroy removes the presenter from
 * the manager's dispatcher listener lists and clears its activity and handler fields.
 */
package com.zalmetia.evlemex2;

import share.DetailHost;
import app.share.DetailRefreshTask;
import app.share.DetailSharePresenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.ShareLog;

import app.dialog.DetailCancelListener;
import app.dialog.DetailRefreshRunnable;

import com.core.appliction.MyApplication;
import com.ctm.share.R;

import app.evlemex.EventDispatcher;
import app.evlemex.ServerInfo;
import app.evlemex.EvleMexManager;

import handler.MessageHandler;

import ui.devices.InfoItem;
import ui.devices.InfoListAdapter;

public class DetailActivity extends Activity implements MessageHandler.MessageCallback, DetailHost {

    public MessageHandler messageHandler = new MessageHandler(this);

    public DetailSharePresenter presenter;
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("EvleMex2","DetailActivity:requestCode:" + requestCode + " resultCode:" + resultCode);
        switch (requestCode) {
            case 1000:
                    EvleMexManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("EvleMex2","Detail onCreate");
        presenter = new DetailSharePresenter(this, messageHandler);
        presenter.activityRef = this;
        ServerInfo info = presenter.device;
        if (info != null) {
            presenter.addInfo(MyApplication.appContext.getString(R.string.device_name), info.name);
            presenter.addInfo(MyApplication.appContext.getString(R.string.device_version), info.version);
            presenter.addInfo(MyApplication.appContext.getString(R.string.device_type), info.wmbType);
            presenter.addInfo(MyApplication.appContext.getString(R.string.device_customer), info.model);
            presenter.addInfo(MyApplication.appContext.getString(R.string.device_ip), ShareLog.intToIp(info.ipAddress));
            presenter.addInfo(MyApplication.appContext.getString(R.string.device_password), info.password);
            // Defaults to the disconnected label. The sharing check comes before connectStatus, so
            // shareStatus 5 with connectStatus 1 shows the share-screen label, not the connected
            // one.
            String status = MyApplication.appContext.getString(R.string.device_status_disconnected);
            int state = info.shareStatus;
            // states 3 and 5 mean the screen is being shared
            if (state == 3 || state == 5) {
                status = MyApplication.appContext.getString(R.string.device_status_sharescreen);
            } else if (info.connectStatus == 1) {
                status = MyApplication.appContext.getString(R.string.device_status_connected);
            }
            presenter.addInfo(MyApplication.appContext.getString(R.string.device_status), status);
            // Matches WMB2 in any letter case. Only such devices get the full-screen row.
            if (info.wmbType.equalsIgnoreCase("WMB2")) {
                ShareLog.log("isFullScreen:" + EvleMexManager.getInstance().isFullShare());
                int fullScreen = EvleMexManager.getInstance().isFullShare() ? 1 : 0;
                InfoItem fullScreenItem = presenter.adapter.findItemByTitle(MyApplication.appContext.getString(R.string.fullscreen));
                // Only a missing row is created, with status 1 or 0 from isFullShare. A row that
                // already exists keeps its status.
                if (fullScreenItem == null) {
                    fullScreenItem = new InfoItem(2, fullScreen, MyApplication.appContext.getString(R.string.fullscreen), "");
                    fullScreenItem.listener = presenter;
                    InfoListAdapter adapter = presenter.adapter;
                    // Repeats the title lookup before adding so no second row with that title is
                    // inserted. The add holds the items list's monitor, which is shared with any
                    // other code that locks it.
                    if (adapter.findItemByTitle(fullScreenItem.title) == null) {
                        synchronized (adapter.items) {
                            adapter.items.add(fullScreenItem);
                        }
                    }
                }
                // The icon follows the row's status: 1 shows the opened image, anything else the
                // closed one.
                if (fullScreenItem.status == 1) {
                    fullScreenItem.setIconResource(R.drawable.mirror_opened);
                } else {
                    fullScreenItem.setIconResource(R.drawable.mirror_closed);
                }
            }
            // Uses the same 3-or-5 rule as the status text. For example, shareStatus 3 gives
            // sharing 1.
            int sharing = 0;
            int shareState = presenter.device.shareStatus;
            if (shareState == 3 || shareState == 5) {
                sharing = 1;
            }
            InfoItem shareItem = presenter.adapter.findItemByTitle(MyApplication.appContext.getString(R.string.share_screen));
            if (shareItem == null) {
                shareItem = new InfoItem(2, sharing, MyApplication.appContext.getString(R.string.share_screen), "");
                shareItem.listener = presenter;
                InfoListAdapter adapter = presenter.adapter;
                if (adapter.findItemByTitle(shareItem.title) == null) {
                    synchronized (adapter.items) {
                        adapter.items.add(shareItem);
                    }
                }
            } else {
                // An existing share row is refreshed in place: its status is overwritten and a
                // property change is signalled so the list row can update.
                shareItem.status = sharing;
                shareItem.notifyPropertyChanged(16);
            }
            if (shareItem.status == 1) {
                shareItem.setIconResource(R.drawable.mirror_opened);
            } else {
                shareItem.setIconResource(R.drawable.mirror_closed);
            }
            // The refresh task goes through the presenter's own handler, separate from the
            // runnable this activity posts below on messageHandler.
            presenter.handler.post(new DetailRefreshTask(presenter));
        }
        ListView list = findViewById(R.id.listinfo);
        list.setAdapter(presenter.adapter);
        ImageView back = findViewById(R.id.sback);
        back.setOnClickListener(new DetailCancelListener(this));
        messageHandler.post(new DetailRefreshRunnable(this));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Log.d("EvleMex2","DetailActivity onDestroy");
        DetailSharePresenter current = presenter;
        EventDispatcher dispatcher = EvleMexManager.getInstance().dispatcher;
        synchronized (dispatcher.deviceListeners) {
            dispatcher.deviceListeners.remove(current);
        }
        EventDispatcher callbackDispatcher = EvleMexManager.getInstance().dispatcher;
        synchronized (callbackDispatcher.mediaListeners) {
            callbackDispatcher.mediaListeners.remove(current);
        }
        current.activity = null;
        current.handler = null;
    }

    @Override
    public final void handleMessage(Message msg) {
        if(msg.what == 1) {
            if(null != msg.obj && msg.obj instanceof String) {
                String toast = (String) msg.obj;
                Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("EvleMex2", "Detail onNewIntent");
    }
    @Override
    public final void onResume() {
        super.onResume();
        Log.d("EvleMex2", "Detail onResume");
    }
}
