/*
 * Closes the password dialog on click when one has been stored; otherwise the click does nothing.
 */
package app.dialog;

import android.view.View;

/** 输入密码取消按钮 */
public final class PasswordDismissListener implements View.OnClickListener {
    public final PasswordDialog owner;

    public PasswordDismissListener(PasswordDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        if (owner.dialog != null) {
            owner.dialog.dismiss();
        }
    }
}
