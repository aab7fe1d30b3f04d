/*
 * Forwards a click to the sure listener stored in a password view holder, read at click time; a
 * null listener means no action.
 */
package app.dialog;

import android.view.View;

/** 密码弹窗确定按钮：转发到外部监听器 */
public final class PasswordSubmitForwarder implements View.OnClickListener {
    public final PasswordDialog.PasswordViews holder;

    public PasswordSubmitForwarder(PasswordDialog.PasswordViews holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        View.OnClickListener listener = holder.sureListener;
        if (listener != null) {
            listener.onClick(view);
        }
    }
}
