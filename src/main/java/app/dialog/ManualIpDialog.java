/*
 * Holds what the manual IP entry flow needs: the view model, the activity callback and, once
 * created, the dialog. Its nested view holder inflates the manual IP layout into a new no-dim
 * dialog. The holder keeps the address field, the password field and both buttons, and wires a
 * checkbox that switches the password between masked and plain text. Its listener fields start
 * null; the forwarder classes read them when a button is clicked.
 */
package app.dialog;

import android.content.Context;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import app.share.ShareActivityHandle;
import app.share.SearchViewModel;
import com.ctm.share.R;

public final class ManualIpDialog {
    public SearchViewModel manager;
    public ShareActivityHandle callback;
    /**
     * Null until a caller stores a dialog; the listeners that dismiss it check for null first.
     */
    public NoDimDialog dialog = null;

    public ManualIpDialog(SearchViewModel manager, ShareActivityHandle callback) {
        this.manager = manager;
        this.callback = callback;
    }

    public static final class ManualIpViews {
        public NoDimDialog dialog = null;
        public TextView sureButton = null;
        public TextView cancelButton = null;
        public View root = null;
        public View.OnClickListener sureListener = null;
        public View.OnClickListener cancelListener = null;
        public EditText passwordField = null;
        public EditText ipField;

        public ManualIpViews(Context context) {
            dialog = new NoDimDialog(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            root = inflater.inflate(R.layout.manully_ip_dialog, null);
            TextView title = root.findViewById(R.id.title_text);
            cancelButton = root.findViewById(R.id.cancel_btn);
            sureButton = root.findViewById(R.id.sure_btn);
            CheckBox showPassword = root.findViewById(R.id.input_ip_dialog_pw_checkbox);
            passwordField = root.findViewById(R.id.input_ip_dialog_password_edittext);
            ipField = root.findViewById(R.id.input_ip_dialog_edittext);
            // setRawInputType asks for a numeric keyboard without replacing the field's key
            // listener.
            ipField.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            // The password field gets the same numeric keyboard request.
            passwordField.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            CompoundButton.OnCheckedChangeListener listener;
            listener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // Unchecked masks the password, and checked shows it as plain text.
                    if (!isChecked) {
                        passwordField.setTransformationMethod(
                                PasswordTransformationMethod.getInstance()
                        );
                    } else {
                        passwordField.setTransformationMethod(
                                HideReturnsTransformationMethod.getInstance()
                        );
                    }
                }
            };
            // The field starts masked whatever the checkbox's initial state, because the listener
            // only runs when that state changes.
            passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showPassword.setOnCheckedChangeListener(listener);
        }
    }
}
