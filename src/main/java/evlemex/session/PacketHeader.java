/*
 * Lays out the fixed 20-byte control packet header and copies it to and from byte buffers. Bytes 0
 * to 3 hold ip, os, cmdType and cmd, bytes 4 and 5 hold the extension length as a short, bytes 6
 * and 7 are left to the subclass, and bytes 8 to 19 fill value. Up to 20 extension bytes follow
 * the header. The subclass's getCommand picks which byte names the command in replies. The three
 * name tables and toString only turn these fields into a one-line log string.
 */
package evlemex.session;

import android.util.Log;

import androidx.activity.ShareLog;

/**
 * Subclasses write or read bytes 6 and 7 themselves, since encode and decode here skip them.
 */
public abstract class PacketHeader {
	/**
	 * Byte offsets of the single-byte header fields.
	 */
	public static final int IPTOS = 0;
	public static final int OSARG = 1;
	public static final int CMDTYPE = 2;
	/**
	 * Values of cmdType, which select the name table toString uses for the command.
	 */
	public static final byte CMD_TYPE_PC2WMB_REQUEST = 0x01;
	public static final byte CMD_TYPE_WMB2PC_REPLY = 0x02;
	public static final byte CMD_TYPE_PC2WMT_REQUEST = 0x03;
	public static final byte CMD_TYPE_WMT2PC_REPLY = 0x04;
	public static final byte CMD_TYPE_WMB2PC_REQUEST = 0x05;
	public static final byte CMD_TYPE_PC2WMB_REPLY = 0x06;

	/**
	 * LEN is the offset of the two-byte extension length, which takes bytes 4 and 5.
	 */
	public static final int CMDARG = 3;
	public static final int LEN = 4;

	/**
	 * Header length: 8 bytes of fields plus 12 value bytes, so the extension starts at offset 20.
	 */
	public static final int PacketSize = 8 + 12;
	public static final int ExtDataSize = 20;
	public byte ip;
	public byte os;
	public byte cmdType;
	public byte cmd;
	/**
	 * Count of valid bytes in extData; encode copies exactly this many, so it must stay within
	 * 0..20.
	 */
	public int extLen;
	/**
	 * Always 12 bytes, matching offsets 8 to 19 in the buffer.
	 */
	public byte[] value = new byte[PacketSize - 8];
	public byte[] extData = new byte[ExtDataSize];

	/**
	 * Returns the command byte that toString should name for reply types.
	 */
	public abstract byte getCommand();

	/**
	 * Needs a buffer of at least 20 bytes, because the 12 value bytes are always copied from
	 * offset 8.
	 */
	public void decode(byte[] buffer) {
		ip = buffer[IPTOS];
		os = buffer[OSARG];
		cmdType = buffer[CMDTYPE];
		cmd = buffer[CMDARG];

		extLen = ShareLog.readShort(buffer, LEN);
		// The declared length is clamped to what the buffer really holds past the header and to
		// extData's size. For example, a 30-byte buffer declaring 15 gives available = min(20, 10)
		// = 10, so extLen becomes 10, and a negative value becomes 0.
		int available = Math.min(extData.length, Math.max(0, buffer.length - PacketSize));
		extLen = Math.max(0, Math.min(extLen, available));
		System.arraycopy(buffer, 8, value, 0, value.length);
		if (extLen > 0) {
			System.arraycopy(buffer, PacketSize, extData, 0, extLen);
		}
	}

	/**
	 * The buffer must hold 20 + extLen bytes, and bytes 6 and 7 are left as they were for the
	 * subclass.
	 */
	public void encode(byte[] buffer) {
		buffer[IPTOS] = ip;
		buffer[OSARG] = os;
		buffer[CMDTYPE] = cmdType;
		buffer[CMDARG] = cmd;
		ShareLog.writeShort(buffer, LEN, (short) extLen);
		System.arraycopy(value, 0, buffer, 8, value.length);
		System.arraycopy(extData, 0, buffer, PacketSize, extLen);
	}

	/**
	 * The leading comma in each name lets toString append it straight after the previous field;
	 * unknown values fall to a generic marker.
	 */
	public static String pcCommandName(byte value) {
		String name = null;
		switch (value) {
		case 0x00:
			name = ",CMD_PC2WMB_SHARE_SCREEN";
			break;
		case 0x01:
			name = ",CMD_PC2WMB_FORCE_SHARE";
			break;
		case 0x02:
			name = ",CMD_PC2WMB_STOP";
			break;
		case 0x03:
			name = ",CMD_PC2WMB_GET_DEV_STATUS";
			break;
		case 0x04:
			name = ",CMD_PC2WMB_SET_TOUCH";
			break;
		case 0x05:
			name = ",CMD_PC2WMB_SET_DISPLAY_SIZE";
			break;
		case 0x06:
			name = ",CMD_PC2WMB_GET_WMB_VERSION";
			break;
		case 0x07:
			name = ",CMD_PC2WMB_SET_NAME";
			break;
		case 0x08:
			name = ",CMD_PC2WMB_GET_WMB_TYPE";
			break;
		case 0x09:
			name = ",CMD_PC2WMB_GET_IP";
			break;
		case 0x0a:
			name = ",CMD_PC2WMB_GET_APP_MD5";
			break;
		case 0x0b:
			name = ",CMD_PC2WMB_TRANSFER_APP";
			break;
		case 0x0c:
			name = ",CMD_PC2WMB_GET_DATA_CHANNEL";
			break;
		case 0x0d:
			name = ",CMD_PC2WMB_SET_REMOTE_VIEW_LOCK";
			break;
		case 0x0e:
			name = ",CMD_PC2WMB_SWITCH_SCREEN_SOURCE";
			break;
		case 0x0f:
			name = ",CMD_PC2WMB_SET_REMOTE_CONTROL";
			break;
		case 0x10:
			name = ",CMD_PC2WMB_READ_APP_VERSION";
			break;
		case 0x11:
			name = ",CMD_PC2WMB_IS_WMT_VERSION_MATCH";
			break;
		case 0x12:
			name = ",CMD_PC2WMB_SET_PREVIEW_MODE";
			break;
		case 0x13:
			name = ",CMD_PC2WMB_GET_CURSOR_STATUS";
			break;
		case 0x14:
			name = ",CMD_PC2WMB_SET_CURSOR";
			break;
		case 0x15:
			name = ",CMD_PC2WMB_SET_UDP_PORT";
			break;
		case 0x016:
			name = ",CMD_PC2WMB_GET_HOST_NAME";
			break;
            case 0x017:
                name = ",CMD_PC2WMB_READ_KEY_INFO";
                break;
            case 0x018:
                name = ",CMD_PC2WMB_READ_RSA_KEY";
                break;

            default:
			name = ",unknow CMD_PC2WMB";
			break;
		}
		return name;
	}

	/**
	 * Same mapping for commands sent to the WMT side, and an unknown code is also written to the
	 * debug log.
	 */
	public static String wmtCommandName(byte value) {
		String name = null;
		switch (value) {
		case 0x00:
			name = ",CMD_2WMT_HEART_BEAT";
			break;
		case 0x01:
			name = ",CMD_2WMT_GET_IP";
			break;
		case 0x02:
			name = ",CMD_2WMT_READ_WMB_EVENT";
			break;
		case 0x03:
			name = ",CMD_2WMT_READ_VERSION";
			break;
		case 0x04:
			name = ",CMD_2WMT_READ_BUILD_DATE";
			break;
		case 0x05:
			name = ",CMD_2WMT_READ_BUILD_TIME";
			break;
		case 0x06:
			name = ",CMD_2WMT_READ_WMT_INFO";
			break;
		case 0x07:
			name = ",CMD_2WMT_SET_WMB_INFO";
			break;
		case 0x08:
			name = ",CMD_2WMT_READ_MAC_ADDR";
			break;
		case 0x09:
			name = ",CMD_2WMT_READ_APP_FILE";
			break;
		case 0x0a:
			name = ",CMD_2WMT_SET_REMOTE_CONTROL";
			break;
		case 0x0b:
			name = ",CMD_2WMT_SET_DEV_STATUS";
			break;
		case 0x0c:
			name = ",CMD_2WMT_SET_KEY_STATUS";
			break;
		case 0x0d:
			name = ",CMD_2WMT_SYNC_TIME_TO_PC";
			break;
		case 0x0e:
			name = ",CMD_2WMT_READ_WIFI_RSSI";
			break;
		case 0x0f:
			name = ",CMD_2WMT_READ_WMT_TYPE";
			break;
		case 0x10:
			name = ",CMD_2WMT_READ_FULL_VERSION";
			break;
		case 0x11:
			name = ",CMD_2WMT_ENABLE_SEND_TO_PC";
			break;
		case 0x12:
			name = ",CMD_2WMT_ENABLE_PREVIEW_CMD";
			break;
		case 0x13:
			name = ",CMD_2WMT_AUTHENTICATON";
			break;
		case 0x14:
			name = ",CMD_2WMT_SET_WAIT_TO_AUTH";
			break;
		case 0x15:
			name = ",CMD_2WMT_SET_FAST_CURSOR_STATUS";
			break;
		default:
			Log.d("devuser", "toWmtString code:" + value);
			name = ",unknow CMD_2WMT";
			break;
		}
		return name;
	}

	/**
	 * Names for requests the WMB sends to the PC, used by toString for type 0x05 and its 0x06
	 * reply.
	 */
	public static String wmbCommandName(byte value) {
		String name = null;
		switch (value) {
		case 0x00:
			name = ",CMD_WMB2PC_HDMI_CHANGE";
			break;
		case 0x01:
			name = ",CMD_WMB2PC_REMOTE_VIEW_LOCK_CHANGE";
			break;
		case 0x02:
			name = ",CMD_WMB2PC_SEND_GESTGURE";
			break;
		case 0x03:
			name = ",CMD_WMB2PC_STOP";
			break;
		case 0x04:
			name = ",CMD_WMB2PC_REQUEST_KEY_FRAME";
			break;
		case 0x05:
			name = ",CMD_WMB2PC_REQUEST_CURSOR";
			break;
		case 0x06:
			name = ",CMD_WMB2PC_REQUEST_PREVIEW_SCREEN";
			break;
		case 0x07:
			name = ",CMD_WMB2PC_REQUEST_DUMMY_PREVIEW_SCREEN";
			break;
		case 0x08:
			name = ",CMD_WMB2PC_PASSWORD_CHANGED";
			break;
		default:
			name = ",unknow CMD_WMB2PC";
			break;
		}
		return name;
	}

	/**
	 * Reads mode and the reserve bytes through RequestReplyPacket, so the object must be one of
	 * those.
	 */
	@Override
	public final String toString() {
		String log = "";
		log += "ip=" + ip;
		log += ",os=" + os;

		// Requests name cmd itself, while replies name getCommand(). For example, type 0x02 in
		// mode 1 with reserve2 = 3 appends ",REPLY_FROM_WMB,CMD_PC2WMB_GET_DEV_STATUS". An
		// unlisted cmdType adds no command name.
		switch (cmdType) {
		case CMD_TYPE_PC2WMB_REQUEST:
			log += pcCommandName(cmd);
			break;
		case CMD_TYPE_WMB2PC_REPLY:
			log += ",REPLY_FROM_WMB" + pcCommandName(getCommand());
			break;
		case CMD_TYPE_PC2WMT_REQUEST:
			log += wmtCommandName(cmd);
			break;
		case CMD_TYPE_WMT2PC_REPLY:
			log += ",REPLY_FROM_WMT" + wmtCommandName(getCommand());
			break;
		case CMD_TYPE_WMB2PC_REQUEST:
			log += wmbCommandName(cmd);
			break;
		case CMD_TYPE_PC2WMB_REPLY:
			log += ",REPLY_FROM_PC" + wmbCommandName(getCommand());
			break;
		}
		log += ",extLen=" + extLen;

		String reserve = "";
		RequestReplyPacket packet = (RequestReplyPacket) this;
		// Mode 0 labels bytes 6 and 7 as plain reserve bytes, and any other mode as rip and rcode.
		switch (packet.mode) {
		case 0:
			reserve += ",reserve1=" + packet.reserve1;
			reserve += ",reserve2=" + packet.reserve2;
			break;
		default:
			reserve += ",rip=" + packet.reserve1;
			reserve += ",rcode=" + packet.reserve2;
			break;
		}
		if (reserve != null) {
			log += reserve;
		}

		// All 12 value bytes are printed in order.
		log += ",val=" + value[0] + " " + value[1] + " " + value[2] + " " + value[3] + " " + value[4] + " " + value[5]
				+ " " + value[6] + "  " + value[7] + " " + value[8] + " " + value[9] + " " + value[10] + " " + value[11];

		// If extLen was set past extData's length, indexing throws and the log ends with just the
		// length.
		try {
			if (extLen > 0) {
				log += "\nControl=";
				log += "ext:";
				for (int i = 0; i < extLen; i++) {
					log += extData[i] + " ";
				}
			}
		} catch (Exception e) {
			log += "\nextLen=" + extLen;
		}

		return log;
	}
}
