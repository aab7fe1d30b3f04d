/*
 * Finds devices on the local network by sending a search request by multicast and by broadcast,
 * and collecting the replies. Every command runs on the HandlerThread started in the constructor.
 * CMD_INIT takes the Wi-Fi multicast lock, opens both sockets and starts one receiver per socket.
 * CMD_MULTICAST and CMD_BROADCAST send a request, CMD_STOP and CMD_CANCEL end the search, and
 * CMD_RELEASE quits the looper. The receivers loop only while searching is true, so it must be set
 * before CMD_INIT runs. Each decoded code 514 reply goes to addDevice, which keeps one entry per
 * sender IP and tells the listener.
 */
package app.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import androidx.activity.ShareLog;

import com.core.appliction.MyApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;

import network.MulticastLockManager;
import protocol.DeviceInfo;
import protocol.PacketCipher;

public final class DiscoveryHandler implements Handler.Callback
{
  private static final String TAG = "EvleMex2";
  public static final int CMD_MULTICAST = 16;
  public static final int CMD_BROADCAST = 17;
  public static final int CMD_STOP = 18;
  public static final int CMD_CANCEL = 19;
  private static final int CMD_RELEASE = 256;
  /**
   * Filled by addDevice with one entry per sender IP and passed whole to the listener by
   * finishSearch(true).
   */
  public ArrayList<DeviceInfo> devices = new ArrayList<>();

  /**
   * Reused by both send commands, which run one after another on the handler thread.
   */
  public byte[] buffer = new byte[1024];
  public HandlerThread handlerThread;
  public Handler handler;
  public DiscoveryListener listener;
  public DatagramSocket broadcastSocket;
  public MulticastSocket multicastSocket;
  public InetAddress multicastAddress;
  public String customer;
  public BroadcastReceiverThread broadCastThread;
  public MulticastReceiver multiCastThread;
  public boolean searching = false;
  public static final int CMD_INIT = 0;

  public DiscoveryHandler()
  {
    this.handlerThread = new HandlerThread(TAG);
    // The thread is started before getLooper is called, because the looper exists only once the
    // thread runs.
    this.handlerThread.start();
    this.handlerThread.setName("discovery");
    this.handler = new Handler(this.handlerThread.getLooper(), this);
  }

  @Override
  public final boolean handleMessage(Message msg) {
    switch (msg.what) {
      case CMD_BROADCAST:
        try {
          int localIp = ShareLog.ipToInt(ShareLog.getWifiIp(MyApplication.appContext));
          SearchRequestPacket request = new SearchRequestPacket(customer, localIp);
          // The request is written into the shared buffer and encoded in place over exactly its
          // size, then sent to the subnet broadcast address on port 8889.
          int size = request.toBytes(buffer);
          Log.d("EvleMex2", "doBroadcast=" + request + " localip:" + ShareLog.getWifiIp(MyApplication.appContext));
          PacketCipher.transform(this.buffer, 0, size);
          DatagramPacket packet = new DatagramPacket(this.buffer, size, InetAddress.getByName(ShareLog.getBroadcastAddress(MyApplication.appContext)), 8889);
          this.broadcastSocket.send(packet);
        } catch (Exception e) {
          e.printStackTrace();
        }

        break;
      case CMD_STOP:
        // CMD_STOP reports the collected list to the listener; CMD_CANCEL ends the search without
        // reporting.
        finishSearch(true);
        break;
      case CMD_CANCEL:
        finishSearch(false);
        break;
      case CMD_RELEASE:
        // Afterwards handler is null, so no further commands can be posted through this instance.
        this.handlerThread.getLooper().quit();
        this.handlerThread = null;
        this.handler = null;
        break;

      case CMD_INIT: {
        // Android delivers multicast packets over Wi-Fi only while this lock is held. It is
        // created once in the shared manager and is not reference counted, so a single release
        // drops it however often it was acquired.
        MulticastLockManager multicastLock = MulticastLockManager.getInstance();
        Context context = MyApplication.appContext;
        synchronized (multicastLock) {
          if (multicastLock.lock == null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String lockTag = "multicast-" + context.getClass().getCanonicalName();
            multicastLock.lock = wifiManager.createMulticastLock(lockTag);
            multicastLock.lock.setReferenceCounted(false);
          }
          if (multicastLock.lock != null) {
            try {
              if (!multicastLock.lock.isHeld()) {
                multicastLock.lock.acquire();
              }
              ShareLog.log("#######MulticastLock lock acquire " + multicastLock.lock.isHeld());
            } catch (Exception e) {
              ShareLog.log("acquireMulticastLock:" + e);
            }
          }
        }

        InetSocketAddress bindAddress;
        // Binding to the Wi-Fi address with port 0 picks a free port on that interface; with no
        // Wi-Fi address the sockets bind to the wildcard address.
        String wifiIp = ShareLog.getWifiIp(MyApplication.appContext);
        if (wifiIp != null)
          bindAddress = new InetSocketAddress(wifiIp, 0);
        else
          bindAddress = null;
        try
        {
          // The group can be overridden by the evlemex.multicast system property; the TTL of 3
          // below limits how many router hops requests travel.
          this.multicastAddress = InetAddress.getByName(System.getProperty("evlemex.multicast", "239.1.1.1"));
          if (bindAddress != null)
            this.multicastSocket = new MulticastSocket(bindAddress);
          else
            this.multicastSocket = new MulticastSocket();
          this.multicastSocket.setTimeToLive(3);
          log("multicastSocket ttl=" + this.multicastSocket.getTimeToLive() + " " + wifiIp);
          this.multicastSocket.joinGroup(this.multicastAddress);
          this.multiCastThread = new MulticastReceiver();
          this.multiCastThread.start();
        }
        catch (Exception e) {
          e.printStackTrace();
          ShareLog.log("initSearch1: " + e);
        }

        // Each socket is set up in its own try block, so a multicast failure still lets broadcast
        // discovery start.
        try {
          if (bindAddress != null)
            this.broadcastSocket = new DatagramSocket(bindAddress);
          else
            this.broadcastSocket = new DatagramSocket();
          this.broadcastSocket.setBroadcast(true);
          log("broadcastSocket ttl=" + (this.multicastSocket != null ? this.multicastSocket.getTimeToLive() : -1) + " ip=" + wifiIp);
          this.broadCastThread = new BroadcastReceiverThread();
          this.broadCastThread.start();
        }
        catch (Exception e) {
          e.printStackTrace();
          ShareLog.log("initSearch2: " + e);
        }

        break;
      }

      case CMD_MULTICAST:
        try {
          int localIp = ShareLog.ipToInt(ShareLog.getWifiIp(MyApplication.appContext));
          SearchRequestPacket request = new SearchRequestPacket(customer, localIp);
          int size = request.toBytes(buffer);
          Log.d("EvleMex2", "doMultiCast=" + request);
          PacketCipher.transform(buffer, 0, size);
          // Unlike the broadcast, the request goes to the multicast group on port 8887.
          DatagramPacket packet = new DatagramPacket(buffer, size, multicastAddress, 8887);
          multicastSocket.send(packet);
        }
        catch (Exception e) {
          e.printStackTrace();
          ShareLog.log("doMultiCast: " + e);
        }

        break;

      default:
        break;
    }

    return false;
  }

  public final class BroadcastReceiverThread extends Thread {
    @Override
    public final void run() {
      setName("BroadCastReceiver");
      byte[] buffer = new byte[2048];
      try {
        int localIp = ShareLog.ipToInt(ShareLog.getWifiIp(MyApplication.appContext));
        DatagramPacket datagram = new DatagramPacket(buffer, 0, buffer.length);
        // Each receiver thread has its own response object and reuses it for every datagram.
        DeviceInfoPacket response = new DeviceInfoPacket(localIp);
        while (true) {
          // searching is checked before each receive; closing the socket in finishSearch makes a
          // blocked receive throw and ends the thread.
          if (!DiscoveryHandler.this.searching)
            return;
          try {
            DiscoveryHandler.this.broadcastSocket.receive(datagram);
          }
          catch (Exception e) {
            Log.d("EvleMex2", e.getMessage());
            return;
          }
          parseResponse(DiscoveryHandler.this, response, datagram);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public final class MulticastReceiver extends Thread {
    @Override
    public final void run() {
      setName("MultiCastReceiver");
      byte[] buf = new byte[2048];
      DatagramPacket datagram = new DatagramPacket(buf, 0, buf.length);
      try {
        int localIp = ShareLog.ipToInt(ShareLog.getWifiIp(MyApplication.appContext));
        DeviceInfoPacket response = new DeviceInfoPacket(localIp);
        while (true) {
          if (!DiscoveryHandler.this.searching)
            return;
          try {
            DiscoveryHandler.this.multicastSocket.receive(datagram);
          } catch (Exception e) {
            Log.d("EvleMex2", e.getMessage());
            return;
          }
          parseResponse(DiscoveryHandler.this, response, datagram);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static void parseResponse(DiscoveryHandler discovery, DeviceInfoPacket response, DatagramPacket datagram) {
    try {
      // Devices are keyed by the sender's IP, not by the hostIp in the header.
      int ip = ShareLog.ipToInt(datagram.getAddress().getHostAddress());
      byte[] data = datagram.getData();
      PacketCipher.transform(data, 0, datagram.getLength());
      response.parse(data);
      // Only code 514 replies count as devices. Other packets are ignored, and exceptions are
      // logged so that the receiver keeps looping.
      if (response.code == 514) {
        Log.d("EvleMex2", "get " + (datagram.getPort() == 8887 ? "multicast" : "broadcast") + " response=" + response);
        discovery.addDevice(response, ip);
      }
    } catch (Exception e) {
      e.printStackTrace();
      ShareLog.log("parseResponse: " + e);
    }
  }

  /**
   * Synchronized with addDevice, so the list cannot grow while it is reported. The steps run in
   * order: release the lock, report, clear the listener, close the sockets to unblock the
   * receivers, stop the loops, then wait up to one second for each thread.
   */
  public final synchronized void finishSearch(boolean notifyListener) {

    log("finishSearch notify=" + notifyListener);
    MulticastLockManager multicastLock = MulticastLockManager.getInstance();
    multicastLock.release();

    if (notifyListener) {
      DiscoveryListener listener = this.listener;
      if (listener != null) {
        listener.onDeviceListUpdated(this.devices);
      }
    }

    this.listener = null;

    try {
      if (this.multicastSocket != null) {
        this.multicastSocket.close();
        this.multicastSocket = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      if (this.broadcastSocket != null) {
        this.broadcastSocket.close();
        this.broadcastSocket = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Replies that reach addDevice after this point are dropped, because searching is false.
    searching = false;

    if (this.multiCastThread != null) {
      try {
        this.multiCastThread.join(1000L);
      } catch (Exception ignored) {
      }
      this.multiCastThread = null;
    }

    if (this.broadCastThread != null) {
      try {
        this.broadCastThread.join(1000L);
      } catch (Exception ignored) {
      }
      this.broadCastThread = null;
    }

    log("finishSearch end");
  }

  public final synchronized void addDevice(DeviceInfoPacket response, int ip) {
    if (!this.searching) {
      return;
    }
    // A linear scan on IP means the first reply from a host is kept, and later ones are ignored
    // even if their details differ.
    for (int i = 0; i < this.devices.size(); i++) {
      if (this.devices.get(i).ip == ip)
        return;
    }
    DeviceInfo deviceInfo = new DeviceInfo();
    deviceInfo.ip = ip;
    deviceInfo.name = response.deviceName;
    // The customer string from the reply is stored as the model.
    deviceInfo.model = response.cus;
    deviceInfo.version = response.version;
    deviceInfo.needPassword = response.hasPass;
    this.devices.add(deviceInfo);
    log(deviceInfo.toString());
    DiscoveryListener listener = this.listener;
    if (listener != null)
      listener.onDeviceFound(deviceInfo);
  }

  public static void log(String message) {
    Log.d("EvleMex2", message);
  }
}
