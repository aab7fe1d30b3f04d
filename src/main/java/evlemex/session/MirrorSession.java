/*
 * Runs one screen-mirroring session against a remote receiver. It optionally authenticates over
 * UDP, then opens a TCP control socket to port 20000 and exchanges fixed-size command packets,
 * including a piecewise download of an RSA key. It then starts and stops video and audio sharing
 * through ShareController. Connect, disconnect, share start and stop and rotation are posted as
 * messages and run in order on one HandlerThread, while ProcessThread parses inbound packets on
 * its own thread and posts back to that handler. Outgoing commands borrow a Frame from
 * payloadQueue, encode the shared outPacket into it and put it on outQueue; the boolean state
 * flags are read and written by both threads and by public callers.
 */
package evlemex.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjection;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.activity.ShareLog;

import com.core.framework.remote.MediaService;

import packet.Frame;
import protocol.PacketCipher;
import packet.PacketQueue;

import settings.EncoderSettings;

import j1.EglRenderer;

import app.discovery.AuthHandler;
import auth.AuthListener;
import app.discovery.AuthRequestPacket;

import app.share2.ScreenRecorder;
import app.share2.SenderThread;
import app.share2.ShareController;

import media.udp.FrameListener;
import media.udp.UdpControlServer;

import power.ShareManager;
import power.WakeLockHolder;
import power.WifiLockHolder;

import pool.BufferPool;

import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Implements FrameListener so udpSession can call back, AuthListener so authenticator can deliver
 * results to onAuthResult, and Handler.Callback so every MSG_ code below runs in handleMessage on
 * handlerThread.
 */
public final class MirrorSession
    implements FrameListener, AuthListener, Handler.Callback {
  /**
   * Six seconds in milliseconds. Each packet ProcessThread handles pushes MSG_WMB_PING_TIMEOUT
   * this far ahead again, so the session ends only after that long without inbound traffic.
   */
  private static final long TIMOUT_DISCONNECT = 6 * 1000;
  public Context context;
  public ShareController shareController;
  public volatile int videoWidth;
  public volatile int videoHeight;

  /**
   * keyLength, offset, keyBuffer and checksum track the piecewise key download in ProcessThread.
   * The same object is handed to SenderThread and startAudio when sharing starts, and its
   * encryptMode decides whether some share failures are reported.
   */
  public EncoderSettings keyTransfer; // 通过控制套接字获取的RSA key信息

  public String password;
  public String devName;
  /**
   * Both addresses are kept as ints and converted with ShareLog.intToIp before every socket use;
   * the low byte of localAddress is copied into the ip field of every packet this class builds.
   */
  public int serverAddress;

  public int localAddress = 0;
  /**
   * Starts true. connect clears it, and only doDisconnect or a failed or stopped authentication in
   * onAuthResult sets it back. This lets connect refuse a second connection and lets doDisconnect
   * skip a repeated teardown.
   */
  public boolean disconnected = true;
  /**
   * While true, waitPayload returns null at once without polling the pool; doDisconnect resets it
   * to false.
   */
  public boolean waitCancelled = false;
  public boolean connecting = false;
  /**
   * Set only when the downloaded key's checksum matches. It is cleared by doSendInitCmd and
   * doDisconnect; while it is true, further key-header replies do not restart the download.
   */
  public boolean keyVerified = false;
  /**
   * startShare sets startingShare. A share-accepted reply swaps it for sharing, and stop or
   * failure replies clear both.
   */
  public boolean sharing = false;
  public boolean startingShare = false;
  public boolean stopRequested = false;
  /**
   * Set when a share request is answered with an error other than 24; the next reserve2 == 2 reply
   * consumes it and retries the share command.
   */
  public boolean ackPending = false;
  /**
   * One packet object reused by every sender on this side. sendCommand is synchronized, and
   * doSendInitCmd and sendCmdSetDevName lock this, so the fields are never overwritten halfway
   * through an encode. ProcessThread builds its replies in its own packet objects.
   */
  public RequestReplyPacket outPacket;
  public ControlPayloadSource callback;
  /**
   * Frames for outbound packets are borrowed from this pool. It is reset wholesale when borrowing
   * stalls for over a second and again on disconnect.
   */
  public BufferPool payloadQueue;
  public PacketQueue inQueue;
  public PacketQueue outQueue;
  public HandlerThread handlerThread;
  public Handler handler;
  public ShareEventListener serviceHost;
  public SocketWorkerThread receiveThread;
  public SocketWorkerThread sendThread;
  public AuthHandler authenticator;

  public Socket controlSocket;
  public ProcessThread processThread;//处理接收控制套接字的收发指令等

  public UdpControlServer udpSession;
  /**
   * Registered for ACTION_CONFIGURATION_CHANGED in the constructor. It only posts a message, so
   * the resolution work runs on the handler thread rather than the main thread that delivers
   * broadcasts.
   */
  public BroadcastReceiver rotationReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      MirrorSession.logDebug("do MSG_DO_RORATE_CHANGE");
      handler.sendEmptyMessage(MSG_DO_RORATE_CHANGE);
    }
  };

  /**
   * Chooses command 1 over command 0 after a resize in doRequestResize. startShare sets it, and
   * status packets 12 and 21 from the receiver update it.
   */
  public boolean rotated = false;
  /**
   * In handleMessage, MSG_DO_START_SHARE runs doRequestResize, which asks the receiver to share,
   * and MSG_DO_RESIZE_SHARE runs doStartShare, which starts the encoder once the receiver has
   * accepted.
   */
  private static final int MSG_INIT = 0;
  private static final int MSG_TERMINATE = 1;

  private static final int MSG_WMB_PING_TIMEOUT = 256;
  private static final int MSG_AUTH = 16;
  private static final int MSG_DO_CONNECT = 17;
  private static final int MSG_DO_SEND_INITCMD = 19;
  private static final int MSG_DO_DISCONNECT = 18;
  private static final int MSG_DO_START_SHARE = 48;
  private static final int MSG_DO_STOP_SHARE = 49;
  private static final int MSG_DO_RESIZE_SHARE = 50;
  private static final int MSG_REBOOT_ENCODER = 51;
  private static final int MSG_DO_RORATE_CHANGE = 52;
  private static final int MSG_READY_TO_SHARE = 20;
  private static final int MSG_DO_SET_PHONE_NAME = 53;

  /**
   * Receives status, version, type and host-name reports from ProcessThread, each tagged with
   * serverAddress.
   */
  public StatusListener shareListener = null;

  //handler
  @Override public boolean handleMessage(Message msg) {
    logDebug("handleMessage=" + msg.what);
    switch (msg.what) {
      case MSG_TERMINATE:
        // Ends handlerThread. destroy queues this behind the disconnect, so no later message on
        // this handler runs.
        handlerThread.getLooper().quit();
        break;
      case MSG_INIT:
        // Sent once from the constructor, so a resolution request reaches the controller as soon
        // as the thread starts.
        sendResolution();
        break;
      case MSG_AUTH: {
        AuthHandler auth = authenticator;
        String pass = password;
        int server = serverAddress;
        int local = localAddress;
        ShareLog.log("authenticate " + auth.running);
        // auth.running keeps a second MSG_AUTH from starting another attempt while one is in
        // progress.
        if (!auth.running) {
          auth.running = true;
          auth.serverAddress = server;
          DatagramSocket oldSocket = auth.receiveSocket;
          // The previous attempt's socket is closed before a new one replaces it. The new socket
          // binds to the local address on any free port.
          if (oldSocket != null && !oldSocket.isClosed()) {
            auth.receiveSocket.close();
          }
          try {
            InetSocketAddress address = new InetSocketAddress(ShareLog.intToIp(local), 0);
            auth.receiveSocket = new DatagramSocket(address);
            auth.receiveSocket.setReuseAddress(true);
            auth.receiveThread = auth.new AuthReceiver();
            auth.receiveThread.start();
            AuthRequestPacket request = new AuthRequestPacket(pass, local);
            int len = request.toBytes(auth.buffer);
            ShareLog.log("doAuthentication=" + request + ",server=" + server + " " + request.code);
            // The request is serialized into auth.buffer and then transformed in place over its
            // first len bytes before being sent to port 6777.
            PacketCipher.transform(auth.buffer, 0, len);
            InetAddress byName = InetAddress.getByName(ShareLog.intToIp(server));
            DatagramPacket datagram = new DatagramPacket(auth.buffer, len, byName, 6777);
            auth.receiveSocket.send(datagram);
          } catch (Exception e) {
            e.printStackTrace();
            ShareLog.log("authenticate " + e);
          }
          // 2秒内无结果则按网络错误处理
          auth.handler.sendEmptyMessageDelayed(AuthHandler.CMD_STOP, 2000L);
        }
        break;
      }
      case MSG_DO_CONNECT:
        doConnect();
        break;
      case MSG_DO_DISCONNECT:
        doDisconnect();
        break;
      case MSG_WMB_PING_TIMEOUT:
        onPingTimeout();
        break;
      case MSG_DO_SEND_INITCMD:
        doSendInitCmd();
        break;
      case MSG_DO_START_SHARE:
        doRequestResize();
        break;
      case MSG_DO_STOP_SHARE:
        doStopShare();
        break;
      case MSG_READY_TO_SHARE:
        // Posted by ProcessThread once the key checksum matches. It sets connect status 1 and
        // share status 4 on the service and broadcasts readiness with result 0.
        if (serviceHost != null) {
          MediaService service = (MediaService) serviceHost;
          service.shareMode = 1;
          ShareLog.log("onReadyToShare");
          service.serverInfo.setConnectStatus(1);
          service.serverInfo.setShareStatus(4);
          service.sendResultBroadcast("com.zalmetia.evlemex2.protocol.ready", 0);
        }
        break;
      case MSG_DO_RESIZE_SHARE:
        // arg1 is the frame rate that ProcessThread copied from the share-accepted reply.
        doStartShare(msg.arg1);
        break;
      case MSG_REBOOT_ENCODER:
        shareController.rebootEncoder();
        break;
      case MSG_DO_RORATE_CHANGE:
        if (shareController.sharing) {
          // 手机旋转后重新发送分辨率
          sendResolution();
        }
        break;
      case MSG_DO_SET_PHONE_NAME:
        sendCmdSetDevName();
        break;
      default:
        return false;
    }
    return false;
  }

  public static void logError(String m) {
    Log.e("EvleMex2", m);
  }

  public static void logDebug(String m) {
    Log.d("EvleMex2", m);
  }

  /**
   * The handler thread is started first because ShareController, AuthHandler and the session
   * Handler are all built on its looper. MSG_INIT is queued before the receiver is registered, so
   * the first resolution request precedes any rotation event.
   */
  public MirrorSession(Context ctx) {
    this.context = ctx;
    this.outPacket = new RequestReplyPacket(0);
    this.keyTransfer = new EncoderSettings();
    this.payloadQueue = new BufferPool(40, 2);
    this.inQueue = new PacketQueue();
    this.outQueue = new PacketQueue();

    handlerThread = new HandlerThread("EvleMex2");
    handlerThread.start();
    handlerThread.setName("EvleMex2");
    shareController = new ShareController(this.context, handlerThread.getLooper());
    authenticator = new AuthHandler(handlerThread);
    authenticator.listener = this;
    handler = new Handler(handlerThread.getLooper(), this);
    handler.sendEmptyMessage(MSG_INIT);

    // 设备中注册横竖屏变化监听
    IntentFilter filter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
    ctx.registerReceiver(rotationReceiver, filter);
  }

  //for ctrlsocket
  private void doSendInitCmd() {
    // Sends seven header-only packets, with command codes 4, 6, 8, 20, 23, 21 and 26 in that
    // order, each PacketHeader.PacketSize long because extLen is 0. Command 23 asks for the key
    // header, and its reply starts the download, so keyVerified is reset first. value is zeroed
    // once here; command 21 then writes the UDP port at offset 0, and command 26 overwrites the
    // same offset with localAddress.
    synchronized (this) {
      logDebug("doInitCommand starts");

      outPacket.ip = (byte) (localAddress & 0xff);
      outPacket.os = 4;
      outPacket.cmdType = 1;
      outPacket.reserve1 = 0;
      outPacket.reserve2 = 0;
      outPacket.extLen = 0;
      Arrays.fill(outPacket.value, (byte) 0);
      Arrays.fill(outPacket.extData, (byte) 0);
      keyVerified = false;

      // 任一报文取不到payload时停止发送后续报文
      outPacket.cmd = 4;
      // waitPayload returns null only when waitCancelled is set or the pool stays empty even after
      // its reset.
      Frame payload = waitPayload(PacketHeader.PacketSize);
      if (payload == null) {
        return;
      }
      outPacket.encode(payload.data);
      payload.length = PacketHeader.PacketSize;
      outQueue.put(payload);

      outPacket.cmd = 6;
      payload = waitPayload(PacketHeader.PacketSize);
      if (payload == null) {
        return;
      }
      outPacket.encode(payload.data);
      payload.length = PacketHeader.PacketSize;
      outQueue.put(payload);

      outPacket.cmd = 8;
      payload = waitPayload(PacketHeader.PacketSize);
      if (payload == null) {
        return;
      }
      outPacket.encode(payload.data);
      payload.length = PacketHeader.PacketSize;
      outQueue.put(payload);

      outPacket.cmd = 20;
      payload = waitPayload(PacketHeader.PacketSize);
      if (payload == null) {
        return;
      }
      outPacket.encode(payload.data);
      payload.length = PacketHeader.PacketSize;
      outQueue.put(payload);

      outPacket.cmd = 23;
      payload = waitPayload(PacketHeader.PacketSize);
      if (payload == null) {
        return;
      }
      outPacket.encode(payload.data);
      payload.length = PacketHeader.PacketSize;
      outQueue.put(payload);

      // 发送本地udp端口
      outPacket.cmd = 21;
      payload = waitPayload(PacketHeader.PacketSize);
      if (payload == null) {
        return;
      }
      byte[] portValue = outPacket.value;
      DatagramSocket udpSocket = udpSession.socket;
      // -1 is sent when the UDP socket does not exist. Otherwise the bound port, for example
      // 50000, is written as an int at value offset 0.
      int port = udpSocket != null ? udpSocket.getLocalPort() : -1;
      ShareLog.writeInt(portValue, 0, port);
      outPacket.encode(payload.data);
      payload.length = PacketHeader.PacketSize;
      outQueue.put(payload);

      // 发送本地ip
      outPacket.cmd = 26;
      payload = waitPayload(PacketHeader.PacketSize);
      if (payload != null) {
        ShareLog.writeInt(outPacket.value, 0, localAddress);
        outPacket.encode(payload.data);
        payload.length = PacketHeader.PacketSize;
        outQueue.put(payload);
      }
    }
  }

  /**
   * Binds the control socket to the local address on any port and connects to port 20000 with a
   * 1200 ms timeout. The worker threads and ProcessThread start next. The UDP session counts as
   * working only if its socket has a positive local port; only then are the init commands
   * scheduled 100 ms later and the first ping timeout armed. Otherwise the attempt is treated like
   * a socket exception.
   */
  private void doConnect() {
    boolean connected = true;
    try {
      controlSocket = new Socket();
      Log.d("EvleMex2", " LocalIp:" + localAddress + " " + ShareLog.intToIp(localAddress));
      InetSocketAddress local = new InetSocketAddress(ShareLog.intToIp(localAddress), 0);
      controlSocket.bind(local);
      InetSocketAddress remote = new InetSocketAddress(ShareLog.intToIp(serverAddress), 20000);
      controlSocket.connect(remote, 1200);

      sendThread = new SocketWorkerThread(controlSocket, payloadQueue, inQueue);
      sendThread.start();

      processThread = new ProcessThread(payloadQueue, inQueue, outQueue);
      processThread.start();

      udpSession = new UdpControlServer(localAddress, serverAddress);
      int port = udpSession.socket != null ? udpSession.socket.getLocalPort() : -1;
      if (port > 0) {
        udpSession.listener = this;
        udpSession.start();
        receiveThread = new SocketWorkerThread(controlSocket, udpSession, outQueue);
        receiveThread.start();
        handler.sendEmptyMessageDelayed(MSG_DO_SEND_INITCMD, 100);
        handler.sendEmptyMessageDelayed(MSG_WMB_PING_TIMEOUT, TIMOUT_DISCONNECT);
      } else {
        connected = false;
      }
    } catch (UnknownHostException e) {
      Log.d("EvleMex2", e.getMessage());
      connected = false;
    } catch (ConnectException e) {
      Log.d("EvleMex2", e.getMessage());
      connected = false;
    } catch (SocketTimeoutException e) {
      Log.d("EvleMex2", e.getMessage());
      connected = false;
    } catch (IOException e) {
      Log.d("EvleMex2", e.getMessage());
      connected = false;
    }
    if (!connected) {
      logDebug("contrlsocket failed");
      // Queued rather than called, so doDisconnect runs after this method returns. Because
      // disconnected is still false at that point, the full teardown runs, including the threads
      // already started above.
      handler.sendEmptyMessage(MSG_DO_DISCONNECT);
      if (serviceHost != null) {
        MediaService service = (MediaService) serviceHost;
        ShareLog.log("onConnectionFailed");
        service.shareMode = 0;
        service.serverInfo.setConnectStatus(0);
        service.sendResultBroadcast("com.zalmetia.evlemex2.protocol.result.connect", 1);
      }
    } else {
      if (serviceHost != null) {
        MediaService service = (MediaService) serviceHost;
        ShareLog.log("onConnectedToServer");
        //设置并传送phonename到服务端
        service.session.handler.sendEmptyMessage(MSG_DO_SET_PHONE_NAME);
        service.shareMode = 1;
        service.serverInfo.setPassword(service.session.password);
        service.serverInfo.setConnectStatus(1);
        service.sendResultBroadcast("com.zalmetia.evlemex2.protocol.result.connect", 0);
        ShareManager locks = service.locks;
        synchronized (locks) {
          WakeLockHolder wakeHolder = locks.wakeLockHolder;
          synchronized (wakeHolder) {
            // Created lazily as a PARTIAL_WAKE_LOCK (level 1) that is not reference counted, so
            // one release frees it however many acquires ran; it is only acquired when not already
            // held.
            if (wakeHolder.lock == null) {
              wakeHolder.lock = ((PowerManager) service.getSystemService("power"))
                  .newWakeLock(1, "" + service.getClass().getCanonicalName());
              wakeHolder.lock.setReferenceCounted(false);
            }
            PowerManager.WakeLock wakeLock = wakeHolder.lock;
            if (wakeLock != null) {
              try {
                if (!wakeLock.isHeld()) {
                  wakeHolder.lock.acquire();
                }
                ShareLog.log("power acquireLock:" + wakeHolder.lock.isHeld());
              } catch (Exception e) {
                ShareLog.log(e.toString());
              }
            }
          }
          WifiLockHolder wifiHolder = locks.wifiLockHolder;
          synchronized (wifiHolder) {
            if (wifiHolder.lock == null) {
              WifiManager wifiManager = (WifiManager) service.getSystemService("wifi");
              wifiManager.createWifiLock("" + service.getClass().getCanonicalName());
              // Mode 3 is WIFI_MODE_FULL_HIGH_PERF. Like the wake lock, the Wi-Fi lock is not
              // reference counted and is acquired only when not held.
              wifiHolder.lock = wifiManager.createWifiLock(3, "" + service.getClass().getCanonicalName());
              wifiHolder.lock.setReferenceCounted(false);
            }
            WifiManager.WifiLock wifiLock = wifiHolder.lock;
            if (wifiLock != null) {
              try {
                if (!wifiLock.isHeld()) {
                  wifiHolder.lock.acquire();
                }
                ShareLog.log("wifi lock acquire " + wifiHolder.lock.isHeld());
              } catch (Exception e) {
                ShareLog.log("" + e);
              }
            }
          }
        }
      }
    }
    // Cleared on both the success and the failure path.
    connecting = false;
    logDebug("connect done");
  }

  public final void doStopShare() {
    rotated = false;
    // The listener restarts a share when told; a disconnect without a share must start none.
    if (shareListener != null && sharing) {
      shareListener.onStatus(serverAddress, false);
    }
    // Stopping resets the controller to the default 1920x1080 size, but only if sharing was
    // active.
    if (sharing) {
      // Both value ints are zero. This method does not clear sharing; a later reserve2 == 2 reply
      // or doDisconnect does.
      sendCommand((byte) 2, 0, 0);
      Log.d("EvleMex2", "sm stopShare");
      shareController.maxWidth = 1920;
      shareController.maxHeight = 1080;
      shareController.handler.sendEmptyMessage(2);
    }
  }

  /**
   * Asks the controller to resize, then in its callback records the recorder size and, if not yet
   * sharing, sends command 5 with the packed size, command 23 to refetch the key header, and then
   * command 1 or 0 depending on rotated.
   */
  private void doRequestResize() {
    shareController.requestResize(new Runnable() {
      @Override public void run() {
        videoWidth = shareController.recorder.width;
        videoHeight = shareController.recorder.height;
        boolean isRotate = rotated;
        if (!sharing) {
          // Height goes in the high 16 bits and width in the low 16, with 1 at offset 4. For width
          // 1080 and height 1920 that is 1920 * 65536 + 1080 = 125830200.
          sendCommand((byte) 5, (videoHeight << 16) + videoWidth, 1);
          sendCommand((byte) 23, 0, 0);
          if (isRotate) {
            sendCommand((byte) 1, 0, 0);
          } else {
            sendCommand((byte) 0, 0, 0);
          }
        }
      }
    });
  }

  /**
   * Runs after the receiver accepts the share. Under the controller lock it starts a SenderThread
   * on the controller's video queue only if the controller is not already sharing, so a repeated
   * accept does not start a second sender. Controller message 3 is removed before it is resent, so
   * only one stays pending.
   */
  private void doStartShare(final int frameRate) {
    shareController.requestResize(new Runnable() {
      @Override public void run() {
        ShareController controller = MirrorSession.this.shareController;
        EncoderSettings settings = keyTransfer;
        int local = localAddress;
        int server = serverAddress;
        int rate = frameRate;
        synchronized (controller) {
          Log.d("EvleMex2", "sm start share frame_rate:" + rate + " sharing:" + controller.sharing);
          if (!controller.sharing) {
            controller.senderThread = new SenderThread(controller.videoQueue, local, server, settings,
                controller.videoOutBuffer);
            controller.senderThread.start();
            controller.scheduleHeartbeat();
            ScreenRecorder encoder = controller.recorder;
            // 帧率限制在8~60之间，未指定时为15
            if (rate <= 0) {
              rate = 15;
            } else if (rate >= 60) {
              rate = 60;
            } else if (rate < 8) {
              rate = 8;
            }
            encoder.frameRate = rate;
            controller.handler.removeMessages(3);
            controller.handler.sendEmptyMessage(3);
            controller.startAudio(local, server, settings);
            controller.handler.sendEmptyMessage(10);
          } else {
            ShareLog.log("has been started share");
          }
        }
      }
    });
  }

  /**
   * Ignored while a share is active or starting. Otherwise it stores the projection on the
   * recorder and the source as both the controller listener and callback. On API 29 and above it
   * also sets up audio capture from the projection, which the platform only allows from that
   * level.
   */
  public final void startShare(MediaProjection projection, ControlPayloadSource source, boolean rotate) {
    if ((!sharing) && (!startingShare)) {
      this.rotated = rotate;
      startingShare = true;
      stopRequested = false;
      callback = source;
      this.shareController.recorder.projection = projection;
      this.shareController.listener = source;
      if (Build.VERSION.SDK_INT >= 29) {
        this.shareController.recorder.initAudio(projection);
      }
      // A stop still waiting in the queue is dropped, so it cannot cancel this start after it
      // runs.
      handler.removeMessages(MSG_DO_STOP_SHARE);
      handler.sendEmptyMessage(MSG_DO_START_SHARE);
    } else {
      logDebug("already sharing =" + sharing + ",mDoingShare=" + startingShare);
    }
  }

  /**
   * Tears down in a fixed order. It cancels pending init, ready and timeout messages, stops the
   * share while the socket is still open, and closes the socket. It then shuts down the worker
   * threads, wakes ProcessThread, closes UDP and cleans up authentication. Finally it joins each
   * thread for up to one second, empties the queues, resets every flag and releases the locks.
   */
  private void doDisconnect() {
    ShareLog.log("doDisconnect");
    if (disconnected) {
      return;
    }

    handler.removeMessages(MSG_DO_SEND_INITCMD);
    handler.removeMessages(MSG_READY_TO_SHARE);
    handler.removeMessages(MSG_WMB_PING_TIMEOUT);

    doStopShare();
    try {
      controlSocket.close();
    } catch (Exception ignored) {
    }
    //如果有开启
    if (receiveThread != null) receiveThread.shutdown();
    //如果有开启
    if (sendThread != null) sendThread.shutdown();
    if (processThread != null) {
      processThread.running = false;
      // ProcessThread may be blocked on inQueue.poll with a very long wait. A frame with null data
      // makes that poll return, and with running already false the loop then exits.
      Frame frame = new Frame();
      frame.data = null;
      processThread.inQueue.put(frame);
    }

    //如果有开启
    if (udpSession != null) {
      synchronized (udpSession) {
        if (udpSession.running) {
          udpSession.running = false;
        }
        DatagramSocket udpSocket = udpSession.socket;
        if (udpSocket != null) {
          udpSocket.close();
        }
      }
    }

    if (authenticator != null) {
      authenticator.cleanup();
    }

    // Each join waits at most one second. The catch also covers a thread that was never created
    // because the connection failed early.
    try {
      if (receiveThread != null) {
        receiveThread.join(1000);
      }
    } catch (Exception ignored) {
    }
    try {
      sendThread.join(1000);
    } catch (Exception ignored) {
    }
    try {
      processThread.join(1000);
    } catch (Exception ignored) {
    }

    // The queues are emptied before the flags are reset, so the next connect starts with no stale
    // frames.
    payloadQueue.reset();
    inQueue.clear();
    outQueue.clear();

    // disconnected goes back to true here, which is what lets connect run again.
    disconnected = true;
    waitCancelled = false;
    connecting = false;
    keyVerified = false;
    sharing = false;
    startingShare = false;
    stopRequested = false;

    logDebug("disconnect done");
    if (serviceHost != null) {
      MediaService service = (MediaService) serviceHost;
      service.shareMode = 0;
      service.sharing = false;
      service.serverInfo.setConnectStatus(0);
      ShareLog.log("onDisconnectedToServer");
      service.updateNotification(service.sharing);
      service.sendResultBroadcast("com.zalmetia.evlemex2.protocol.disconnect", 0);
      ShareManager locks = service.locks;
      synchronized (locks) {
        WakeLockHolder wakeHolder = locks.wakeLockHolder;
        synchronized (wakeHolder) {
          try {
            PowerManager.WakeLock wakeLock = wakeHolder.lock;
            if (wakeLock != null && wakeLock.isHeld()) {
              wakeHolder.lock.release();
            }
          } catch (Exception e) {
            ShareLog.log(e.toString());
          }
        }
        WifiLockHolder wifiHolder = locks.wifiLockHolder;
        synchronized (wifiHolder) {
          try {
            WifiManager.WifiLock wifiLock = wifiHolder.lock;
            if (wifiLock != null) {
              if (wifiLock.isHeld()) {
                wifiHolder.lock.release();
              }
              ShareLog.log("wifi lock release");
            }
          } catch (Exception e) {
            ShareLog.log("" + e);
          }
        }
      }
    }
  }

  /**
   * Returns false and changes nothing unless the session is disconnected. Otherwise serviceHost is
   * replaced, and authentication or a direct connect is queued on the handler thread.
   */
  public final boolean connect(MediaService connectionHandler, boolean authenticate) {
    if (disconnected) {
      disconnected = false;
      connecting = true;
      logDebug("connecting to " + serverAddress + ",pass=***,name=" + devName + " " + authenticate);
      serviceHost = connectionHandler;
      handler.sendEmptyMessage(authenticate ? MSG_AUTH : MSG_DO_CONNECT);
      return true;
    }
    logDebug("already connect to " + serverAddress);
    return false;
  }

  /**
   * Sends controller message 5 with a target size chosen by the real display orientation and a
   * Runnable in obj. The Runnable reads the recorder size and reports it with command 5, but only
   * while sharing.
   */
  public final void sendResolution() {
    Runnable sender = new Runnable() {
      @Override public void run() {
        videoWidth = shareController.recorder.width;
        videoHeight = shareController.recorder.height;
        logDebug("##send mVideoWidth=" + videoWidth + ",mVideoHeight=" + videoHeight + " " + sharing);
        if (sharing) {
          sendCommand((byte) 5, (videoHeight << 16) + videoWidth, 1);
        }
      }
    };
    DisplayMetrics metrics = new DisplayMetrics();
    ((WindowManager) shareController.context.getSystemService("window")).getDefaultDisplay().getRealMetrics(metrics);
    ShareLog.log("screen w=" + metrics.widthPixels + ",h=" + metrics.heightPixels);
    Message message = Message.obtain();
    // A portrait screen such as 1080 x 2400 gets arg1 1080 and arg2 1920; a landscape one gets
    // 1920 and 1080.
    if (metrics.widthPixels < metrics.heightPixels) {
      message.arg1 = 1080;
      message.arg2 = 1920;
    } else {
      message.arg1 = 1920;
      message.arg2 = 1080;
    }
    message.what = 5;
    message.obj = sender;
    shareController.handler.sendMessage(message);
  }

  /**
   * Acts only while connecting. Success queues the TCP connect. Failure resets the flags and
   * broadcasts result 2; a stop, such as the two-second limit, broadcasts result 1. Any other
   * result value is ignored.
   */
  public final void onAuthResult(int result) {
    logDebug("onFinishAuthentication=" + result);
    if (connecting) {
      if (AuthHandler.CMD_SUCCESS == result) {
        handler.sendEmptyMessage(MSG_DO_CONNECT);
      } else if (AuthHandler.CMD_FAILURE == result) {
        disconnected = true;
        connecting = false;
        MediaService service = (MediaService) serviceHost;
        ShareLog.log("onPasswordNotMatch");
        service.shareMode = 0;
        service.serverInfo.setConnectStatus(0);
        service.sendResultBroadcast("com.zalmetia.evlemex2.protocol.result.connect", 2);
      } else if (AuthHandler.CMD_STOP == result) {
        disconnected = true;
        connecting = false;
        MediaService service = (MediaService) serviceHost;
        ShareLog.log("onConnectionFailed");
        service.shareMode = 0;
        service.serverInfo.setConnectStatus(0);
        service.sendResultBroadcast("com.zalmetia.evlemex2.protocol.result.connect", 1);
      }
    }
  }

  /**
   * Sends command 7 carrying devName, which is encoded with the platform default charset and split
   * across value and then extData.
   */
  private void sendCmdSetDevName() {
    synchronized (this) {
      logDebug("setDevName");
      outPacket.ip = (byte) (localAddress & 0xff);
      outPacket.os = 4;
      outPacket.cmdType = 1;
      outPacket.cmd = 7;
      outPacket.reserve1 = 0;
      outPacket.reserve2 = 0;
      Arrays.fill(outPacket.value, (byte) 0);
      Arrays.fill(outPacket.extData, (byte) 0);
      byte[] nameBytes = devName.getBytes();
      int len = nameBytes.length;
      // With V bytes in value and E in extData, a name of V + 5 bytes gets extLen 5 and a frame of
      // PacketSize + 5 bytes. A name longer than V + E is cut to V + E, with extLen E.
      if (len > outPacket.value.length + outPacket.extData.length) {
        len = outPacket.value.length + outPacket.extData.length;
        outPacket.extLen = outPacket.extData.length;
      } else if (len > outPacket.value.length) {
        // 存在extData的字段
        outPacket.extLen = len - outPacket.value.length;
      }

      Frame payload = waitPayload(PacketHeader.PacketSize + outPacket.extLen);
      if (payload != null) {
        if (len > outPacket.value.length) {
          System.arraycopy(nameBytes, 0, outPacket.value, 0/*position*/, outPacket.value.length);
          System.arraycopy(nameBytes, outPacket.value.length, outPacket.extData,
              0/*position*/, outPacket.extLen);
          outPacket.encode(payload.data);
        } else {
          System.arraycopy(nameBytes, 0, outPacket.value, 0, len);
          outPacket.encode(payload.data);
        }
        payload.length = PacketHeader.PacketSize + outPacket.extLen;
        outQueue.put(payload);
      } else {
        logDebug("setDevName get payload failed");
      }
    }
  }

  /**
   * Consumes inbound frames from inQueue. cmdType 3 requests are answered with cmdType 4, replies
   * to this side's commands arrive as cmdType 2, and cmdType 5 requests are answered with cmdType
   * 6. Every frame taken from the queue, including the null-data wake-up frame, is released before
   * the next poll.
   */
  public final class ProcessThread extends Thread {
    public BufferPool payloadQueue;
    public PacketQueue inQueue;
    public PacketQueue outQueue;
    public boolean running = true;

    public ProcessThread(BufferPool payloadQueue, PacketQueue inQueue, PacketQueue outQueue) {
      this.payloadQueue = payloadQueue;
      this.inQueue = inQueue;
      this.outQueue = outQueue;
    }

    /**
     * Works like waitPayload but gives up as soon as running turns false. It polls every 10 ms;
     * after about one second it resets the whole pool and tries once more. If no frame is
     * obtained, the reply is dropped.
     */
    public final void sendResponse(RequestReplyPacket reply) {
      int length = PacketHeader.PacketSize + reply.extLen;
      long startTime = System.currentTimeMillis();
      Frame payload = null;
      while (running) {
        payload = payloadQueue.poll(length);
        if (payload == null) {
          try {
            Thread.sleep(10);
          } catch (InterruptedException ignored) {
          }
          if (System.currentTimeMillis() > startTime + 1000) {
            logError("ProcessThread wait payload timeout");
            logError("dump payload=" + payloadQueue);
            payloadQueue.reset();
            payload = payloadQueue.poll(length);
            break;
          }
        } else {
          break;
        }
      }
      if (payload != null) {
        reply.encode(payload.data);
        payload.length = length;
        outQueue.put(payload);
      }
    }

    @Override public final void run() {
      setName("ProcessThread");
      logDebug("ProcessThread running");
      RequestReplyPacket packet = new RequestReplyPacket(0);
      RequestReplyPacket reply = new RequestReplyPacket(1);
      while (running) {
        Frame payload = inQueue.poll(1000 * 3600);
        // A null result means the wait elapsed with nothing queued; the loop then checks running
        // again.
        if (payload == null) {
          continue;
        }
        if (payload.data == null) {
          Log.d("EvleMex2", "ProcessThread payload is null");
          payload.release(false);
          continue;
        }
        // Removing the pending timeout first leaves exactly one scheduled after each packet.
        handler.removeMessages(MSG_WMB_PING_TIMEOUT);
        // 6秒内没有再收到数据则按超时处理
        handler.sendEmptyMessageDelayed(MSG_WMB_PING_TIMEOUT, TIMOUT_DISCONNECT);
        packet.parse(payload.data);
        if (packet.cmdType == 3) {
          if (packet.cmd != 0) {
            logDebug("get 2WMT=" + packet);
          }
          // reserve1 and reserve2 echo the sender's ip and the request's cmd so the receiver can
          // match the answer. Unknown commands are answered with cmd 0.
          reply.ip = (byte) (localAddress & 0xff);
          reply.os = 4;
          reply.cmdType = 4;
          reply.cmd = 1;
          reply.reserve1 = packet.ip;
          reply.reserve2 = packet.cmd;
          reply.extLen = 0;
          Arrays.fill(reply.value, (byte) 0);
          Arrays.fill(reply.extData, (byte) 0);
          switch (packet.cmd) {
            case 0: {
              // A ping echoes the int read at request value offset 1 into reply value offset 4.
              int pingValue = ShareLog.readInt(packet.value, 1);
              ShareLog.writeInt(reply.value, 4, pingValue);
            }
            break;
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 14:
            case 17:
            case 18:
            case 19:
            case 20:
            case 22:
              break;
            case 3:
            case 16: {
              PackageManager pm = context.getPackageManager();
              try {
                String versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
                byte[] versionBytes = versionName.getBytes();
                // The app's version name is cut to the size of value, and a lookup failure leaves
                // value zeroed.
                int length = versionBytes.length > reply.value.length ? reply.value.length : versionBytes.length;
                System.arraycopy(versionBytes, 0, reply.value, 0/*position*/, length);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
            break;
            case 15:
              reply.value[0] = 18;
              break;
            case 12: {
              logDebug("status:" + packet.value[1]);
              // Value byte 1 equal to 16 means active. During a share, inactive queues a stop,
              // while active marks the session rotated, sends command 1 and reports true. Outside
              // a share, the status is only reported.
              boolean active = 16 == packet.value[1];
              if ((sharing || startingShare)) {
                if (!active) {
                  handler.sendEmptyMessage(MSG_DO_STOP_SHARE);
                } else {
                  rotated = true;
                  sendCommand((byte) 1, 0, 0);
                  if (shareListener != null) {
                    shareListener.onStatus(serverAddress, true);
                  }
                }
              } else if (shareListener != null) {
                shareListener.onStatus(serverAddress, active);
              }
            }
            break;
            case 21: {
              logDebug("sursor status:" + packet.value[0]);
              // Value byte 0 equal to 0 sets rotated, and any other value clears it; the new state
              // is reported to shareListener.
              if (packet.value[0] == 0) {
                rotated = true;
              } else {
                rotated = false;
              }
              if (shareListener != null) {
                shareListener.onStatus(serverAddress, rotated);
              }
              break;
            }
            case 23: {
              // Answers with the UDP port in the same layout as init command 21.
              byte[] portValue = reply.value;
              DatagramSocket udpSocket = udpSession.socket;
              int port = udpSocket != null ? udpSocket.getLocalPort() : -1;
              ShareLog.writeInt(portValue, 0, port);
            }
            break;
            default:
              reply.cmd = 0;
              break;
          }
          // The reply goes out first, so the device name packet follows the answer to command 15.
          // sendCmdSetDevName locks the session, so it does not interleave with senders on the
          // handler thread.
          sendResponse(reply);
          if (packet.cmd == 15) {
            sendCmdSetDevName();
          }
        } else if (packet.cmdType == 2) {
          // reserve2 is the field that replies built here fill with the request's cmd, and the
          // branches below test it against the codes this side sends, such as 0 or 1 for a share,
          // 2, 3, 23 and 24.
          reply.parse(payload.data);
          if (0 == reply.reserve2 || 1 == reply.reserve2) {
            // Accepted: the share moves from starting to sharing, and doStartShare is queued with
            // the frame rate from value byte 1.
            if (reply.cmd == 1) {
              startingShare = false;
              sharing = true;
              Message message = Message.obtain();
              message.what = MSG_DO_RESIZE_SHARE;
              if (reply.value.length >= 2) {
                message.arg1 = reply.value[1];
              } else {
                message.arg1 = 0;
              }
              ShareLog.log("CMD_PC2WMB_SHARE_SCREEN " + message.arg1);
              handler.sendMessage(message);
              if (callback != null) {
                ((MediaService) callback).setShareStatus(true);
              }
            } else if (reply.cmd == 0) {
              int errorCmd = ShareLog.readInt(reply.value, 0);
              // Error 24 ends the share attempt and is reported to the service. Any other error
              // starts the retry chain through ackPending and command 3.
              if (errorCmd == 24) {
                Log.d("EvleMex2", "jdoe -onFailedToShare");
                if (callback != null) {
                  MediaService service = (MediaService) callback;
                  service.sharing = false;
                  service.serverInfo.setShareStatus(2);
                  service.updateNotification(false);
                  service.sendResultBroadcast("com.zalmetia.evlemex2.protocol.result.share", 1);
                }
                startingShare = false;
                sharing = false;
              } else {
                ackPending = true;
                sendCommand((byte) 3, 0, 0);
              }
            } else {
              // Any other result ends the attempt, but the service is told only when encryptMode
              // is 2.
              startingShare = false;
              sharing = false;
              Log.d("EvleMex2", "jdoe - onFailedToShare 222 ,rp.code:" + reply.cmd);
              if (keyTransfer != null) {
                if (keyTransfer.encryptMode == 2) {
                  if (callback != null) {
                    MediaService service = (MediaService) callback;
                    service.sharing = false;
                    service.serverInfo.setShareStatus(2);
                    service.updateNotification(false);
                    service.sendResultBroadcast("com.zalmetia.evlemex2.protocol.result.share", 1);
                  }
                }
              }
            }
          } else if (3 == reply.reserve2) {
            // Trace of the retry chain: an error reply other than 24 sets ackPending and sends 3.
            // Its reply lands here and, while startingShare, sends 2 with the int from offset 4.
            // The reply to 2 then clears ackPending below and resends 0.
            if (startingShare) {
              int stopValue = ShareLog.readInt(reply.value, 4);
              sendCommand((byte) 2, stopValue, 0);
            }
          } else if (2 == reply.reserve2) {
            if (ackPending) {
              ackPending = false;
              if (startingShare) {
                sendCommand((byte) 0, 0, 0);
              }
            } else {
              startingShare = false;
              sharing = false;
              if (callback != null) {
                ((MediaService) callback).setShareStatus(false);
              }
            }
          } else if (23 == reply.reserve2) {
            EncoderSettings keyInfo = keyTransfer;
            // Key header layout in value: version at 0, length at 2, flags at 4, encryption mode
            // at byte 7 and checksum at 8.
            keyInfo.keyVersion = ShareLog.readShort(reply.value, 0);
            keyInfo.keyLength = ShareLog.readShort(reply.value, 2);
            keyInfo.keyFlags = ShareLog.readShort(reply.value, 4);
            keyInfo.encryptMode = reply.value[7];
            keyInfo.checksum = ShareLog.readShort(reply.value, 8);

            if (!keyVerified) {
              if (keyTransfer.keyLength < 0) {
                logError("invalid rsa key length " + keyTransfer.keyLength);
              } else {
                keyTransfer.offset = 0;
                keyTransfer.keyBuffer = new byte[keyTransfer.keyLength];
                logDebug(keyTransfer.toString());

                // The first request is command 24 with offset 0 and size min(keyLength,
                // available), where available is the combined size of value and extData.
                int available = reply.value.length + reply.extData.length;
                // 当key的大小超过一个包可容纳的大小时分段读取
                if (keyTransfer.keyLength > available) {
                  sendCommand((byte) 24, 0, available);
                } else {
                  sendCommand((byte) 24, 0,
                      keyTransfer.keyLength);
                }
              }
            }
          } else if (24 == reply.reserve2) {
            if (reply.cmd == 1) {
              // 实际存放的size
              int available = reply.value.length + reply.extData.length;
              EncoderSettings keyInfo = keyTransfer;
              // With A bytes per reply, a key of 2A + 10 bytes is requested as (0, A), then (A,
              // A), then (2A, 10); the last reply falls to the else branch, which takes only the
              // 10 remaining bytes.
              int remain = keyInfo.keyLength - keyInfo.offset;
              if (remain > available) {
                keyInfo.append(reply.value, reply.value.length);
                keyTransfer.append(reply.extData, reply.extLen);
                keyInfo = keyTransfer;
                remain = keyInfo.keyLength - keyInfo.offset;
                if (remain > available) {
                  sendCommand((byte) 24, keyTransfer.offset, available);
                } else {
                  sendCommand((byte) 24, keyTransfer.offset, remain);
                }
              } else {
                if (remain > reply.value.length) {
                  keyInfo.append(reply.value, reply.value.length);
                  keyTransfer.append(reply.extData, remain - reply.value.length);
                } else {
                  keyInfo.append(reply.value, remain);
                }
                // verify checksum
                int i = 0;
                int sum = 0;
                while (i < keyTransfer.keyBuffer.length) {
                  sum += keyTransfer.keyBuffer[i];
                  i++;
                }
                if ((short) (sum & 0xffff) == keyTransfer.checksum) {
                  keyVerified = true;
                  handler.sendEmptyMessage(MSG_READY_TO_SHARE);
                } else {
                  logError("rsa key checksum is not match");
                  sendCommand((byte) 23, 0, 0);
                }
              }
            } else {
              logError("read rsa key error");
              sendCommand((byte) 23, 0, 0);
            }
          } else if (6 == reply.reserve2) {
            // The version is value up to its first zero byte, followed by extData up to extLen,
            // capped at the extData size.
            int end = 0;
            while (end < reply.value.length && reply.value[end] != 0) {
              end++;
            }
            String version = new String(reply.value, 0, end);
            logDebug("wmb version=" + version + " extLen=" + reply.extLen + " ");
            if (shareListener != null) {
              int extLen = reply.extLen > reply.extData.length ? reply.extData.length : reply.extLen;
              shareListener.onVersion(version + new String(reply.extData, 0, extLen), serverAddress);
            }
          } else if (8 == reply.reserve2) {
            int end = 0;
            while (end < reply.value.length && reply.value[end] != 0) {
              end++;
            }
            String wmbType = new String(reply.value, 0, end);
            logDebug("wmb type=" + wmbType);
            if (shareListener != null) {
              shareListener.onWmbType(wmbType, serverAddress);
            }
          } else if (22 == reply.reserve2) {
            String hostName;
            // With an ext part, the name is all of value followed by the ext bytes; otherwise it
            // is value up to its first zero byte.
            if (reply.extLen > 0) {
              byte[] nameBytes = new byte[reply.value.length + reply.extLen];
              System.arraycopy(reply.value, 0/*position*/, nameBytes, 0, reply.value.length);
              int extLen = reply.extLen > reply.extData.length ? reply.extData.length : reply.extLen;
              System.arraycopy(reply.extData, 0/*position*/, nameBytes, reply.value.length, extLen);
              hostName = new String(nameBytes);
            } else {
              int end = 0;
              while (end < reply.value.length && reply.value[end] != 0) {
                end++;
              }
              hostName = new String(reply.value, 0, end);
            }
            logDebug("wmb host name=" + hostName);
            if (shareListener != null) {
              shareListener.onHostName(hostName, serverAddress);
            }
          }
        } else if (packet.cmdType == 5) {
          reply.ip = (byte) (localAddress & 0xff);
          reply.os = 4;
          reply.cmdType = 6;
          reply.cmd = 1;
          reply.reserve1 = packet.ip;
          reply.reserve2 = packet.cmd;
          reply.extLen = 0;
          Arrays.fill(reply.value, (byte) 0);
          Arrays.fill(reply.extData, (byte) 0);
          // Command 13 gets a plain reply with no action, and command 6 gets no reply at all.
          // Command 3 stops any share, 4 changes rate and size, and 8 disconnects.
          if (packet.cmd != 13) {
            switch (packet.cmd) {
              case 0:
              case 1:
              case 2:
              case 5:
              case 7:
                break;
              case 3:
                if (sharing || startingShare) {
                  handler.sendEmptyMessage(MSG_DO_STOP_SHARE);
                }
                break;
              case 4: {
                // The frame rate is a signed byte, and width and height are shorts at value
                // offsets 2 and 4. A zero width or height leaves the encoder unchanged.
                byte frameRate = packet.value[0];
                ShareLog.log("CMD_WMB2PC_REQUEST_KEY_FRAME mSharing=" + sharing + " framerate=" + frameRate);
                if (sharing) {
                  short width = ShareLog.readShort(packet.value, 2);
                  short height = ShareLog.readShort(packet.value, 4);
                  ShareLog.log("requestIFrameCmd frate=" + frameRate + " width:" + width
                      + " height:" + height);
                  if (width != 0 && height != 0) {
                    ScreenRecorder encoder = shareController.recorder;
                    // 帧率限制在8~60之间，未指定时为15
                    byte rate = 15;
                    if (frameRate > 0) {
                      // Traced: 90 becomes 60, 5 becomes 8, 0 or a negative value becomes 15, and
                      // 24 stays 24.
                      rate = frameRate >= 60 ? (byte) 60 : frameRate < 8 ? (byte) 8 : frameRate;
                    }
                    encoder.frameRate = rate;
                    // The renderer that paces the frames to the clamped rate is updated
                    // only when its rate differs, so repeated requests at the same rate leave it
                    // alone.
                    EglRenderer renderer = encoder.renderer;
                    if (renderer != null && renderer.frameRate != encoder.frameRate) {
                      renderer.setFrameRate(encoder.frameRate);
                    }
                    Message message = Message.obtain();
                    message.arg1 = width;
                    message.arg2 = height;
                    // Controller message 6 carries the requested width in arg1 and height in arg2.
                    message.what = 6;
                    shareController.handler.sendMessage(message);
                  }
                }
              }
              break;
              case 6:
                break;
              case 8:
                handler.sendEmptyMessage(MSG_DO_DISCONNECT);
                break;
              default:
                Log.i("EvleMex2", "jdoe - rp.code :" + packet.cmd);
                reply.cmd = 0;
                break;
            }
          }
          if (packet.cmd != 6) sendResponse(reply);
        }
        payload.release(false);
      }
      logDebug("ProcessThread exit");
    }
  }

  /**
   * 反复查询阻塞获取packet
   *
   * @param length 包长（头）
   * @return 包
   */
  public final Frame waitPayload(int length) {
    long startTime = System.currentTimeMillis();
    Frame payload = null;
    for (; ; ) {
      while (!waitCancelled) {
        payload = payloadQueue.poll(length);
        if (payload == null) {
          try {
            Thread.sleep(10);
          } catch (InterruptedException ignored) {
          }
          //如果当前时间超过设定时间
          if (System.currentTimeMillis() > startTime + 1000) {
            logError("wait payload timeout");
            logError("dump payload=" + payloadQueue);
            payloadQueue.reset();
            //重新取包
            payload = payloadQueue.poll(length);
            break;
          }
        } else {
          break;
        }
      }
      break;
    }
    return payload;
  }

  /**
   * 发送指令
   *
   * @param code 指令码
   * @param v1 写入value偏移0处的值
   * @param v2 写入value偏移4处的值
   */
  public final synchronized void sendCommand(byte code, int v1, int v2) {
    outPacket.ip = (byte) (localAddress & 0xff);
    outPacket.os = 4;
    outPacket.cmdType = 1;
    outPacket.cmd = code;
    outPacket.reserve1 = 0;
    outPacket.reserve2 = 0;
    outPacket.extLen = 0;
    Arrays.fill(outPacket.value, (byte) 0);
    ShareLog.writeInt(outPacket.value, 0, v1);
    ShareLog.writeInt(outPacket.value, 4, v2);
    Frame payload = waitPayload(PacketHeader.PacketSize);
    if (payload != null) {
      outPacket.encode(payload.data);
      payload.length = PacketHeader.PacketSize;
      outQueue.put(payload);
    } else {
      logError("failed to send cmd type=" + outPacket.cmdType + ",code=" + code);
    }
  }

  /**
   * 服务端超时未响应：断开连接并释放锁
   */
  private void onPingTimeout() {
    // The disconnect is queued, so it runs after this handler finishes. The size reset and lock
    // releases here run first, and doDisconnect later only releases locks that are still held.
    handler.sendEmptyMessage(MSG_DO_DISCONNECT);
    shareController.maxWidth = 1920;
    shareController.maxHeight = 1080;
    if (serviceHost != null) {
      MediaService service = (MediaService) serviceHost;
      service.shareMode = 0;
      service.sharing = false;
      service.serverInfo.setShareStatus(2);
      service.serverInfo.setConnectStatus(0);
      ShareLog.log("onServerTimeout");
      service.updateNotification(service.sharing);
      service.sendResultBroadcast("com.zalmetia.evlemex2.protocol.disconnect", 0);
      ShareManager locks = service.locks;
      synchronized (locks) {
        WakeLockHolder wakeHolder = locks.wakeLockHolder;
        synchronized (wakeHolder) {
          try {
            PowerManager.WakeLock wakeLock = wakeHolder.lock;
            if (wakeLock != null && wakeLock.isHeld()) {
              wakeHolder.lock.release();
            }
          } catch (Exception e) {
            ShareLog.log(e.toString());
          }
        }
        WifiLockHolder wifiHolder = locks.wifiLockHolder;
        synchronized (wifiHolder) {
          try {
            WifiManager.WifiLock wifiLock = wifiHolder.lock;
            if (wifiLock != null) {
              if (wifiLock.isHeld()) {
                wifiHolder.lock.release();
              }
              ShareLog.log("wifi lock release");
            }
          } catch (Exception e) {
            ShareLog.log("" + e);
          }
        }
      }
    }
    logDebug("onWmbTimeout");
  }

  /**
   * 通过handler删除所有MSG_DO_START_SHARE，发送MSG_DO_STOP_SHARE
   */
  public final synchronized void requestStop() {
    // Fires once per share: stopRequested stays set until startShare or doDisconnect clears it. A
    // start still queued is removed, so it cannot run after the stop.
    if (!stopRequested && (sharing || startingShare)) {
      stopRequested = true;
      handler.removeMessages(MSG_DO_START_SHARE);
      handler.sendEmptyMessage(MSG_DO_STOP_SHARE);
    }
  }

  /**
   * Ends the session for good when the service is destroyed: disconnects, quits the handler
   * thread and unregisters the rotation receiver.
   */
  public final void destroy() {
    context.unregisterReceiver(rotationReceiver);
    // Queued rather than run here, so the disconnect executes on the handler thread after any
    // messages already pending.
    handler.sendEmptyMessage(MSG_DO_DISCONNECT);
    // Queued from the handler thread after the disconnect, so the controller's stop message sent
    // by it still runs before the looper quits.
    handler.post(new Runnable() {
      @Override public void run() {
        handler.sendEmptyMessage(MSG_TERMINATE);
      }
    });
  }
}
