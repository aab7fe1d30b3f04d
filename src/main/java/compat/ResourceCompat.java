package compat;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Loads drawables with the context's theme.
 */
public final class ResourceCompat {
    public static Drawable getDrawable(Context context, int resId) {
        // This throws Resources.NotFoundException for an unknown resource id.
        return context.getDrawable(resId);
    }
}
