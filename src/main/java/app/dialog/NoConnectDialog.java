/*
 * Holder for the no-connection notice. Its nested view holder inflates the no-connect layout into
 * a fresh no-dim dialog and keeps the title, the single cancel button and the info text. Its one
 * listener field starts null and is read by NoConnectForwarder when clicked.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ctm.share.R;

public final class NoConnectDialog {
    public NoDimDialog dialog = null;

    public static final class NoConnectViews {
        public NoDimDialog dialog = null;
        public TextView title = null;
        public TextView cancelButton = null;
        public View root = null;
        public TextView infoView = null;
        public View.OnClickListener listener = null;

        public NoConnectViews(Context context) {
            dialog = new NoDimDialog(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            root = inflater.inflate(R.layout.dialog_no_connect_layout, null);
            title = root.findViewById(R.id.title_text);
            cancelButton = root.findViewById(R.id.cancel_btn);
            infoView = root.findViewById(R.id.info);
        }
    }
}
