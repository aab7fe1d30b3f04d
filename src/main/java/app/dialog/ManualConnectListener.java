/*
 * Handles the confirm button of the manual IP dialog. It dismisses the dialog and validates the
 * typed address. On failure it posts an error toast runnable on the view model's main handler.
 * Otherwise it builds a ServerInfo and connects through the EvleMexManager singleton, copying a
 * device already found at that address or else filling a new entry from the address alone. The
 * do/while(false) block lets each failed check break out to one shared post.
 */
package app.dialog;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.activity.ShareLog;
import app.share.ShareActivityHandle;
import app.share.DeviceFilterHandler;
import app.share.DeviceMatchHandler;
import app.share.IpErrorToast;
import app.share.IpErrorToastRunner;
import app.share.SearchViewModel;
import app.evlemex.ServerInfo;
import app.evlemex.EvleMexManager;

/** 手动输入 IP 点击确定：发起连接 */
public final class ManualConnectListener implements View.OnClickListener {
    public final ManualIpDialog.ManualIpViews holder;
    public final ManualIpDialog screen;

    public ManualConnectListener(ManualIpDialog screen, ManualIpDialog.ManualIpViews holder) {
        this.screen = screen;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        // The dialog is dismissed first, so it closes even when a later check fails.
        if (screen.dialog != null) {
            screen.dialog.dismiss();
        }
        EditText addrEditText = holder.ipField;
        EditText pwEditText = holder.passwordField;
        // Missing fields end the click silently, after the dialog is already gone.
        if (addrEditText == null || pwEditText == null) {
            return;
        }

        SearchViewModel manager = screen.manager;
        String addr = addrEditText.getText().toString();
        String pw = pwEditText.getText().toString();
        ShareActivityHandle callback = screen.callback;

        Handler handler;
        Runnable runnable;

        do {
            // Blank input such as "   " gets IpErrorToastRunner, which is a different runnable
            // from the malformed-address case below.
            if (addr == null || addr.trim().isEmpty()) {
                handler = manager.mainHandler;
                runnable = new IpErrorToastRunner(manager);
                break;
            }
            String addressRegex =
                    "((1[0-9][0-9]\\.)|(2[0-4][0-9]\\.)|(25[0-5]\\.)|([1-9][0-9]\\.)|([0-9]\\.)){3}" +
                    "((1[0-9][0-9])|(2[0-4][0-9])|(25[0-5])|([1-9][0-9])|([0-9]))";
            if (!addr.matches(addressRegex)) {
                handler = manager.mainHandler;
                runnable = new IpErrorToast(manager);
                break;
            }

            // not in the device list: build the info from the address
            ServerInfo connectInfo = new ServerInfo();
            // The lookup uses the same integer form of the address that a new entry stores in
            // ipAddress.
            ServerInfo deviceInfo = manager.findDeviceById(ShareLog.ipToInt(addr));
            if (deviceInfo == null) {
                int ip = ShareLog.ipToInt(addr);
                connectInfo.ipText = ShareLog.intToIp(ip);
                connectInfo.setWmbType("11");
                connectInfo.ipAddress = ip;
                connectInfo.setName("");
                connectInfo.setModel("mtc4000");
                connectInfo.setVersion("");
                connectInfo.needPassword = true;
                connectInfo.ipText = addr;
                connectInfo.setWmbType("11");
            } else {
                // A copied entry is also forced to need a password, just like one built from the
                // address.
                connectInfo.copyFrom(deviceInfo);
                connectInfo.needPassword = true;
            }

            EvleMexManager evlemexManager;
            SearchViewModel.PasswordRequestHandler pwCallback;
            // A non-null password is stored on the entry and paired with DeviceFilterHandler; the
            // else branch uses DeviceMatchHandler with no password set.
            if (pw != null) {
                connectInfo.setPassword(pw);

                evlemexManager = EvleMexManager.getInstance();
                pwCallback = new DeviceFilterHandler(manager, callback, connectInfo);
            } else {
                evlemexManager = EvleMexManager.getInstance();
                pwCallback = new DeviceMatchHandler(manager, callback, connectInfo);
            }
            // Connects through the EvleMexManager singleton, not through the view model's share
            // manager.
            evlemexManager.connectDevice(connectInfo, pwCallback);
            Log.d("EvleMex2", "direct connect ip:" + addr + " " + connectInfo.ipAddress);

            // Returning here skips the error post that follows the loop.
            return;
        } while (false);
        // Reached only through a break, with handler and runnable set by whichever check failed.
        handler.post(runnable);
    }
}
