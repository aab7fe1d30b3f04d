/*
 * Base holder for a disconnect confirmation. Its nested view holder inflates the
 * confirm-disconnect layout into a fresh no-dim dialog and keeps the title, the two buttons and
 * the info text for callers to fill. The sure and cancel listener fields start null and are read
 * by forwarder listeners when a button is clicked.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ctm.share.R;

public class DisconnectDialog {
    /**
     * Null until a caller creates and stores a dialog; the dismiss listeners check it before use.
     */
    public NoDimDialog dialog = null;

    public static final class DisconnectViews {
        public NoDimDialog dialog = null;
        public TextView title = null;
        public TextView sureButton = null;
        public TextView cancelButton = null;
        public TextView infoView = null;
        public View root = null;
        public View.OnClickListener sureListener = null;
        public View.OnClickListener cancelListener = null;

        public DisconnectViews(Context context) {
            dialog = new NoDimDialog(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            // The layout is inflated with no parent, so its root layout params are not applied
            // until the view is attached to the dialog.
            root = inflater.inflate(R.layout.confirm_disconnect_layout, null);
            title = root.findViewById(R.id.title_text);
            cancelButton = root.findViewById(R.id.cancel_btn);
            sureButton = root.findViewById(R.id.sure_btn);
            infoView = root.findViewById(R.id.info);
        }
    }
}
