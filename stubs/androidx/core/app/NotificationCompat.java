// Stand-in for androidx.core NotificationCompat: only the Builder members this app calls.
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

public class NotificationCompat {
    /** Channel given to notifications built without one on API 26+, made when missing. */
    public static final String DEFAULT_CHANNEL_ID = "default";

    public static class Builder {
        private final Context context;
        private RemoteViews content;
        private long when = System.currentTimeMillis();
        private int smallIcon;
        private Bitmap largeIcon;
        private PendingIntent contentIntent;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContent(RemoteViews views) {
            this.content = views;
            return this;
        }

        public Builder setWhen(long when) {
            this.when = when;
            return this;
        }

        public Builder setSmallIcon(int icon) {
            this.smallIcon = icon;
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            this.largeIcon = icon;
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            this.contentIntent = intent;
            return this;
        }

        /**
         * On API 26+ the notification goes to the default channel (made if needed), and one without
         * a small icon gets the app's icon, so that it can be posted and used by startForeground.
         */
        public Notification build() {
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
                    manager.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID,
                            "Default", NotificationManager.IMPORTANCE_DEFAULT));
                }
                builder = new Notification.Builder(context, DEFAULT_CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
            int icon = smallIcon != 0 ? smallIcon : context.getApplicationInfo().icon;
            if (icon == 0) {
                icon = android.R.drawable.sym_def_app_icon;
            }
            builder.setSmallIcon(icon);
            builder.setWhen(when);
            if (content != null) {
                builder.setContent(content);
            }
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
            if (contentIntent != null) {
                builder.setContentIntent(contentIntent);
            }
            return builder.build();
        }
    }
}
