/*
 * Forwards a click to the sure listener stored in a manual IP view holder; it is read at click
 * time, and null means no action.
 */
package app.dialog;

import android.view.View;

/** 手动输入 IP 确定按钮 */
public final class ManualSureForwarder implements View.OnClickListener {
    public final ManualIpDialog.ManualIpViews holder;

    public ManualSureForwarder(ManualIpDialog.ManualIpViews holder) {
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
