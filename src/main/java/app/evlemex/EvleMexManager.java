/*
 * Ties a bound MediaService to the UI. It registers a receiver for the service's protocol
 * broadcasts and binds the service. Each broadcast becomes a status change on one shared
 * MediaDevice and is passed on through the EventDispatcher. It also drives screen sharing through
 * the MediaProjection consent flow. The usual order is getInstance, register, connectDevice, then
 * startShare, whose consent result must be passed to onActivityResult, and finally unregister. The
 * receiver, the service connection and the public methods all read and write service,
 * mediaProjection, pendingShare, pendingFullShare and connecting.
 */
package app.evlemex;

import androidx.activity.ShareLog;
import app.discovery.DiscoveryHandler;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.core.framework.remote.MediaService;

import protocol.ShareListener;

import app.share.SearchViewModel;

import evlemex.session.MirrorSession;

public final class EvleMexManager implements ShareListener {
    /**
     * Created lazily by getInstance on first use.
     */
    public static EvleMexManager instance;
    public Context context;
    /**
     * Full-share choice stored alongside pendingShare, used when the deferred share finally
     * starts.
     */
    public boolean pendingFullShare;
    /**
     * True while a share waits for consent or binding; cleared just before onActivityResult or
     * onServiceConnected starts it, so it starts once.
     */
    public boolean pendingShare;
    public DiscoveryHandler discovery = null;
    public final EventDispatcher dispatcher = new EventDispatcher();
    /**
     * The single device object the UI observes; the constructor subscribes it to device and status
     * events, so every dispatched event also updates it.
     */
    public final MediaDevice shareDevice = new MediaDevice();
    public MediaService service = null;
    public MediaProjection mediaProjection = null;
    /**
     * Set in onServiceConnected and cleared on disconnect or unregister; bindService rebinds only
     * while this is false and registered is true.
     */
    public boolean bound = false;
    public boolean registered = false;
    /**
     * The ServerInfo handed to connectDevice, which the connect-result broadcast updates;
     * onConnectSuccess clears it when the IPs match.
     */
    public ServerInfo connecting = null;
    /**
     * Guards connecting across connectDevice and onConnectSuccess.
     */
    public final Object lock = new Object();
    /**
     * Handles the five actions added in register. While no service is bound, every broadcast is
     * only logged and dropped, including any that arrive before onServiceConnected.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override // android.content.BroadcastReceiver
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            MediaService mediaService = EvleMexManager.this.service;
            if (mediaService != null) {
                // Refreshed from the service's connected info first, so the status changes below
                // work on current data.
                MediaDevice shareDevice = EvleMexManager.this.getShareDevice();
                if (action.equals("com.zalmetia.evlemex2.protocol.result.connect")) {
                    // A missing extra reads as 0 and so counts as success. Result 0 connects, 2 is
                    // logged as a password mismatch and reported as a disconnect, and any other
                    // value, such as 5, resets the device and re-announces it through
                    // onDeviceAdded.
                    int result = intent.getIntExtra("com.zalmetia.evlemex2.protocol.result", 0);
                    if (result == 0) {
                        Log.d("EvleMex2", "connected to wmb");
                        ServerInfo serverInfo = EvleMexManager.this.connecting;
                        if (serverInfo != null) {
                            // Set to 1 before onConnectSuccess, so copyFrom carries status 1 into
                            // shareDevice and onConnectStatus dispatches 1.
                            serverInfo.setConnectStatus(1);
                            EvleMexManager.onConnectSuccess(EvleMexManager.this, EvleMexManager.this.connecting);
                        }
                    } else if (result == 2) {
                        Log.d("EvleMex2", "password mismatch");
                        ServerInfo serverInfo = EvleMexManager.this.connecting;
                        if (serverInfo != null) {
                            serverInfo.setConnectStatus(0);
                            EvleMexManager.this.dispatcher.onDeviceDisconnected(EvleMexManager.this.connecting);
                        }
                    } else {
                        Log.d("EvleMex2", "failed to connect to wmb");
                        ServerInfo serverInfo = EvleMexManager.this.connecting;
                        if (serverInfo != null) {
                            // setConnectStatus(0) on the next line also forces share status 2 on
                            // its own.
                            serverInfo.setShareStatus(2);
                            EvleMexManager.this.connecting.setConnectStatus(0);
                            EvleMexManager.this.dispatcher.onDeviceAdded(EvleMexManager.this.connecting);
                        }
                    }
                } else if (action.equals("com.zalmetia.evlemex2.protocol.ready")) {
                    if (shareDevice == null) {
                        Log.d("EvleMex2", "onReceive Media Device is null");
                    } else {
                        // shareDevice is itself a device listener, so the dispatch below stores 4
                        // on it a second time.
                        shareDevice.setShareStatus(4);
                        EvleMexManager.this.dispatcher.onDeviceStatus(shareDevice, 4);
                        Log.d("EvleMex2", "ready to share");
                    }
                } else if (action.equals("com.zalmetia.evlemex2.protocol.disconnect")) {
                    if (shareDevice == null) {
                        Log.d("EvleMex2", "onReceive EvleMexDevice is null");
                    } else {
                        // setConnectStatus(0) already sets share status 2. The two dispatches then
                        // push 0 and 2 to every device listener, shareDevice included.
                        shareDevice.setConnectStatus(0);
                        shareDevice.setShareStatus(2);
                        Log.d("EvleMex2", "disconnected to status:" + shareDevice.connectStatus);
                        EvleMexManager.this.dispatcher.onConnectStatus(shareDevice, 0);
                        EvleMexManager.this.dispatcher.onDeviceStatus(shareDevice, 2);
                    }
                } else if (action.equals("com.zalmetia.evlemex2.protocol.share.status")) {
                    if (shareDevice == null) {
                        Log.d("EvleMex2", "onReceive Media Device is null");
                    } else if (intent.getIntExtra("com.zalmetia.evlemex2.protocol.result", 0) == 0) {
                        // Result 0, or a missing extra, gives share status 3, which isSharing
                        // counts as sharing; any other result gives 2.
                        shareDevice.setShareStatus(3);
                        Log.d("EvleMex2", "connect to share");
                        EvleMexManager.this.dispatcher.onDeviceStatus(shareDevice, 3);
                    } else {
                        shareDevice.setShareStatus(2);
                        Log.d("EvleMex2", "not to share");
                        EvleMexManager.this.dispatcher.onDeviceStatus(shareDevice, 2);
                    }
                } else if (action.equals("com.zalmetia.evlemex2.protocol.result.share")) {
                    if (shareDevice == null) {
                        Log.d("EvleMex2", "onReceive MediaDevice is null");
                    } else if (intent.getIntExtra("com.zalmetia.evlemex2.protocol.result", 0) == 0) {
                        // 5 counts as sharing in isSharing and 6 does not, so MediaDevice.active
                        // flips to match and the full-share flag is dropped on failure.
                        shareDevice.setShareStatus(5);
                        EvleMexManager.this.dispatcher.onShareStarted(shareDevice);
                    } else {
                        shareDevice.setShareStatus(6);
                        Log.d("EvleMex2", "failed to share222");
                        EvleMexManager.this.dispatcher.onShareStopped(shareDevice);
                    }
                }
            } else {
                Log.d("EvleMex2", "MediaService is null");
            }
        }
    };
    /**
     * Fills in service once binding completes and restores state from it; on loss of the binding
     * it resets listeners and rebinds.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        // Only logs; no rebinding happens on this path.
        @Override // android.content.ServiceConnection
        public final void onBindingDied(ComponentName componentName) {
            Log.d("EvleMex2", "onBindingDied");
        }

        // Registers this manager as the service's listener, so ShareListener callbacks from the
        // service reach onHostName, onStatus and the other callbacks here.
        @Override // android.content.ServiceConnection
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d("EvleMex2", "onServiceConnected ");
            EvleMexManager.this.bound = true;
            MediaService mediaService = ((MediaService.LocalBinder) iBinder).service;
            EvleMexManager.this.service = mediaService;
            mediaService.listener = EvleMexManager.this;
            Log.d("EvleMex2", "device status:" + EvleMexManager.this.service.shareMode);
            // shareMode 1 means the service already holds a connection, so state is restored from
            // serverInfo.
            if (EvleMexManager.this.service.shareMode == 1) {
                MediaService boundService = EvleMexManager.this.service;
                ServerInfo serverInfo = boundService != null ? boundService.serverInfo : null;
                if (serverInfo != null) {
                    String wmbType = serverInfo.wmbType;
                    // An empty type or name is requested from the device with command bytes 8 and
                    // 22; the replies come back through the ShareListener callbacks.
                    if (wmbType == null || wmbType.isEmpty()) {
                        MediaService service = EvleMexManager.this.service;
                        if (service != null) {
                            service.session.sendCommand((byte) 8, 0, 0);
                        }
                    }
                    String name = serverInfo.name;
                    if (name == null || name.isEmpty()) {
                        MediaService service = EvleMexManager.this.service;
                        if (service != null) {
                            MirrorSession mirrorSession = service.session;
                            Log.d("EvleMex2", "readWmbHostName");
                            mirrorSession.sendCommand((byte) 22, 0, 0);
                        }
                    }
                    EvleMexManager.onConnectSuccess(EvleMexManager.this, serverInfo);
                    int shareStatus = serverInfo.shareStatus;
                    // Only share status 3 is re-sent to device listeners; any other value reaches
                    // the UI only through the copy into shareDevice.
                    if (shareStatus == 3) {
                        EvleMexManager.this.dispatcher.onDeviceStatus(serverInfo, shareStatus);
                    }
                } else {
                    ShareLog.log("exception:device is connected but can not get");
                }
            } else {
                // With no held connection, shareDevice starts out disconnected, with share status
                // 2 and full share off.
                EvleMexManager.this.shareDevice.setConnectStatus(0);
                EvleMexManager.this.shareDevice.setShareStatus(2);
                EvleMexManager.this.shareDevice.setFullShare(false);
            }
            // Resumes a share requested before binding, using the projection already obtained; one
            // still waiting for the capture consent is resumed by onActivityResult.
            if (EvleMexManager.this.pendingShare && EvleMexManager.this.mediaProjection != null) {
                // Cleared before starting, so a later consent result does not start the same share
                // again.
                EvleMexManager.this.pendingShare = false;
                MediaService service = EvleMexManager.this.service;
                MediaProjection mediaProjection = EvleMexManager.this.mediaProjection;
                boolean fullShare = EvleMexManager.this.pendingFullShare;
                service.mediaProjection = mediaProjection;
                service.session.startShare(mediaProjection, service, fullShare);
            }
        }

        // bindService rebinds only while registered is true and bound is false, using the context
        // saved by register.
        @Override // android.content.ServiceConnection
        public final void onServiceDisconnected(ComponentName componentName) {
            EvleMexManager.this.bound = false;
            EvleMexManager.this.dispatcher.onStateReset();
            EvleMexManager.this.bindService(EvleMexManager.this.context);
            Log.d("EvleMex2", "onServiceDisconnected");
        }
    };

    /**
     * Subscribes shareDevice once to both device and status lists, using the same remove-then-add
     * as addDeviceListener.
     */
    public EvleMexManager() {
        this.pendingShare = false;
        this.pendingFullShare = false;
        this.context = null;
        ShareLog.log("new EvleMexManager");
        this.dispatcher.addDeviceListener(this.shareDevice);
        synchronized (this.dispatcher.mediaListeners) {
            this.dispatcher.mediaListeners.remove(this.shareDevice);
            this.dispatcher.mediaListeners.add(this.shareDevice);
        }
        this.discovery = new DiscoveryHandler();
    }

    /**
     * Takes the manager's monitor and then lock, in that order. It copies the info into
     * shareDevice, clears connecting only for the same IP, and dispatches connected and then the
     * connect status. For example, if connecting has IP X and the service reports IP X, connecting
     * becomes null; with IP Y, connecting is kept.
     */
    public static void onConnectSuccess(EvleMexManager evleMexManager, ServerInfo serverInfo) {
        synchronized (evleMexManager) {
            Log.d("EvleMex2", "onConnectSuccess " + serverInfo.name);
            evleMexManager.shareDevice.copyFrom(serverInfo);
            synchronized (evleMexManager.lock) {
                ServerInfo connecting = evleMexManager.connecting;
                if (connecting != null && connecting.ipAddress == serverInfo.ipAddress) {
                    evleMexManager.connecting = null;
                }
            }
            evleMexManager.dispatcher.onDeviceConnected(serverInfo);
            evleMexManager.dispatcher.onConnectStatus(serverInfo, serverInfo.connectStatus);
            String name = serverInfo.name;
            // An empty name is fetched from the device with command 22; the answer arrives through
            // onHostName.
            if (name == null || name == "" || name.isEmpty()) {
                Log.d("EvleMex2", "readWmbHostName " + serverInfo.ipAddress);
                MediaService mediaService = evleMexManager.service;
                if (mediaService != null) {
                    MirrorSession mirrorSession = mediaService.session;
                    Log.d("EvleMex2", "readWmbHostName");
                    mirrorSession.sendCommand((byte) 22, 0, 0);
                }
            }
        }
    }

    /**
     * Returns true at once for a ServerInfo whose status is already 1, and false with no bound
     * service. Otherwise the result is whatever service.connect returns, unless the handler
     * refuses. Everything runs while holding lock, including the handler prompts.
     */
    public final boolean connectDevice(ServerInfo serverInfo, SearchViewModel.PasswordRequestHandler passwordRequestHandler) {
        boolean connect;
        ShareLog.log("connect " + serverInfo.toString());
        synchronized (this.lock) {
            MediaService mediaService = this.service;
            connect = false;
            if (mediaService != null) {
                if (serverInfo.connectStatus == 1) {
                    ShareLog.log("onHasConnected");
                    connect = true;
                } else {
                    // With shareMode 1, confirmShare must approve, given the current share device,
                    // before going on; a refusal leaves connect false.
                    if (mediaService.shareMode != 1 || passwordRequestHandler.confirmShare(getShareDevice())) {
                        // The wake-up datagram is sent on its own thread while the password prompt
                        // runs; a refusal from confirmConnect returns false before connecting is
                        // set.
                        if (serverInfo.needPassword) {
                            new Thread(new WakeUpTask(serverInfo)).start();
                            ShareLog.log("connect onRequestInputPassword:" + serverInfo);
                            if (!passwordRequestHandler.confirmConnect(serverInfo)) {
                                return false;
                            }
                        }
                        // Set before the call, so the connect-result broadcast handled by receiver
                        // finds this ServerInfo. The device model name is sent as this phone's
                        // name.
                        this.connecting = serverInfo;
                        connect = this.service.connect(serverInfo.ipAddress, Build.MODEL, serverInfo.password, serverInfo.needPassword);
                        if (connect) {
                            if (this.connecting.name != null) {
                                this.service.serverInfo.setName(serverInfo.name);
                            }
                        }
                    }
                }
            }
        }
        return connect;
    }

    /**
     * Always returns the same shareDevice object. It is first refreshed from the service's info
     * only when that info has the same IP and connect status 1.
     */
    public final MediaDevice getShareDevice() {
        MediaService mediaService = this.service;
        if (mediaService != null) {
            ServerInfo connectedInfo = mediaService.serverInfo;
            if (connectedInfo != null) {
                MediaDevice mediaDevice = this.shareDevice;
                if (mediaDevice != null && connectedInfo.ipAddress == mediaDevice.ipAddress && connectedInfo.connectStatus == 1) {
                    mediaDevice.copyFrom(connectedInfo);
                    return this.shareDevice;
                }
            }
        }
        return this.shareDevice;
    }

    /**
     * Lazy creation on first call; later calls return the same instance.
     */
    public static EvleMexManager getInstance() {
        if (instance == null) {
            instance = new EvleMexManager();
        }
        return instance;
    }

    /**
     * Must receive the activity result of the consent request that startShare makes with request
     * code 1000; any other code is ignored.
     */
    public final synchronized void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        String message;
        if (requestCode != 1000) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            // Both a denied consent and a null projection only log a message; pendingShare stays
            // set in both cases.
            MediaProjection mediaProjection = ((MediaProjectionManager) context.getSystemService("media_projection")).getMediaProjection(resultCode, data);
            if (mediaProjection != null) {
                this.mediaProjection = mediaProjection;
                MediaService mediaService = this.service;
                if (mediaService != null) {
                    Log.d("EvleMex2", "setMediaProjection");
                    synchronized (mediaService.switchReceiver) {
                        mediaService.mediaProjection = mediaProjection;
                    }
                }
                // With a bound service the pending share starts now, using the stored full-share
                // flag.
                if (this.pendingShare) {
                    this.pendingShare = false;
                    MediaService service = this.service;
                    if (service != null) {
                        service.session.startShare(service.mediaProjection, service, this.pendingFullShare);
                    } else {
                        // If consent arrives before binding, pendingShare stays true and register
                        // binds; onServiceConnected then starts the share, because mediaProjection
                        // is now set.
                        this.pendingShare = true;
                        register(context);
                    }
                }
                return;
            }
            message = "get MediaProjection is null";
        } else {
            message = "failed to get MediaProjection";
        }
        Log.d("EvleMex2", message);
    }

    /**
     * These pass straight to the dispatcher, whose status listeners include shareDevice;
     * shareDevice keeps only values whose IP matches its own.
     */
    @Override // protocol.ShareListener
    public final void onHostName(String name, int ip) {
        this.dispatcher.onHostName(name, ip);
    }

    @Override // protocol.ShareListener
    public final void onVersion(String version, int ip) {
        this.dispatcher.onVersion(version, ip);
    }

    @Override // protocol.ShareListener
    public final void onWmbType(String wmbType, int ip) {
        this.dispatcher.onWmbType(wmbType, ip);
    }

    /**
     * Marks the refreshed shareDevice with status 6, which isSharing treats as not sharing, and
     * reports the stop to device listeners.
     */
    @Override // protocol.ShareListener
    public final void onShareException() {
        MediaDevice shareDevice = getShareDevice();
        shareDevice.setShareStatus(6);
        Log.d("EvleMex2", "failed to share");
        this.dispatcher.onShareStopped(shareDevice);
    }

    /**
     * Passes the status on first. If the service holds a projection, it starts the share with the
     * reported fullShare; otherwise it announces a media state change for the current device.
     */
    @Override // protocol.ShareListener
    public final void onStatus(int ip, boolean fullShare) {
        this.dispatcher.onStatus(ip, fullShare);
        MediaService mediaService = this.service;
        if (!(mediaService != null && mediaService.mediaProjection != null)) {
            this.dispatcher.onMediaStateChanged(getShareDevice());
        } else {
            mediaService.session.startShare(mediaService.mediaProjection, mediaService, fullShare);
        }
    }

    /**
     * The shareDevice flag always changes. The session's rotated flag and command 1 are sent only
     * while the session is sharing.
     */
    public final void setFullShare(boolean fullShare) {
        this.shareDevice.setFullShare(fullShare);
        // Without a bound service nothing is sharing, so only the flag changes.
        if (this.service == null) {
            return;
        }
        MirrorSession mirrorSession = this.service.session;
        Log.d("EvleMex2", "fullShare " + fullShare + " " + mirrorSession.sharing);
        if (mirrorSession.sharing) {
            if (fullShare) {
                mirrorSession.rotated = true;
            } else {
                mirrorSession.rotated = false;
            }
            mirrorSession.sendCommand((byte) 1, 0, 0);
        }
    }

    /**
     * Reads the session's rotated flag, not shareDevice.fullShare, and gives false while unbound.
     */
    public final boolean isFullShare() {
        MediaService mediaService = this.service;
        return mediaService != null && mediaService.session.rotated;
    }

    /**
     * Saves context for later rebinding and marks the manager registered. It then registers
     * receiver for the five protocol actions and asks to bind MediaService; service stays null
     * until onServiceConnected runs.
     */
    public final void register(Context context) {
        this.context = context;
        synchronized (this) {
            this.registered = true;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalmetia.evlemex2.protocol.result.connect");
        intentFilter.addAction("com.zalmetia.evlemex2.protocol.disconnect");
        intentFilter.addAction("com.zalmetia.evlemex2.protocol.ready");
        intentFilter.addAction("com.zalmetia.evlemex2.protocol.share.status");
        intentFilter.addAction("com.zalmetia.evlemex2.protocol.result.share");
        // On API 33 and above the receiver is registered as not exported, so only this app's
        // broadcasts reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this.receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this.receiver, intentFilter);
        }
        Intent intent = new Intent(context, MediaService.class);
        context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns false when denied or when consent is requested, and true when a share starts, is
     * already running, or waits for binding. A bound service with shareMode other than 1 is
     * denied.
     */
    public final boolean startShare(Activity activity, boolean fullShare, ShareCallback shareCallback) {
        MediaService mediaService = this.service;
        // Before the service is bound there is no shareMode to check; the share is kept pending
        // below and resumed once the binding completes.
        Log.d("EvleMex2", "startShare status:" + (mediaService != null ? String.valueOf(mediaService.shareMode) : "unbound"));
        if (mediaService != null && mediaService.shareMode != 1) {
            shareCallback.onShareDenied();
            return false;
        }
        // A projection kept from an earlier consent is handed to the service under its
        // switchReceiver lock before reuse.
        MediaProjection mediaProjection = this.mediaProjection;
        if (mediaProjection != null && mediaService != null) {
            Log.d("EvleMex2", "setMediaProjection");
            synchronized (mediaService.switchReceiver) {
                mediaService.mediaProjection = mediaProjection;
            }
        }
        if (this.mediaProjection == null) {
            // Ask for screen-capture permission; the result arrives in onActivityResult
            this.pendingShare = true;
            // Stored so onActivityResult can start the share with the same choice after consent.
            this.pendingFullShare = fullShare;
            activity.startActivityForResult(((MediaProjectionManager) activity.getSystemService("media_projection")).createScreenCaptureIntent(), 1000);
            return false;
        }
        MediaService service = this.service;
        if (service != null) {
            // An active share is not restarted; the caller is told it is granted.
            if (service.sharing) {
                getShareDevice();
                shareCallback.onShareGranted();
            } else {
                service.session.startShare(service.mediaProjection, service, fullShare);
            }
        } else {
            // The projection is kept and binding is requested; onServiceConnected then starts the
            // share with the stored pendingFullShare.
            this.pendingShare = true;
            register(activity);
        }
        return true;
    }

    /**
     * Clearing registered stops bindService from rebinding later. The context passed in must be
     * the one given to register, because the receiver and the binding belong to it.
     */
    public final void unregister(Context context) {
        synchronized (this) {
            synchronized (this) {
                this.registered = false;
            }
            // register added the receiver and asked for the binding before it completed, so both
            // are undone whether or not the service is connected; context is cleared below.
            if (this.context != null) {
                this.bound = false;
                context.unregisterReceiver(this.receiver);
                context.unbindService(this.serviceConnection);
            }
            this.context = null;
        }
    }

    /**
     * Skips when already bound, not registered or given no context; it saves the context it binds
     * with.
     */
    public final synchronized void bindService(Context context) {
        if (!this.bound && context != null && this.registered) {
            this.context = context;
            Intent intent = new Intent(context, MediaService.class);
            context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }
}
