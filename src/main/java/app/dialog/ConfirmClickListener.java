/*
 * Handles the confirm button of a connect dialog. It first tears down any current mirror session
 * through the share manager's media service. It then either shows the activity's confirm dialog
 * for a local device item or starts a connection to the chosen server. Last, it dismisses the
 * dialog. While a session is still live, the new connection is queued behind that session's own
 * handler.
 */
package app.dialog;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import app.share.ShareActivityHandle;
import app.share.SearchViewModel;
import app.evlemex.ServerInfo;
import com.core.framework.remote.MediaService;
import com.zalmetia.evlemex2.SearchActivity;
import ui.devices.LocalDeviceItem;
import evlemex.session.MirrorSession;

public final class ConfirmClickListener implements View.OnClickListener {
    public final DisconnectDialog owner;

    public ConfirmClickListener(ConnectDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // The constructor only accepts a ConnectDialog, so this cast holds for every instance
        // built through it.
        ConnectDialog dialog = (ConnectDialog) owner;
        SearchViewModel manager = dialog.manager;
        ShareActivityHandle callback = dialog.callback;
        ServerInfo device = dialog.device;

        // 断开当前连接
        MediaService service = manager.shareManager.service;
        if (service != null) {
            // Share mode and connect status are reset to zero before the session is asked to stop.
            service.shareMode = 0;
            service.serverInfo.setConnectStatus(0);
            MirrorSession session = service.session;
            Log.d("EvleMex2", "disconnect");
            // A session that is already disconnected is left alone, so each click sends message 18
            // at most once.
            if (!session.disconnected) {
                session.stopRequested = true;
                session.connecting = false;
                // The stop and connecting flags are written before the message is queued, so the
                // session's handler sees them when it handles message 18.
                session.handler.sendEmptyMessage(18);
            }
        }
        if (device != null) {
            // Local device items are not connected here, and the callback is cast to
            // SearchActivity, so it must be one.
            if (device instanceof LocalDeviceItem) {
                ((SearchActivity) callback).showConfirmDialog();
            } else {
                SearchViewModel.PasswordRequestHandler handler =
                    new SearchViewModel.PasswordRequestHandler(callback);
                Runnable connect = new Runnable() {
                    @Override
                    public void run() {
                        manager.shareManager.connectDevice(device, handler);
                    }
                };
                // The session closes on its own thread: the new connect waits until that thread
                // has done the disconnect, then runs on the main thread.
                if (service != null && !service.session.disconnected) {
                    service.session.handler.post(() -> new Handler(Looper.getMainLooper()).post(connect));
                } else {
                    connect.run();
                }
            }
        }
        // This runs in every branch, including when device is null, so the dialog always closes
        // after confirm.
        if (owner.dialog != null) {
            owner.dialog.dismiss();
        }
    }
}
