/*
 * Runs one side of a TCP control connection, with the constructor fixing which side. The receiver
 * (mode 0) reads each 20-byte header and its extension, runs them through PacketCipher, copies
 * them into a frame from the buffer pool and puts the frame on the queue. The sender (mode 1)
 * takes frames from the queue, runs them through PacketCipher in place, writes them to the socket
 * and releases them. The source and sink fields hold different objects in each mode. run opens the
 * socket streams, so shutdown can close a stream only after run has stored it.
 */
package evlemex.session;

import android.util.Log;

import androidx.activity.ShareLog;

import packet.Frame;
import packet.PacketQueue;
import protocol.PacketCipher;

import media.udp.UdpControlServer;

import pool.BufferPool;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public final class SocketWorkerThread extends Thread {
	// input stream for the receiver, control server for the sender
	public Object source;
	// payload pool for the receiver, output stream for the sender
	public Object sink;
	public PacketQueue queue;
	/**
	 * Both loops check this flag, and shutdown clears it.
	 */
	public boolean running;
	public Socket socket;
	// 0: receiver, 1: sender
	public final int mode;

	/**
	 * source stays null until run opens the socket's input stream.
	 */
	public SocketWorkerThread(Socket socket, BufferPool payloadPool,
			PacketQueue queue) {
		mode = 0;
		this.running = true;
		this.source = null;
		this.socket = socket;
		this.sink = payloadPool;
		this.queue = queue;
	}

	/**
	 * Turns TCP_NODELAY off, so Nagle batching stays on; a failure is only logged.
	 */
	public SocketWorkerThread(Socket socket, UdpControlServer controlServer,
			PacketQueue queue) {
		mode = 1;
		this.running = true;
		this.source = controlServer;
		this.socket = socket;
		this.queue = queue;
		this.sink = null;
		try {
			socket.setTcpNoDelay(false);
		} catch (SocketException e) {
			ShareLog.log("set tcp no delay exception " + e);
		}
	}

	public final void log(String message) {
		switch (mode) {
		default:
		case 0:
			Log.d("EvleMex2", message);
			break;

		case 1:
			Log.d("EvleMex2", message);
			break;
		}
	}

	/**
	 * The receiver closes its input stream to end a blocked read. The sender puts a frame with
	 * null data on the queue to wake its poll, and that frame is released and skipped.
	 */
	public final void shutdown() {
		switch (mode) {
		default:
		case 0:
			ShareLog.log("ReceiverThread exit");
			running = false;
			try {
				InputStream in = (InputStream) source;
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				;
			}
			break;

		case 1:
			Log.d("EvleMex2", "SenderThread exit call");
			running = false;
			Frame frame = new Frame();
			frame.data = null;
			queue.put(frame);
			try {
				OutputStream out = (OutputStream) sink;
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				;
			}
			break;
		}
	}

	/**
	 * Polls the pool every 10 ms. After more than 1000 ms it resets the pool and polls once more,
	 * so the result may still be null. It also returns null if running is cleared first.
	 */
	public final Frame awaitControlPayload(int packetSize) {
		Frame frame = null;
		long startTime = System.currentTimeMillis();
		while (running) {
			frame = ((BufferPool) sink).poll(packetSize);

			if (frame != null) {
				break;
			}

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				;
			}

			if (System.currentTimeMillis() <= startTime + 1000) {
				continue;
			}

			Log.e("EvleMex2", "wait control payload timeout");

			Log.e("EvleMex2", "dump payload=" + sink);
			((BufferPool) sink).reset();

			frame = ((BufferPool) sink).poll(packetSize);
			break;
		}
		return frame;
	}

	@Override
	public final void run() {
		switch (mode) {
		default:
		case 0:
			setName("EvleMex2");
			log("ReceiverThread running");

			// The buffer holds 40 bytes: the 20-byte header plus the largest extension.
			int packetSize = PacketHeader.PacketSize;
			byte[] buffer = new byte[packetSize + PacketHeader.ExtDataSize];

			try {
				source = new DataInputStream(socket.getInputStream());
				while (running) {
					int neededLen = packetSize;
					int recvLen = ((InputStream) source).read(buffer, 0, neededLen);
					if (recvLen < 0) {
						Log.e("EvleMex2", "socket read size:" + recvLen);
						break;
					} else if (recvLen == 0) {
						Log.e("EvleMex2", "socket read size:" + recvLen);
						continue;
					}
					// A header split across segments is read to its end before it is used.
					((DataInputStream) source).readFully(buffer, recvLen, neededLen - recvLen);
					// The header must be transformed before the length at bytes 4 and 5 can be
					// read from it.
					PacketCipher.transform(buffer, 0, neededLen);
					int extLen = ShareLog.readShort(buffer,
							PacketHeader.LEN);
					// A length outside 0..20 ends the receiver after the whole 40-byte buffer is
					// logged as hex.
					if (extLen >= 0 && extLen <= PacketHeader.ExtDataSize) {
						if (extLen > 0) {
							((DataInputStream) source).readFully(buffer, packetSize,
									extLen);
							PacketCipher.transform(buffer, packetSize, extLen);
						}
						// For example, extLen 12 gives a 32-byte frame holding the header and its
						// extension.
						int frameSize = neededLen + extLen;
						Frame frame = awaitControlPayload(frameSize);
						System.arraycopy(buffer, 0, frame.data, 0, frameSize);
						frame.length = frameSize;
						frame.timestamp = System.currentTimeMillis();
						queue.put(frame);
					} else {
						StringBuffer hex = new StringBuffer();
						for (int pos = 0; pos < buffer.length; pos++) {
							hex.append(String.format("%02x ", buffer[pos]));
						}
						Log.d("EvleMex2", " " + hex);
						Log.e("EvleMex2", "get error extLen =" + extLen);
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			log("ReceiverThread exit");
			break;

		case 1:
			setName("EvleMex2");
			log("SenderThread running");
			try {
				sink = socket.getOutputStream();
				while (running) {
					// Waits up to one hour (60*60*1000 ms), and on timeout just polls again.
					Frame packet = queue.poll(60 * 60 * 1000);
					if (packet == null) {
						continue;
					}
					if (packet.data == null) {
						packet.release(false);
						Log.d("EvleMex2", "SenderThread payload is null");
						continue;
					}

					// The header and the extension are transformed as separate spans, the same way
					// the receiver reads and transforms them.
					PacketCipher.transform(packet.data, 0, PacketHeader.PacketSize);
					if (packet.length > PacketHeader.PacketSize) {
						PacketCipher.transform(packet.data, PacketHeader.PacketSize,
								packet.length - PacketHeader.PacketSize);
					}
					((OutputStream) sink).write(packet.data, 0, packet.length);
					((OutputStream) sink).flush();
					packet.release(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			log("SenderThread exit");
			break;
		}
	}
}
