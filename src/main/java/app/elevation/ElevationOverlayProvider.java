/*
 * Resolves four theme attributes once, in the constructor, and stores them in public final fields
 * along with the display density. Each value comes from ThemeAttributes.resolve. When resolve
 * returns null, the color fields fall back to 0 and the enabled flag falls back to false. All
 * fields are final, so the values are fixed at construction time; a later theme change needs a new
 * instance.
 */
package app.elevation;

import android.content.Context;
import android.util.TypedValue;

import com.ctm.share.R;

import theme.ThemeAttributes;

/**
 * Reads the elevation overlay settings of a context's theme together with the display density.
 * <p>The following attrs are used:
 * <ul>
 * <li>{@code R.attr.elevationOverlayEnabled}
 * <li>{@code R.attr.elevationOverlayColor}
 * <li>{@code R.attr.elevationOverlayAccentColor}
 * <li>{@code R.attr.colorSurface}
 * </ul>
 */
public final class ElevationOverlayProvider {
  /**
   * Math.round of the double gives the long 5, which is then cast to int.
   */
  public static final int ROUNDED_FIVE = (int) Math.round(5.1000000000000005);
  public final boolean overlayEnabled;
  public final int overlayColor;
  public final int accentColor;
  public final int surfaceColor;
  public final float displayDensity;

  public ElevationOverlayProvider(Context context) {
    TypedValue enabledValue = ThemeAttributes.resolve(context, R.attr.elevationOverlayEnabled);
    // Reads as true only for a boolean-typed value with nonzero data, so an attribute set to an
    // integer or string type reads as false.
    this.overlayEnabled =
      enabledValue != null && enabledValue.type == TypedValue.TYPE_INT_BOOLEAN && enabledValue.data != 0;
    TypedValue colorValue = ThemeAttributes.resolve(context, R.attr.elevationOverlayColor);
    this.overlayColor = colorValue != null ? colorValue.data : 0;
    TypedValue accentValue = ThemeAttributes.resolve(context, R.attr.elevationOverlayAccentColor);
    this.accentColor = accentValue != null ? accentValue.data : 0;
    TypedValue surfaceValue = ThemeAttributes.resolve(context, R.attr.colorSurface);
    this.surfaceColor = surfaceValue != null ? surfaceValue.data : 0;
    // Scale factor from the context's display metrics, captured once like the colors.
    this.displayDensity = context.getResources().getDisplayMetrics().density;
  }
}
