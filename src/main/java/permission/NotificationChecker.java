package permission;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Tells whether the user lets this app post notifications.
 */
public final class NotificationChecker {
    public final NotificationManager manager;

    public NotificationChecker(Context context) {
        // The manager is fetched once and kept for the object's whole life.
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public boolean areNotificationsEnabled() {
        // This reports the app-wide setting, not the state of single channels.
        return manager.areNotificationsEnabled();
    }
}
