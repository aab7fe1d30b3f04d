/*
 * Reports true on API 33 or later, or on an API 32 pre-release build whose codename sorts at or
 * after Tiramisu.
 */
package app.compat;

import android.os.Build;

import java.util.Locale;

public final class VersionCheck {
	//判断设备是否为Tiramisu或更高
	public static boolean isTiramisuOrLater() {
		return Build.VERSION.SDK_INT >= 33 || Build.VERSION.SDK_INT >= 32 &&
				("REL".equals(Build.VERSION.CODENAME) == false &&
						Build.VERSION.CODENAME.toUpperCase(Locale.ROOT).compareTo("Tiramisu".toUpperCase(Locale.ROOT)) >= 0);
	}
}
