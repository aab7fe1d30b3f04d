package adapters;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * Binding setters for text views.
 */
public final class TextViewAdapters {
    /**
     * Sets the text only when it differs from the shown one; null and empty count as the same.
     */
    public static void setText(TextView view, CharSequence text) {
        // An empty view and null text count as equal, so the text is not set again and the view is
        // not redrawn.
        CharSequence oldText = view.getText();
        if (TextUtils.equals(text, oldText) || (text == null && oldText.length() == 0)) {
            return;
        }
        view.setText(text);
    }

    /**
     * Puts the drawable above the text, at its own size, keeping the other sides.
     */
    public static void setDrawable(TextView view, Drawable drawable) {
        if (drawable != null) {
            // Compound drawables are only drawn once bounds are set; here the bounds are the
            // drawable's intrinsic size.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        Drawable[] drawables = view.getCompoundDrawables();
        // The array order is left, top, right, bottom, so only slot 1 changes.
        view.setCompoundDrawables(drawables[0], drawable, drawables[2], drawables[3]);
    }
}
