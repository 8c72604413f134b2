/*
 * Drives a hosted match against the scripted Peer. The phone opens a game with a 30-second limit,
 * and the peer joins and reads the host's info packet. One challenge is declined and a second is
 * accepted, then closing the peer's channel ends in the lost-link message. hostAndJoin must run
 * before challenge, and match, state and read are shared with the other Bluetooth tests.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class BluetoothHostTest {
	static DataInputStream read(Packet packet) {
		return new DataInputStream(new ByteArrayInputStream(packet.getPayload()));
	}

	static Object match(Phone phone) throws Exception {
		return phone.get(phone.canvas(), "subScreen");
	}

	static int state(Phone phone) throws Exception {
		return phone.getInt(match(phone), "state");
	}

	/** The joining side's challenge: record, name, worn items, and its own queue key. */
	static void challenge(Peer peer) throws Exception {
		// The payload is built before send increments senderId, so it carries the count as it
		// stood before this packet.
		peer.send(-1, 2, Peer.payload(4, 1, "对手", (byte) 0, new byte[10], peer.senderId));
	}

	/** Boots a phone that hosts with a 30-second limit, and joins it with the peer. */
	static Peer hostAndJoin(Phone[] booted) throws Exception {
		// The radios are split before the phone boots, so the phone's threads and this thread use
		// different stacks.
		Peer.radios();
		Phone phone = booted[0] = Phone.bootToPlayMenu();
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.waitForScreen(14);
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.waitForScreen(28);
		phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		phone.waitFor(() -> state(phone) == 21, 5000);
		Peer peer = Peer.join();
		peer.send(-1, 0, null);
		DataInputStream info = read(peer.expect(1));
		// The info packet starts with the limit picked on that screen, then two zero ints and the
		// host's name.
		assertEquals(30, info.readInt());
		assertEquals(0, info.readInt());
		assertEquals(0, info.readInt());
		assertEquals("阿明", info.readUTF());
		return peer;
	}

	@Test
	public void timeLimitDeclineAcceptAndLostLink() throws Exception {
		Phone[] booted = new Phone[1];
		Peer peer = hostAndJoin(booted);
		Phone phone = booted[0];
		challenge(peer);
		phone.waitFor(() -> state(phone) == 22, 5000);
		assertEquals("对手", phone.get(phone.get(match(phone), "localPeer"), "peerName"));
		// SOFT_RIGHT declines: the peer gets a type 4 packet and the phone returns to state 21,
		// which it waited in before the challenge.
		phone.press(Phone.SOFT_RIGHT);
		peer.expect(4);
		assertEquals(21, state(phone));

		challenge(peer);
		phone.waitFor(() -> state(phone) == 22, 5000);
		phone.press(Phone.FIRE);
		DataInputStream config = read(peer.expect(3));
		config.readLong();
		assertEquals(1, config.readByte());
		config.readFully(new byte[10]);
		assertEquals(phone.getInt(match(phone), "senderId") - 1, config.readInt());
		phone.waitFor(() -> state(phone) == 2, 10000);
		assertEquals(30, ((int[]) phone.get("GameBase", "matchConfig"))[0]);

		// The link is found lost when the phone next sends: here, its first piece.
		peer.channel.close();
		PuzzleTest.drop(phone, phone.get(match(phone), "playerOne"), 1);
		phone.waitFor(() -> state(phone) == 7, 10000);
		assertEquals(phone.strings()[52], phone.get(match(phone), "message"));
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForScreen(14);
	}
}
