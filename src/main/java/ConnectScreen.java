/*
 * Host-side match setup screen driven by the state number: it takes a match setting, starts an
 * L2CAP server, waits for a client, shows the joining player, and sends the match data when one of
 * keys 10, 19 or 5 is consumed. update() moves between states on key input and paint() draws each
 * state, deferring to GameBase for any other. Incoming packets reach onMessage through
 * ChannelThread. A type 0 packet is answered with this side's setting, record and name, and a type
 * 2 packet in the waiting state stores the peer's details and moves to state 22. State 8 tears
 * everything down and returns -1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class ConnectScreen extends GameBase
{
	private L2capServer server = null;

	public ConnectScreen() {
		GameCanvas.layoutText(GameCanvas.strings[9], 120);
		state = 23;
		GameCanvas.selected = 4;
	}

	public final int update() {
		switch (state) {
		case 23:
		{
			// The setting is five times the selected index; for example, index 4 gives 20.
			matchConfig[0] = 5 * GameCanvas.selected;

			// When navigate returns true, a server is opened on the fixed service URL and the
			// screen moves to state 21 to wait.
			if (GameCanvas.navigate(1, 6, -1, 1, true)) {
				final String url = "btl2cap://localhost:4af495c22f8f46d6b8ba64595b0fd7e1;authenticate=false;authorize=false;encrypt=false;name=a";
				this.server = new L2capServer(url, this);
				state = 21;
			} else if (GameCanvas.consumeKey(11, false)) {
				state = 8;
			}
			break;
		}
		case 21:
		{
			GameCanvas.tick++;

			if (GameCanvas.consumeKey(11, false)) {
				state = 8;
			}
			break;
		}
		case 22:
		{
			if (GameCanvas.consumeKey(10, false) || GameCanvas.consumeKey(19, false) || GameCanvas.consumeKey(5, false)) {
				// Payload layout is the start time as a long, the current card index byte, that
				// card's state bytes, and senderId as an int. The same time is kept in timeOffset.
				final ByteArrayOutputStream byteos = new ByteArrayOutputStream();
				final DataOutputStream out = new DataOutputStream(byteos);
				try {
					timeOffset = System.currentTimeMillis();
					out.writeLong(timeOffset);
					out.writeByte(GameCanvas.currentCard);
					for (int i = 0; i < GameCanvas.cardStates[GameCanvas.currentCard].length; ++i) {
						out.writeByte(GameCanvas.cardStates[GameCanvas.currentCard][i]);
					}
					out.writeInt(senderId);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// MATCH_CONFIG を送信。
				final Packet packet = new Packet(-1, (byte) 3, byteos.toByteArray());
				try {
					byteos.close();
					out.close();
				} catch (Exception ex) {
				}
				send(packet);
				timer = 36;
				startTime = System.currentTimeMillis();
				state = 0;
			} else if (GameCanvas.consumeKey(11, false)) {
				state = 21;
				// Declining sends a payload-less type 4 packet, forgets the pending peer and
				// returns to waiting.
				send(new Packet(-1, (byte) 4));
				localPeer = null;
			}
			break;
		}
		case 8:
		{
			// Stops the server before disconnecting peers. It then clears the player and sprite
			// references and asks for garbage collection before restoring discoverability.
			if (null != this.server) {
				this.server.stop();
				this.server = null;
			}

			disconnectAll();
			playerOne = null;
			playerTwo = null;
			rightSprite = null;
			leftSprite = null;
			System.gc();
			restoreDiscoverable();
			return -1;
		}
		default:
		{
			super.update();
		}
		}
		return 0;
	}

	public final void paint(final Graphics graphics) {
		switch (state) {
		case 23: {
			GameCanvas.drawBadge(graphics, 5, true);
			GameCanvas.drawValues(graphics, matchConfig);
			break;
		}
		case 21: {
			GameCanvas.drawBadge(graphics, 2, true);
			GameCanvas.drawSlider(graphics, 88, 104, GameCanvas.tick);
			GameCanvas.drawFooter(graphics, null, GameCanvas.strings[28]);
			break;
		}
		case 22: {
			GameCanvas.drawTitle(graphics, GameCanvas.labels[0] + " " + localPeer.peerName
					+ " " + GameCanvas.labels[1]);
			break;
		}
		default: {
			super.paint(graphics);
			break;
		}
		}
	}

	/**
	 * Adds the channel to peers before starting its thread, so the peer is already listed when its
	 * first message arrives.
	 */
	public final void onConnected(final ChannelThread peer) {
		peers.addElement(peer);
		peer.start();
	}

	/**
	 * Left empty: an accepted channel is already tracked by onConnected.
	 */
	public final void addPeer(final ChannelThread peer) {
	}

	public final void showError(final ChannelThread peer, final String text) {
		// Drops the failed channel from peers and shows text in state 7.
		peers.removeElement(peer);
		message = text;
		state = 7;
	}

	public final void onMessage(final ChannelThread peer, final byte[] data) {
		final Packet packet = new Packet(data);
		switch (packet.getType()) {
		case 2: {
			// A type 2 packet is accepted only while waiting in state 21; in any other state the
			// sender gets a type 4 reply.
			if (state == 21) {
				final byte[] payload = packet.getPayload();
				final ByteArrayInputStream byteis = new ByteArrayInputStream(payload);
				final DataInputStream in = new DataInputStream(byteis);
				// Reads two record ints, the name, a deck index and then state bytes bounded by
				// both arrays, followed by an int count. A deck index outside cardStates throws
				// and skips the rest, but localPeer and state 22 are still set below.
				try {
					peer.matchRecord[0] = in.readInt();
					peer.matchRecord[1] = in.readInt();
					peer.peerName = in.readUTF();
					final byte color = in.readByte();
					if (color < 0 || color >= GameCanvas.cardStates.length)
						throw new IllegalArgumentException();
					opponentDeck = color;
					for (int i = 0; i < GameCanvas.cardStates[opponentDeck].length && i < opponentStates.length; ++i) {
						opponentStates[i] = in.readByte();
					}
					receivedCount = in.readInt();
				} catch (Exception ex) {
				}
				try {
					byteis.close();
					in.close();
				} catch (Exception ex) {
				}
				localPeer = peer;
				GameCanvas.layoutText(GameCanvas.strings[10], 120);
				state = 22;
			} else {
				send(new Packet(-1, (byte) 4), peer);
			}
			break;
		}
		case 0: {
			final ByteArrayOutputStream byteos = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(byteos);
			try {
				out.writeInt(matchConfig[0]);
				out.writeInt(GameCanvas.matchRecord[0]);
				out.writeInt(GameCanvas.matchRecord[1]);
				out.writeUTF(GameCanvas.playerName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			send(new Packet(-1, (byte) 1, byteos.toByteArray()), peer);
			try {
				byteos.close();
				out.close();
			} catch (Exception ex) {
			}
			break;
		}
		default: {
			super.onMessage(peer, data);
		}
		}
	}

	public final void onClosed(final ChannelThread peer, final String text) {
		message = text;
		state = 7;
	}
}
