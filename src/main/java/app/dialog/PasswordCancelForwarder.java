/*
 * Forwards a click to the cancel listener stored in a password view holder, read at click time; a
 * null listener means no action.
 */
package app.dialog;

import android.view.View;

/** 密码弹窗取消按钮：转发到外部监听器 */
public final class PasswordCancelForwarder implements View.OnClickListener {
    public final PasswordDialog.PasswordViews holder;

    public PasswordCancelForwarder(PasswordDialog.PasswordViews holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        View.OnClickListener listener = holder.cancelListener;
        if (listener != null) {
            listener.onClick(view);
        }
    }
}
