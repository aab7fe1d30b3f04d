/*
 * Forwards a click to the cancel listener stored in a manual IP view holder; it is read at click
 * time, and null means no action.
 */
package app.dialog;

import android.view.View;

/** 手动输入 IP 取消按钮 */
public final class ManualCancelForwarder implements View.OnClickListener {
    public final ManualIpDialog.ManualIpViews holder;

    public ManualCancelForwarder(ManualIpDialog.ManualIpViews holder) {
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
