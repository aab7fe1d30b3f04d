/*
 * Concrete header that adds a mode and the two reserve bytes at offsets 6 and 7. The mode, fixed
 * when the object is built, sets what encode writes there and where getCommand finds the command:
 * in cmd for mode 0, or in reserve2 for mode 1.
 */
package evlemex.session;

public final class RequestReplyPacket extends PacketHeader {
	// 0: plain reserve bytes, 1: reply carrying rip and rcode in the reserve bytes
	public final int mode;

	   public byte reserve1;
	   
	   public byte reserve2; 

	/**
	 * Mode 1 starts with reserve bytes at their default zero too.
	 */
	public RequestReplyPacket(int mode) {
		this.mode = mode;
		if (mode != 1) {
			reserve1 = 0;
			reserve2 = 0;
		}
	}
	
	/**
	 * Mode 0 always sends zeros in bytes 6 and 7, whatever the reserve fields hold.
	 */
	@Override
	public final void encode(byte[] buffer) {
		super.encode(buffer);
		switch (mode) {
		case 0:
			buffer[6] = 0;
			buffer[7] = 0;
			break;
		default:
			buffer[6] = reserve1;
			buffer[7] = reserve2;
			break;
		}
	}

	@Override
	public final void decode(byte[] buffer) {
		super.decode(buffer);
		reserve1 = buffer[6];
		reserve2 = buffer[7];
	}

	/**
	 * A mode 1 reply carries its command in reserve2, while cmd holds something else.
	 */
	@Override
	public final byte getCommand() {
		switch (mode) {
		case 1:
			return reserve2;
		default:
			return cmd;
		}
	}

	/**
	 * decode has already set both reserve bytes, so these two assignments repeat them.
	 */
	public final void parse(byte[] buffer) {
		decode(buffer);
		reserve1 = buffer[6];
		reserve2 = buffer[7];
	}
}
