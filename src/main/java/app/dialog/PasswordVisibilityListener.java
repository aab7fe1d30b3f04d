/*
 * Toggles the password field of a password view holder. Checking the box masks the text with
 * PasswordTransformationMethod, and unchecking shows it with HideReturnsTransformationMethod.
 */
package app.dialog;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;

/** 密码显示/隐藏切换按钮 */
public final class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    public final PasswordDialog.PasswordViews holder;

    public PasswordVisibilityListener(PasswordDialog.PasswordViews holder) {
        this.holder = holder;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Checked means hidden here, which matches the hide label that PasswordDialog puts on the
        // box.
        if (isChecked) {
            holder.passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            holder.passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
    }
}
