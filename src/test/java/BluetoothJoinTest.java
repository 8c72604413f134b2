/*
 * Exercises the joining side's search in four rounds. A search that finds nothing ends in a
 * message and restores the phone's discoverable mode. A listed host's challenge is declined, a
 * host that accepts no connection shows the link error, and a first-found device offering no game
 * is passed over. The peer runs on the test thread's radio while the phone uses the default one,
 * so phoneDiscoverable queries from a fresh thread. Each round goes back to screen 14 with
 * SOFT_RIGHT before the next starts.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

public class BluetoothJoinTest {
	static int state(Phone phone) throws Exception {
		return BluetoothHostTest.state(phone);
	}

	/** The phone's own radio is the default one, used by any thread but the peer's. */
	static int phoneDiscoverable() throws Exception {
		// A one-element array lets the anonymous thread hand back its result; join makes its write
		// visible before the value is read.
		final int[] mode = new int[1];
		Thread thread = new Thread() {
			public void run() {
				try {
					mode[0] = LocalDevice.getLocalDevice().getDiscoverable();
				} catch (Exception ex) {
					// -1 marks a failed query.
					mode[0] = -1;
				}
			}
		};
		thread.start();
		thread.join();
		return mode[0];
	}

	@Test
	public void nothingFoundThenListChallengeDeclined() throws Exception {
		Peer.radios();
		Phone phone = Phone.bootToPlayMenu();
		((int[]) phone.get("GameCanvas", "matchRecord"))[0] = 2;
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.waitForScreen(14);
		// Taken before the search, so the check after backing out compares with the mode the phone
		// had before.
		int before = phoneDiscoverable();

		// No game offered: the search ends with its message; back restores discoverability.
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.waitFor(() -> phone.screen() == 28 && state(phone) == 7, 30000);
		assertEquals(phone.strings()[54], phone.get(BluetoothHostTest.match(phone), "message"));
		assertEquals(DiscoveryAgent.NOT_DISCOVERABLE, phoneDiscoverable());
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForScreen(14);
		assertEquals(before, phoneDiscoverable());

		// The peer hosts: the list shows its name, title and time limit.
		phone.press(Phone.FIRE);
		phone.waitForScreen(28);
		Peer peer = Peer.host();
		peer.expect(0);
		// Type 1 answers the phone's type 0 probe with the ints 15, 9 and 0 and a name; the list
		// entry reads 15 as its time limit.
		peer.send(-1, 1, Peer.payload(15, 9, 0, "对手"));
		phone.waitFor(() -> state(phone) == 12, 10000);
		Object listed = ((java.util.Vector<?>) phone.get(BluetoothHostTest.match(phone), "peers")).get(0);
		assertEquals("对手", phone.get(listed, "peerName"));
		assertEquals(15, phone.getInt(listed, "timeLimit"));
		assertEquals(2, phone.call("GameCanvas", "prizeTier", phone.get(listed, "matchRecord")));

		phone.press(Phone.FIRE);
		DataInputStream challenge = BluetoothHostTest.read(peer.expect(2));
		// The challenge opens with the phone's match record, whose first entry the test set to 2,
		// then carries its name.
		assertEquals(2, challenge.readInt());
		assertEquals(0, challenge.readInt());
		assertEquals("阿明", challenge.readUTF());
		assertEquals(1, challenge.readByte());
		challenge.readFully(new byte[10]);
		assertEquals(phone.getInt(BluetoothHostTest.match(phone), "senderId") - 1, challenge.readInt());
		// After sending the challenge the phone waits in state 6; the peer's type 4 reply declines
		// it, leading to strings()[56].
		assertEquals(6, state(phone));
		peer.send(-1, 4, null);
		phone.waitFor(() -> state(phone) == 7, 5000);
		assertEquals(phone.strings()[56], phone.get(BluetoothHostTest.match(phone), "message"));
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForScreen(14);

		// A game found that takes no connection: the failed link shows its error.
		L2CAPConnectionNotifier busy = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:" + Peer.SERVICE + ";name=a");
		System.setProperty("bluecove.connect.timeout", "1000");
		phone.press(Phone.FIRE);
		phone.waitFor(() -> phone.screen() == 28 && state(phone) == 7, 30000);
		assertEquals(phone.strings()[50], phone.get(BluetoothHostTest.match(phone), "message"));
		System.clearProperty("bluecove.connect.timeout");
		busy.close();
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForScreen(14);

		// A phone found first offers no game: the search goes on to the next phone found.
		Object radio = new Object();
		// A third emulated stack turns limited-discoverable with no service and parks on radio
		// until notified, so the phone's inquiry finds a device without the game.
		EmulatorTestsHelper.runNewEmulatorStack(() -> {
			try {
				LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.LIAC);
				synchronized (radio) {
					radio.wait();
				}
			} catch (Exception ex) {
			}
		});
		phone.press(Phone.FIRE);
		phone.waitFor(() -> phone.screen() == 28
				&& ((Vector<?>) phone.get(phone.get(BluetoothHostTest.match(phone), "scanner"), "discoveredDevices")).size() > 0, 30000);
		// The peer only starts hosting after a device is discovered, so the type 0 probe arriving
		// shows the search went past that device; state 13 is where the phone then stands.
		peer = Peer.host();
		peer.expect(0);
		assertEquals(13, state(phone));
		// Releases the extra stack's thread so that it can end.
		synchronized (radio) {
			radio.notify();
		}
	}
}
