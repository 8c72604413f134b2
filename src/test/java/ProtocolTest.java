/*
 * Feeds packets built with Packet straight into the onMessage handlers of GameBase, ConnectScreen
 * and ClientMatch, with null or unstarted ChannelThread links, and asserts the fields each handler
 * leaves set. The @BeforeClass reuses RulesTest's headless device and fills the static GameCanvas
 * strings and background that the handlers read. The tests share static GameCanvas and GameBase
 * fields, so each one sets the fields it depends on before its first message.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;

import javax.bluetooth.L2CAPConnection;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The match protocol's rules, on the game's classes with no MIDlet and no link. */
public class ProtocolTest {
	@BeforeClass
	public static void device() throws Exception {
		RulesTest.device();
		// Sized to the 63 entries the game itself loads, with every entry holding the same text so
		// that any index a handler looks up is filled.
		GameCanvas.strings = new String[63];
		Arrays.fill(GameCanvas.strings, "甲`乙");
		GameCanvas.background = Image.createImage(176, 208);
	}

	private static byte[] packet(int id, int type, byte[] payload) {
		return (payload == null ? new Packet(id, (byte) type) : new Packet(id, (byte) type, payload)).toBytes();
	}

	@Test
	public void packetLayout() {
		byte[] bytes = packet(0x1234, 5, new byte[] { 1, 2, 3 });
		// Every serialized packet is 112 bytes however short its payload: id high byte, id low
		// byte, type, payload length, then the payload, then zeros.
		assertEquals(112, bytes.length);
		assertArrayEquals(new byte[] { 0x12, 0x34, 5, 3, 1, 2, 3, 0 }, Arrays.copyOf(bytes, 8));
		Packet read = new Packet(bytes);
		assertEquals(0x1234, read.getSourceId());
		assertEquals(5, read.getType());
		assertArrayEquals(new byte[] { 1, 2, 3 }, read.getPayload());
		// The id is kept in two bytes and read back unsigned, so -1 comes back as 0xFFFF.
		assertEquals(0xFFFF, new Packet(packet(-1, 0, null)).getSourceId());
		// A length past the end of the data is cut to what arrived.
		assertArrayEquals(new byte[] { 7 }, new Packet(new byte[] { 0, 1, 9, 50, 7 }).getPayload());
	}

	@Test
	public void duringPlayOnlyTheNextIdInSequenceIsTaken() {
		GameCanvas.mode = 3;
		GameBase match = new GameBase();
		match.playerTwo = new GameBoard(false, match);
		match.playerTwo.configure(new int[] { 20 });
		match.playerTwo.reset();
		match.state = 2;
		// With receivedCount 4 and senderId 40, id 9 is out of sequence: the well is left
		// untouched and receivedCount comes out as 40, so the next id accepted is 41.
		match.receivedCount = 4;
		match.senderId = 40;
		byte[] piece = { 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0 };
		match.onMessage(null, packet(9, 5, piece));
		assertEquals(0, match.playerTwo.well.getCell(1, 0));
		assertEquals(40, match.receivedCount);
		match.onMessage(null, packet(41, 5, piece));
		assertEquals(1, match.playerTwo.well.getCell(1, 0));
		assertEquals(5, match.playerTwo.state);
	}

	@Test
	public void challengeIsReadWhileWaitingAndRefusedOtherwise() throws Exception {
		ConnectScreen host = new ConnectScreen();
		host.state = 21;
		ChannelThread challenger = new ChannelThread((L2CAPConnection) null, host);
		byte[] items = { 2, 0, 0, 0, 0, 0, 0, 0, 0, 1 };
		// Peer.payload packs the record 4 and 1, the name, a byte, the item states and the count
		// 7; each is checked below in the host field it lands in.
		byte[] challenge = packet(-1, 2, Peer.payload(4, 1, "对手", (byte) 0, items, 7));
		host.onMessage(challenger, challenge);
		assertEquals(22, host.state);
		assertSame(challenger, host.localPeer);
		assertArrayEquals(new int[] { 4, 1 }, challenger.matchRecord);
		assertEquals("对手", challenger.peerName);
		assertArrayEquals(items, host.opponentStates);
		assertEquals(7, host.receivedCount);

		ChannelThread another = new ChannelThread((L2CAPConnection) null, host);
		// run() takes the link's MTU before any packet arrives.
		Field mtu = ChannelThread.class.getDeclaredField("mtu");
		mtu.setAccessible(true);
		mtu.setInt(another, L2CAPConnection.DEFAULT_MTU);
		// The host is already in state 22, so a second challenge is refused with a type 4 reply
		// queued on that channel, and the state stays put.
		host.onMessage(another, challenge);
		Field outbound = ChannelThread.class.getDeclaredField("outbound");
		outbound.setAccessible(true);
		byte[] reply = (byte[]) ((Hashtable<?, ?>) outbound.get(another)).elements().nextElement();
		assertEquals(4, new Packet(reply).getType());
		assertEquals(22, host.state);
	}

	@Test
	public void configStartsTheCountdownAndDeclineEndsTheWait() throws Exception {
		ClientMatch joiner = new ClientMatch();
		ConnectScreen unused = new ConnectScreen();
		ChannelThread host = new ChannelThread((L2CAPConnection) null, unused);
		host.timeLimit = 25;
		byte[] items = { 0, 2, 0, 0, 0, 0, 0, 0, 0, 0 };
		// A type 3 config packet sets state 0 and a 36-tick countdown, and unpacks the time
		// offset, deck, item states and received count; the channel's timeLimit goes to
		// matchConfig[0].
		joiner.onMessage(host, packet(-1, 3, Peer.payload(123L, (byte) 1, items, 9)));
		assertEquals(0, joiner.state);
		assertEquals(36, joiner.timer);
		assertEquals(123L, joiner.timeOffset);
		assertEquals(1, joiner.opponentDeck);
		assertArrayEquals(items, joiner.opponentStates);
		assertEquals(9, joiner.receivedCount);
		assertEquals(25, GameBase.matchConfig[0]);

		joiner.peers.addElement(host);
		joiner.onMessage(host, packet(-1, 4, null));
		assertEquals(7, joiner.state);
		assertEquals(GameCanvas.strings[56], joiner.message);
		assertTrue(joiner.peers.isEmpty());
	}

	@Test
	public void rematchStartsOnTheSecondConfirmAndConcedeWins() {
		GameBase match = new GameBase();
		match.state = 9;
		match.onMessage(null, packet(1, 10, null));
		assertTrue(match.opponentReady);
		assertEquals(9, match.state);
		// With the local side ready too, the next confirm starts the rematch with the same 36-tick
		// countdown a new match gets.
		match.restartReady = true;
		match.onMessage(null, packet(2, 10, null));
		assertEquals(1, match.state);
		assertEquals(36, match.timer);
		match.state = 2;
		match.receivedCount = 2;
		// During play, a type 13 packet with the next id (3 after 2) sets outcome 1.
		match.onMessage(null, packet(3, 13, null));
		assertEquals(1, match.outcome);
	}
}
