/*
 * Closes the manual IP dialog on click when one has been stored; with no dialog it does nothing.
 */
package app.dialog;

import android.view.View;

/** 手动输入 IP 取消按钮 */
public final class ManualDismissListener implements View.OnClickListener {
    public final ManualIpDialog screen;

    public ManualDismissListener(ManualIpDialog screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(View view) {
        if (screen.dialog != null) {
            screen.dialog.dismiss();
        }
    }
}
