/*
 * Handles the password dialog's confirm button. It stores the typed text as the device's password,
 * connects through the share manager with a callback that approves every confirmation, then closes
 * the dialog.
 */
package app.dialog;

import android.text.Editable;
import android.view.View;

import app.evlemex.ServerInfo;

/** 输入密码后点击确定：设置密码并发起连接 */
public final class PasswordConfirmListener implements View.OnClickListener {
    public final PasswordDialog.PasswordViews holder;
    public final ServerInfo device;
    public final PasswordDialog parent;

    public PasswordConfirmListener(PasswordDialog parent, PasswordDialog.PasswordViews holder, ServerInfo device) {
        this.parent = parent;
        this.holder = holder;
        this.device = device;
    }

    @Override
    public void onClick(View view) {
        Editable editable = holder.passwordField.getText();
        // With no text the connection is skipped, but the dialog still closes below.
        if (editable != null) {
            device.setPassword(editable.toString());
            parent.manager.shareManager.connectDevice(
                    device,
                    new PasswordConnectCallback(parent.callback)
            );
        }
        if (parent.dialog != null) {
            parent.dialog.dismiss();
        }
    }
}
