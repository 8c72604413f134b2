import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BluetoothMatchTest {
	private Phone phone;

	private Object match() throws Exception {
		return BluetoothHostTest.match(phone);
	}

	private void waitState(int state) throws Exception {
		phone.waitFor(() -> BluetoothHostTest.state(phone) == state, 15000);
	}

	/** A horizontal piece of the peer's, placed at column x. */
	private static byte[] piece(int x, int a, int b, int c) {
		return new byte[] { (byte) x, 0, 0, 0, 0, (byte) a, (byte) b, (byte) c, 0, 0, 0 };
	}

	@Test
	public void boardsInStepGarbagePauseConcedeRematchQuit() throws Exception {
		Phone[] booted = new Phone[1];
		Peer peer = BluetoothHostTest.hostAndJoin(booted);
		phone = booted[0];
		BluetoothHostTest.challenge(peer);
		waitState(22);
		phone.press(Phone.FIRE);
		peer.expect(3);
		waitState(2);

		// The peer's pieces land on the phone's copy of its board; its clear sends garbage back.
		Object theirs = phone.get(phone.get(match(), "playerTwo"), "well");
		peer.send(5, piece(0, 1, 1, 1));
		phone.waitFor(() -> ((Number) phone.call(theirs, "getCell", 14, 0)).intValue() == 1, 5000);
		peer.send(5, piece(3, 1, 1, 6));
		byte[] top = peer.expect(9).getPayload();
		int garbage = 0;
		for (byte cell : top)
			garbage += cell != 0 ? 1 : 0;
		assertEquals(1, garbage);
		assertEquals(0, ((Number) phone.call(theirs, "getCell", 14, 0)).intValue());

		// The peer asks a pause and ends it; then the phone asks one and ends it.
		peer.send(7, null);
		waitState(5);
		peer.send(8, null);
		waitState(2);
		phone.press(Phone.SOFT_LEFT, Phone.FIRE);
		peer.expect(7);
		assertEquals(5, BluetoothHostTest.state(phone));
		assertEquals(1, phone.getInt(match(), "retries"));
		phone.press(Phone.SOFT_LEFT);
		peer.expect(8);
		waitState(2);

		// Help and sound from the match menu.
		phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(2, phone.getInt(match(), "subState"));
		phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
		assertEquals(3, phone.getInt(match(), "subState"));
		phone.press(Phone.RIGHT, Phone.SOFT_RIGHT);
		assertFalse((Boolean) phone.get("GameCanvas", "soundOn"));
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, phone.getInt(match(), "subState"));

		// The peer concedes: the phone wins, saves the record, and a rematch starts.
		peer.send(13, null);
		waitState(10);
		assertEquals(1, ((int[]) phone.get("GameCanvas", "matchRecord"))[0]);
		phone.press(Phone.FIRE);
		waitState(9);
		peer.send(10, null);
		phone.press(Phone.FIRE);
		peer.expect(10);
		waitState(2);

		// Hiding the phone during play asks the peer to wait until it is back.
		phone.call(phone.canvas(), "hideNotify");
		peer.expect(16);
		assertTrue((Boolean) phone.get(match(), "waiting"));
		assertEquals(30, BluetoothHostTest.state(phone));
		phone.call(phone.canvas(), "showNotify");
		phone.press(Phone.SOFT_LEFT);
		peer.expect(8);
		waitState(2);

		// The phone concedes this round, then quits: the peer is told.
		phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
		peer.expect(13);
		waitState(10);
		assertEquals(1, ((int[]) phone.get("GameCanvas", "matchRecord"))[1]);
		phone.press(Phone.FIRE);
		waitState(9);
		phone.press(Phone.SOFT_RIGHT);
		peer.expect(12);
		phone.waitForScreen(14);
	}
}
