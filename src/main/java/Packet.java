/**
 * Message frame for the Bluetooth link, made of a two-byte id, a type byte, a length byte and the
 * payload. One constructor builds a frame from fields, another parses received bytes, and toBytes
 * writes the fixed-size wire form.
 */
public final class Packet {
	private byte type;
	private byte[] address;
	private byte length;
	private byte[] payload;

	public Packet() {
		this.address = new byte[2];
	}

	public Packet(final int id, final byte type) {
		this.address = new byte[2];
		this.type = type;
		// The id is stored big-endian, so only its low 16 bits survive. For example, -1 becomes
		// 0xFF 0xFF, which getSourceId reads back as 65535.
		this.address[0] = (byte) (id >> 8 & 0xFF);
		this.address[1] = (byte) (id & 0xFF);
		this.length = 0;
		this.payload = null;
	}

	public Packet(final int id, final byte type, final byte[] data) {
		this.address = new byte[2];
		this.address[0] = (byte) (id >> 8 & 0xFF);
		this.address[1] = (byte) (id & 0xFF);
		this.type = type;
		this.length = (byte) data.length;
		this.payload = new byte[this.length];
		for (int i = 0; i < this.length; ++i)
			this.payload[i] = data[i];
	}

	public Packet(final byte[] data) {
		this.address = new byte[2];
		this.address[0] = data[0];
		this.address[1] = data[1];
		this.type = data[2];
		this.length = data[3];
		// Limits a declared length to the bytes actually received. For example, 10 received bytes
		// declaring 20 give a 6-byte payload.
		if (this.length > data.length - 4)
			this.length = (byte) (data.length - 4);
		// A zero or negative length leaves payload null.
		if (this.length > 0) {
			this.payload = new byte[this.length];
			for (int i = 0; i < this.length; ++i)
				this.payload[i] = data[i + 4];
		}
	}

	public final int getSourceId() {
		int id = 0;
		for (int i = 0; i < 2; ++i)
			id = (id << 8) + (this.address[i] & 0xFF);
		return id;
	}

	public final int getType() {
		return this.type;
	}

	public final byte[] getPayload() {
		return this.payload;
	}

	// Serializes into a fixed 112-byte frame, zero-padded after the payload.
	public final byte[] toBytes() {
		final byte[] bytes = new byte[112];
		bytes[0] = this.address[0];
		bytes[1] = this.address[1];
		bytes[2] = this.type;
		bytes[3] = this.length;
		if (this.length > 0) {
			for (int i = 0; i < this.length; ++i)
				bytes[i + 4] = this.payload[i];
		}
		// The payload starts at offset 4, so a 112-byte frame holds at most 108 payload bytes.
		for (int j = this.length + 4; j < 112; ++j)
			bytes[j] = 0;
		return bytes;
	}
}
