/*
 * Runs screen sharing as an Android service that in-process clients reach through LocalBinder. A
 * caller binds, then calls connect with the server address, name and password. The MirrorSession
 * created in onCreate does the transfer and reports back through the callbacks this class
 * implements. setShareStatus records each change in serverInfo, broadcasts a result code and keeps
 * a foreground notification in step. The notification's button sends a local switch broadcast,
 * which switchReceiver answers by stopping or restarting the share. Server details from callbacks
 * are stored in serverInfo and passed on to the optional listener. onCreate must run before the
 * other methods, because it creates session, handler and the receiver registration.
 */
package com.core.framework.remote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.activity.ShareLog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import protocol.ShareListener;
import com.core.appliction.MyApplication;
import com.ctm.share.R;

import evlemex.session.ControlPayloadSource;
import evlemex.session.MirrorSession;
import evlemex.session.ShareEventListener;
import evlemex.session.StatusListener;
import power.ShareManager;
import app.evlemex.ServerInfo;

//安卓传屏

public class MediaService extends Service implements ShareEventListener, ControlPayloadSource, StatusListener {
    /**
     * Written only by setShareStatus. switchReceiver reads it to decide whether a tap stops or
     * restarts sharing.
     */
    public boolean sharing;
    /**
     * Holds the state last drawn on the notification. It starts false, so a first
     * updateNotification(false) draws nothing.
     */
    public boolean notifiedSharing = false;
    /**
     * Set once startForeground has run: in onCreate on Android O and later, otherwise on the first
     * setShareStatus(true). updateNotification does nothing until it is true.
     */
    public boolean foregroundStarted=false;

    /**
     * Passed to session.startShare when sharing is restarted from the notification. It is cleared
     * under the switchReceiver lock on a share exception, and again in onDestroy.
     */
    public MediaProjection mediaProjection = null;
    public ShareManager locks=ShareManager.getInstance();
    public RemoteViews notificationViews;
    /**
     * onCreate sets this to 0. switchReceiver toggles sharing only when it is 1; for any other
     * value a tap just shows the device_connect_hint toast.
     */
    public int shareMode;

    public MirrorSession session;
    /**
     * Besides handling the notification button, this object is the lock that keeps a restart in
     * startShare and the clearing of mediaProjection in onShareException from interleaving.
     */
    public BroadcastReceiver switchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ShareLog.log("switch by notification sharing= " + sharing);
            if(shareMode == 1) {
                if (sharing) {
                    // The notification is redrawn before the session call. When setShareStatus
                    // later reports the same state, updateNotification returns at its first check.
                    updateNotification(false);
                    session.requestStop();
                } else {
                    updateNotification(true);
                    synchronized (switchReceiver) {
                        session.startShare(mediaProjection, MediaService.this, session.rotated);
                    }
                }
            } else {
                // handler is null until onCreate runs. Posting to it puts the toast on the main
                // looper.
                if(handler!=null){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MediaService.this, getText(R.string.device_connect_hint), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    };

    public Handler handler = null;

    public boolean destroyed = false;
    public ShareListener listener=null;
    /**
     * Holds the address, password and name after a successful connect. It also holds share status
     * 3 while sharing and 2 otherwise, plus version, type and host name reported by the server.
     */
    public ServerInfo serverInfo=new ServerInfo();
    /**
     * Set on every connect attempt, failing ones included, whereas serverInfo changes only on
     * success.
     */
    public int remoteIp;

    @Override
    public void onShareException() {
        synchronized (switchReceiver) {
            mediaProjection = null;
        }
        ShareLog.log("onShareException stopshare ");
        // The stop is requested after the projection is dropped, so a later notification tap
        // cannot restart with the old projection. The listener is told last.
        session.requestStop();
        if (listener!=null)
            listener.onShareException();
    }

    public MediaService() {
    }
    /**
     * Returned by onBind. Its service field gives an in-process client direct access to this
     * instance.
     */
    public class LocalBinder extends Binder {
        public MediaService service = MediaService.this;
    }

    /**
     * Synchronized so two attempts cannot interleave writes to the session fields. Addresses are
     * ints. The local one is the Wi-Fi IP converted by ShareLog.ipToInt, or 0 when Wi-Fi is off or
     * has no connection info. The return value is session.connect's result.
     */
    public synchronized boolean connect(int serverAddr,String name,String pw,boolean authenticate){
        remoteIp=serverAddr;
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo;
        int localIp;
        if (wifiManager.isWifiEnabled() && (connectionInfo = wifiManager.getConnectionInfo()) != null) {
            connectionInfo.getIpAddress();
            localIp = ShareLog.ipToInt(ShareLog.getWifiIp(MyApplication.appContext));
        } else {
            localIp = 0;
        }
        session.serverAddress = serverAddr;
        session.localAddress = localIp;
        session.devName = name;
        session.password = pw;
        Log.d("EvleMex2", name + " connect ip:" + serverAddr);
        if (session.connect(this, authenticate)) {
            // The session details are recorded only after the session connects, so a failed
            // attempt leaves the previous values in place.
            serverInfo.setIpAddress(serverAddr);
            serverInfo.setPassword(pw);
            if(name!=null)
                serverInfo.setName(name);
            return true;
        }
        return false;

    }

    /**
     * Maps the state to a result code: 0 while sharing, 1 otherwise. The code goes out on the
     * share.status broadcast, and then the notification is brought in line.
     */
    public void setShareStatus(boolean status) {
        sharing = status;
        ShareLog.log("onShareStatusChanged " + status);

        int result=1;
        if(sharing) {
            serverInfo.setShareStatus(3);
            // After onCreate on Android O and later, foregroundStarted is already true, so there
            // this block is skipped.
            if (!foregroundStarted) {
                foregroundStarted = true;
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationViews = new RemoteViews(getPackageName(), R.layout.notification_layout);
                Intent toggle = new Intent("com.zalmetia.evlemex2.protocol.switch.click");
                // Request code 1 with FLAG_UPDATE_CURRENT is shared with onCreate and
                // updateNotification, so all three refer to the same PendingIntent. Android 12 and
                // later require a mutability flag to be given.
                PendingIntent togglePending = PendingIntent.getBroadcast(this, 1,
                        toggle, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                ShareLog.log("bringToForeground " + Build.VERSION.SDK_INT);

                Notification notification;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel("shareScreen", "shareScreen", NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(notificationChannel);
                    NotificationCompat.Builder builder =new NotificationCompat.Builder(this, "shareScreen");
                    builder.setContent(notificationViews);
                    builder.setWhen(System.currentTimeMillis());
                    builder.setSmallIcon(com.ctm.share.R.drawable.icon);
                    builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), com.ctm.share.R.drawable.icon));
                    builder.setContentIntent(togglePending);
                    notification = builder.build();
                }
                else
                {
                    // Before Android O no channel exists, and the tap is attached to the
                    // btn_on_off view rather than to the whole notification.
                    Notification.Builder builder =new Notification.Builder(this);
                    builder.setContent(notificationViews);
                    builder.setSmallIcon(com.ctm.share.R.drawable.icon);
                    notificationViews.setOnClickPendingIntent(com.ctm.share.R.id.btn_on_off, togglePending);
                    notification = builder.build();
                }
                // Id 100 is shared with onCreate and updateNotification, so each later notify with
                // it replaces this notification.
                startForeground(100, notification);
            }
            result=0;
        } else {
            serverInfo.setShareStatus(2);
        }
        sendResultBroadcast("com.zalmetia.evlemex2.protocol.share.status", result);
        updateNotification(sharing);
    }

    @Override
    public void onStatus(int type, boolean status) {
        if(listener!=null)
            listener.onStatus(type,status);
    }

    @Override
    public  void onCreate() {
        super.onCreate();
        ShareLog.log("##MediaService onCreate " + Build.VERSION.SDK_INT);
        destroyed=false;
        handler=new Handler(Looper.getMainLooper());
        // The session gets this service as its context and reports share events back here, which
        // routes failures to onShareException.
        session=new MirrorSession(this);
        session.shareListener = this;
        shareMode=0;
        IntentFilter actionFilter=new IntentFilter("com.zalmetia.evlemex2.protocol.switch.click");
        // RECEIVER_NOT_EXPORTED lets only this app's broadcasts in. The notification's
        // PendingIntent is sent on this app's behalf, so taps still arrive.
        ContextCompat.registerReceiver(this, switchReceiver, actionFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Because MyApplication starts the service with startForegroundService on these versions,
        // startForeground is called right away. This first notification has no custom layout until
        // updateNotification builds one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager notificationManager = (NotificationManager) getSystemService (NOTIFICATION_SERVICE);
            Intent toggle=new Intent("com.zalmetia.evlemex2.protocol.switch.click");
            PendingIntent togglePending = PendingIntent.getBroadcast(this, 1,
                    toggle, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationChannel notificationChannel = new NotificationChannel("shareScreen","shareScreen",NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "shareScreen");
            builder.setWhen(System.currentTimeMillis());
            builder.setSmallIcon(R.drawable.icon);
            builder.setContentIntent(togglePending);
            Notification notification = builder.build();
            ShareLog.log("MediaService startForeground");
            foregroundStarted=true;
            startForeground(100, notification);

        }
    }
    /**
     * Rebuilds the whole layout on each change. true shows mirror_opened with notify_text_off, and
     * false shows mirror_closed with notify_text_on. It skips repeats and does nothing before the
     * service is in the foreground. For example, setShareStatus(true) following a tap that already
     * drew true leaves the notification as it is.
     */
    public void updateNotification(boolean status) {
        if(notifiedSharing==status)//not change
            return;
        if(!foregroundStarted)
            return;
        notifiedSharing=status;
        Notification.Builder builder;
        builder =new Notification.Builder(this);
        notificationViews = new RemoteViews(getPackageName(), R.layout.notification_layout);
        if(status) {
            notificationViews.setImageViewResource(R.id.btn_on_off, R.drawable.mirror_opened);
            notificationViews.setTextViewText(R.id.summary, getString(R.string.notify_text_off));
        } else {
            notificationViews.setImageViewResource(R.id.btn_on_off, R.drawable.mirror_closed);
            notificationViews.setTextViewText(R.id.summary, getString(R.string.notify_text_on));
        }
        builder.setContent(notificationViews);
        builder.setSmallIcon(R.drawable.icon);
        Intent toggle=new Intent("com.zalmetia.evlemex2.protocol.switch.click");
        PendingIntent togglePending = PendingIntent.getBroadcast(this, 1,
                toggle, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViews.setOnClickPendingIntent(R.id.btn_on_off, togglePending);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses the same channel id as onCreate, so the rebuilt notification stays in that
            // channel.
            NotificationChannel notificationChannel = new NotificationChannel("shareScreen", "shareScreen", NotificationManager.IMPORTANCE_MIN);
            notificationChannel.enableLights(false);
            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId("shareScreen");
        }
        notification = builder.build();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with id 100 replaces the foreground notification in place instead of adding a
        // second one.
        nm.notify(100, notification);
    }
    @Override
    public void onDestroy() {
        ShareLog.log("onDestroy " + destroyed);
        super.onDestroy();
        // The flag makes teardown run once. onBind sets it back to false. unregisterReceiver pairs
        // with the registration made in onCreate.
        if(!destroyed) {
            destroyed = true;
            mediaProjection=null;
            session.destroy();

            stopForeground(true);
            unregisterReceiver(switchReceiver);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ShareLog.log("onStartCommand intent="+intent);
        // With START_STICKY the system recreates the service after killing it, and the intent
        // logged here may then be null.
        return Service.START_STICKY;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ShareLog.log("onConfigurationChanged");
    }
    @Override
    public IBinder onBind(Intent intent) {
        destroyed = false;
        return new LocalBinder();
    }

    public void sendResultBroadcast(String action, int result){
        Intent intent = new Intent(action);
        // The result code travels under the protocol result extra, in an ordinary broadcast to any
        // registered receiver.
        intent.putExtra("com.zalmetia.evlemex2.protocol.result",result);
        sendBroadcast(intent);
    }

    @Override
    public void onVersion(String version, int ip) {
        serverInfo.setVersion(version);
        if (listener!=null)
            listener.onVersion(version,ip);
    }

    @Override
    public void onWmbType(String wmbType, int ip) {
        serverInfo.setWmbType(wmbType);
        if (listener!=null)
            listener.onWmbType(wmbType,ip);
    }

    @Override
    public void onHostName(String name, int ip) {
        // This replaces any name that connect stored.
        serverInfo.setName(name);
        if (listener!=null)
            listener.onHostName(name,ip);
    }
}
