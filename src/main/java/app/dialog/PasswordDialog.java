/*
 * Holds the view model, the activity callback and the dialog for password entry. Its nested view
 * holder inflates the password layout into a new no-dim dialog and keeps the buttons and the
 * numeric password field. It hands the show/hide checkbox to PasswordVisibilityListener and sizes
 * the title to its measured text width. Its listener fields start null and are read by the
 * forwarder classes when clicked.
 */
package app.dialog;

import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.share.ShareActivityHandle;
import app.share.SearchViewModel;
import com.core.appliction.MyApplication;
import com.ctm.share.R;
import com.zalmetia.evlemex2.SearchActivity;

public final class PasswordDialog {
    public SearchViewModel manager;
    public ShareActivityHandle callback;
    /**
     * Null until a caller stores a dialog; the dismiss and confirm listeners check it before use.
     */
    public NoDimDialog dialog = null;

    /**
     * The activity is stored as the ShareActivityHandle that the connect listeners pass on.
     */
    public PasswordDialog(SearchViewModel manager, SearchActivity callback) {
        this.manager = manager;
        this.callback = callback;
    }

    public static final class PasswordViews {
        public NoDimDialog dialog = null;
        public TextView title = null;
        public TextView sureButton = null;
        public TextView cancelButton = null;
        public View root = null;
        public View.OnClickListener sureListener = null;
        public View.OnClickListener cancelListener = null;
        public EditText passwordField = null;

        public PasswordViews(SearchActivity activity) {
            dialog = new NoDimDialog(activity);
            LayoutInflater inflater = LayoutInflater.from(activity);
            root = inflater.inflate(R.layout.input_password_dialog, null);
            title = root.findViewById(R.id.title_text);
            cancelButton = root.findViewById(R.id.cancel_btn);
            sureButton = root.findViewById(R.id.sure_btn);
            CheckBox showPassword = root.findViewById(R.id.input_ip_dialog_pw_checkbox);
            passwordField = root.findViewById(R.id.input_ip_dialog_password_edittext);
            // A numeric keyboard is requested without replacing the field's key listener.
            passwordField.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            // The field starts with the password shown; PasswordVisibilityListener masks it once
            // the box is checked.
            passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showPassword.setOnCheckedChangeListener(new PasswordVisibilityListener(this));
            // The box is labelled with the hide string, because checking it masks the text.
            showPassword.setText(R.string.hide_input);
            ViewGroup.LayoutParams params = title.getLayoutParams();
            // Sizing is skipped when the title has no layout params, leaving its size and text as
            // the layout defines them.
            if (params != null) {
                String message = MyApplication.appContext.getString(R.string.input_wmb_password);
                title.setText(message);
                // Both values are passed as raw MeasureSpec ints; the resulting measured width
                // becomes the title's fixed width, while its height wraps the content.
                title.measure((int) MyApplication.screenWidth, 2300);
                params.width = title.getMeasuredWidth();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                title.setLayoutParams(params);
                title.setText(MyApplication.appContext.getString(R.string.input_wmb_password));
            }
        }
    }
}
