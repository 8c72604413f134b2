/*
 * Acts as the opponent's radio. radios splits the emulator so the test thread and the phone's
 * threads use different stacks. join or host opens an L2CAP channel to the phone as a joiner or a
 * host. send, expect and payload frame and read the game's packets on that channel. radios must
 * run before the phone boots.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * A second emulated radio, on the calling thread, that speaks the game's packets: a scripted
 * opponent for the phone the test boots.
 */
final class Peer {
	static final String SERVICE = "4af495c22f8f46d6b8ba64595b0fd7e1";

	final L2CAPConnection channel;
	/**
	 * Counts packets sent, including those with an explicit id. The two-argument send passes the
	 * count before incrementing, so after a probe and a challenge the next piece goes out with id
	 * 2.
	 */
	int senderId;

	private Peer(L2CAPConnection channel) {
		this.channel = channel;
	}

	/**
	 * Before the phone boots: the calling thread gets the peer's radio, and every other thread
	 * (the phone's) a second one.
	 */
	static void radios() throws Exception {
		// The calling thread takes its own stack; the helper thread makes a second one and sets it
		// as the default, used by every thread without its own.
		EmulatorTestsHelper.useThreadLocalEmulator();
		final Exception[] failure = new Exception[1];
		Thread phone = new Thread() {
			public void run() {
				try {
					EmulatorTestsHelper.useThreadLocalEmulator();
					BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
				} catch (Exception ex) {
					failure[0] = ex;
				}
			}
		};
		phone.start();
		phone.join();
		// A failure on the helper thread is rethrown here so that setup fails on this thread.
		if (failure[0] != null)
			throw failure[0];
	}

	/** Finds the phone's game by a limited inquiry and a service search, as a joining phone does. */
	static Peer join() throws Exception {
		final DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		final Vector<Object> found = new Vector<>();
		DiscoveryListener listener = new DiscoveryListener() {
			public void deviceDiscovered(RemoteDevice device, DeviceClass type) {
				found.add(device);
			}

			public void servicesDiscovered(int transaction, ServiceRecord[] records) {
				found.add(records[0]);
			}

			public void serviceSearchCompleted(int transaction, int response) {
				synchronized (found) {
					found.notify();
				}
			}

			public void inquiryCompleted(int type) {
				synchronized (found) {
					found.notify();
				}
			}
		};
		// The monitor is held from startInquiry to wait, so a completion notified quickly cannot
		// come before the wait begins.
		synchronized (found) {
			agent.startInquiry(DiscoveryAgent.LIAC, listener);
			found.wait(30000 * Phone.SLOW_HOST);
			// A timed wait also returns at its limit, so the empty check is what reports a failed
			// inquiry.
			if (found.isEmpty())
				throw new AssertionError("no phone found");
			// Only the first device found is searched for the service.
			agent.searchServices(null, new UUID[] { new UUID(SERVICE, false) }, (RemoteDevice) found.get(0), listener);
			found.wait(30000 * Phone.SLOW_HOST);
		}
		// servicesDiscovered appends after the device, so the record is the last element; only
		// records[0] of each batch is kept.
		ServiceRecord record = (ServiceRecord) found.lastElement();
		return new Peer((L2CAPConnection) Connector.open(record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false)));
	}

	/** Offers the game and waits for the phone to connect, as a hosting phone does. */
	static Peer host() throws Exception {
		// Limited discoverable, matching the LIAC inquiry that join makes.
		LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.LIAC);
		L2CAPConnectionNotifier notifier = (L2CAPConnectionNotifier) Connector
				.open("btl2cap://localhost:" + SERVICE + ";name=a;TransmitMTU=672");
		// acceptAndOpen blocks until the phone connects; the notifier is closed after that one
		// connection.
		Peer peer = new Peer(notifier.acceptAndOpen());
		notifier.close();
		return peer;
	}

	void send(int id, int type, byte[] payload) throws IOException {
		senderId++;
		channel.send((payload == null ? new Packet(id, (byte) type) : new Packet(id, (byte) type, payload)).toBytes());
	}

	void send(int type, byte[] payload) throws IOException {
		send(senderId, type, payload);
	}

	/** The next packet of this type; others are skipped. */
	Packet expect(int type) throws Exception {
		// Polls ready every 20 ms instead of blocking in receive, so the deadline can end the
		// wait. Packets of other types read meanwhile are dropped, not kept for a later expect.
		long end = System.currentTimeMillis() + 15000 * Phone.SLOW_HOST;
		while (System.currentTimeMillis() < end) {
			if (channel.ready()) {
				// A buffer of the receive MTU holds the largest packet one receive returns; it is
				// trimmed to length before parsing.
				byte[] buffer = new byte[channel.getReceiveMTU()];
				int length = channel.receive(buffer);
				byte[] data = new byte[length];
				System.arraycopy(buffer, 0, data, 0, length);
				Packet packet = new Packet(data);
				if (packet.getType() == type)
					return packet;
			} else {
				Thread.sleep(20);
			}
		}
		throw new AssertionError("no packet of type " + type);
	}

	static byte[] payload(Object... values) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Each value's runtime type picks the write, so values must be boxed to the intended type:
		// 15 writes four bytes and (byte) 0 writes one. Anything else is written as a byte array.
		for (Object value : values) {
			if (value instanceof Integer)
				out.writeInt((Integer) value);
			else if (value instanceof Long)
				out.writeLong((Long) value);
			else if (value instanceof String)
				out.writeUTF((String) value);
			else if (value instanceof Byte)
				out.writeByte((Byte) value);
			else
				out.write((byte[]) value);
		}
		return bytes.toByteArray();
	}
}
