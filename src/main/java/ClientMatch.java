/*
 * Runs the searching side of a two-device match over Bluetooth, then hands the match itself to
 * GameBase. The constructor creates a DeviceScanner and starts in state 11, where update clears
 * peers and starts a search. Found service records come in through discover and addService, and
 * each new host gets a ChannelThread that addPeer greets with a type 0 packet. Each type 1 reply
 * fills in that peer's time limit, record and name, and once replies reach the peer count the list
 * opens in state 12. Picking a row there sends a type 2 challenge, and a type 3 answer stores the
 * opponent's skin and starts state 0. State 8 tears everything down and makes update return -1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Graphics;

/**
 * Only update states 8, 11, 12 and 13, paint states 12 and 13, and message types 1, 3 and 4 are
 * handled here; every other case falls through to GameBase.
 */
public final class ClientMatch extends GameBase {

    /**
     * Set to null in state 8 after cancelAll and stop, so a later pass through state 8 skips the
     * scanner cleanup.
     */
    private DeviceScanner scanner = null;

    /**
     * Counts type 1 replies since the last search started. State 11 resets it, and onMessage
     * zeroes it again when it reaches peers.size() and the list opens.
     */
    public int replyCount;

    public ClientMatch() {
        super();
        scanner = new DeviceScanner(this, "4af495c22f8f46d6b8ba64595b0fd7e1",
                DiscoveryAgent.LIAC);
        // State 11 makes the first update start a search.
        this.state = 11;
    }

    /**
     * Returns -1 only from state 8, so the caller can leave this screen. Every other path returns
     * 0, including states handed to GameBase.update, whose return value is dropped.
     */
    public final int update() {
        ChannelThread peer = null;
        ByteArrayOutputStream out = null;
        DataOutputStream outData = null;

        switch (this.state) {
            case 8:
                if (scanner != null) {
                    scanner.cancelAll();
                    scanner.stop();
                    scanner = null;
                }

                // Closes every channel and empties peers.
                disconnectAll();

                this.playerOne = null;
                this.playerTwo = null;
                this.rightSprite = null;
                this.leftSprite = null;

                // The boards and sprites are released before System.gc so they can be reclaimed,
                // and then the discoverable mode saved by the GameBase constructor is restored.
                System.gc();
                restoreDiscoverable();

                return -1;
            case 11:
                this.replyCount = 0;
                // The list is emptied and the scanner's current work cancelled before
                // startDiscovery, so a new search begins with no old entries.
                peers.removeAllElements();
                scanner.cancel();
                scanner.startDiscovery();

                this.notice = GameCanvas.strings[53];
                // State 13 only animates and waits for key 11. The move to state 12 happens in
                // onMessage once every peer has replied.
                this.state = 13;
                break;

            case 12:
                // The size check skips navigate when the list is empty. Otherwise navigate takes
                // the range 0 to peers.size() - 1, and a confirmed choice leaves the row index in
                // GameCanvas.selected.
                if (peers.size() > 0
                        && GameCanvas.navigate(0, peers.size() - 1, -1, 2, false)) {
                    peer = (ChannelThread) peers.elementAt(GameCanvas.selected);

                    // find the opponent to be challenged in the search result
                    out = new ByteArrayOutputStream();
                    outData = new DataOutputStream(out);

                    try {
                        // Payload layout is two ints from GameCanvas.matchRecord (wins, then losses),
                        // the UTF nickname, the skin index byte, one byte per entry of that skin,
                        // then the int id. The reader must keep this order.
                        outData.writeInt(GameCanvas.matchRecord[0]);
                        outData.writeInt(GameCanvas.matchRecord[1]);
                        outData.writeUTF(GameCanvas.playerName);
                        outData.writeByte(GameCanvas.currentCard);

                        // The number of skin bytes depends on the chosen skin's array length, so a
                        // reader must get that length from the skin index to find the int that
                        // follows.
                        for (int i = 0; i < GameCanvas.cardStates[GameCanvas.currentCard].length; i++) {
                            outData.writeByte(GameCanvas.cardStates[GameCanvas.currentCard][i]);
                        }

                        // This equals the id the send call below gives this packet, because send
                        // uses senderId before incrementing it.
                        outData.writeInt(this.senderId);

                        byte[] data = out.toByteArray();
                        // The challenge goes to the chosen peer directly, because localPeer is
                        // only set when a type 3 answer arrives.
                        send(new Packet(-1, (byte) 2, data), peer);
                    } catch (Exception e) {
                        // A write failure leaves the state at 12 and skips closing the streams, so
                        // the list stays open for another choice.
                        break;
                    }

                    try {
                        out.close();
                        outData.close();
                    } catch (Exception e1) {
                    }

                    // State 6 is GameBase's waiting screen, and key 11 there leads to state 8.
                    this.notice = GameCanvas.strings[58];
                    this.state = 6;
                }

                // Checked after the challenge, so key 11 in the same update replaces state 6 with
                // 8.
                if (GameCanvas.consumeKey(11, false)) {
                    this.state = 8;
                }
                break;
            case 13:
                GameCanvas.loadScene(0);
                // tick advances once per update, and paint passes it to drawSlider to animate the
                // waiting screen.
                GameCanvas.tick++;

                if (GameCanvas.consumeKey(11, false)) {
                    this.state = 8;
                }
                break;

            default:
                super.update();
        }

        return 0;
    }

    public final void paint(Graphics g) {
        int y = 0;

        switch (this.state) {
            case 12:
                GameCanvas.drawBadge(g, 6, true);
                GameCanvas.drawFooter(g, GameCanvas.strings[27],
                        GameCanvas.strings[28]);
                // Centres peers.size() + 2 rows in 208 pixels. With 3 peers and fontHeight 16, y =
                // (208 - 80) / 2 = 64, and the panel starts half a row above that.
                y = (208 - (peers.size() + 2) * GameCanvas.fontHeight) / 2;

                GameCanvas.drawPanel(0, g, 16, y - GameCanvas.fontHeight / 2, 156,
                        (GameCanvas.fontHeight * (peers.size() + 2)));

                g.setColor(255);
                g.drawString(GameCanvas.strings[39], 28, y, 20);
                g.drawString(GameCanvas.strings[40], 76, y, 20);
                g.drawString(GameCanvas.strings[9], 112, y, 20);

                for (int j = 0; j < peers.size(); j++) {
                    ChannelThread peer = (ChannelThread) peers.elementAt(j);
                    y += GameCanvas.fontHeight;

                    // The row in GameCanvas.selected is drawn in a different colour from the
                    // others.
                    if (GameCanvas.selected == j) {
                        g.setColor(13382553);
                    } else {
                        g.setColor(3381759);
                    }

                    g.drawString(peer.peerName, 28, y, 20);
                    // The middle column shows the label that prizeTier picks from the peer's
                    // two-int match record.
                    g.drawString(GameCanvas.labels[GameCanvas.prizeTier(peer.matchRecord)], 76, y, 20);
                    g.drawString("" + peer.timeLimit, 124, y, 20);
                }
                break;
            case 13:
                GameCanvas.drawBadge(g, 6, true);
                GameCanvas.drawShadowText(g, this.notice, 88, 84, 13382553,
                        16777215, 33);
                GameCanvas.drawSlider(g, 88, 124, GameCanvas.tick);
                GameCanvas.drawFooter(g, null, GameCanvas.strings[28]);
                break;

            default:
                super.paint(g);
        }
    }

    public final void showMessage(String key) {
        this.message = key;
        this.state = 7;
    }

    /**
     * If adding the records throws, the state switches to the error screen with strings[55];
     * notice is reset in either case.
     */
    public final void discover(Vector services) {
        try {
            addServices(services);
        } catch (Exception e) {
            this.message = GameCanvas.strings[55];
            this.state = 7;
        }

        this.notice = GameCanvas.strings[53];
    }

    public final void addServices(Vector servicesVec) {
        for (int i = 0; i < servicesVec.size(); i++)
            addService((ServiceRecord) servicesVec.elementAt(i));
    }

    /**
     * Checks the host's Bluetooth address against the channels already in peers. A new host gets a
     * started ChannelThread, but peers only grows when addPeer is called.
     */
    public final void addService(ServiceRecord service) {
        int i = 0;
        boolean duplicate = false;
        ChannelThread peer = null;

        while (i < peers.size()) {
            peer = (ChannelThread) peers.elementAt(i);

            if (peer.getServiceRecord().getHostDevice().getBluetoothAddress()
                    .equals(service.getHostDevice().getBluetoothAddress())) {
                duplicate = true;

                break;
            }

            i++;
        }

        if (!duplicate) {
            peer = new ChannelThread(this, service, 0);
            peer.start();
        }
    }

    /**
     * Appends the channel and sends it a type 0 packet; the type 1 reply is what onMessage counts
     * toward replyCount. send handles its own failures by moving to state 7.
     */
    public final void addPeer(ChannelThread peer) {
        peers.addElement(peer);

        try {
            send(new Packet(-1, (byte) 0), peer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The peer argument is ignored, and key is shown as the message.
     */
    public final void showError(ChannelThread peer, String key) {
        this.message = key;
        this.state = 7;
    }

    /**
     * Handles the reply types this side expects. All other types go to GameBase.onMessage with the
     * original bytes, and GameBase.onMessage also does the packet counting.
     */
    public final void onMessage(ChannelThread peer, byte[] data) {
        Packet packet = null;
        ByteArrayInputStream in = null;
        DataInputStream inData = null;

        packet = new Packet(data);

        switch (packet.getType()) {
            case 1:
                data = packet.getPayload();

                in = new ByteArrayInputStream(data);
                inData = new DataInputStream(in);

                try {
                    // The field order must mirror the sender: int time limit, two ints into matchRecord, then
                    // the UTF name. A failed read leaves the remaining fields unchanged.
                    peer.timeLimit = inData.readInt();

                    peer.matchRecord[0] = inData.readInt();
                    peer.matchRecord[1] = inData.readInt();
                    peer.peerName = inData.readUTF();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        in.close();
                        inData.close();
                    } catch (Exception e) {
                    }
                }

                // The reply is counted even if reading it failed. With two peers, the second reply
                // makes the count 2 and opens the list.
                this.replyCount++;

                if (this.replyCount >= peers.size()) {
                    this.replyCount = 0;

                    GameCanvas.layoutText(GameCanvas.strings[36], 108);

                    this.state = 12;
                }
                break;
            case 3:
                data = packet.getPayload();

                in = new ByteArrayInputStream(data);
                inData = new DataInputStream(in);

                try {
                    // timeOffset is read first from the type 3 payload, and the skin index byte
                    // comes after it.
                    this.timeOffset = inData.readLong();
                    byte index = inData.readByte();
                    // An out-of-range index throws before opponentDeck changes, so the old
                    // opponentDeck and opponentStates stay and receivedCount is not read.
                    if (index < 0 || index >= GameCanvas.cardStates.length) {
                        throw new IllegalArgumentException("color index " + index);
                    }
                    this.opponentDeck = index;

                    // This reads as many skin bytes as the chosen skin has, capped at the 10 bytes
                    // opponentStates holds. The sender must write the same count for receivedCount to
                    // line up.
                    for (int i = 0; i < GameCanvas.cardStates[this.opponentDeck].length
                            && i < this.opponentStates.length; i++) {
                        this.opponentStates[i] = inData.readByte();
                    }

                    this.receivedCount = inData.readInt();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // These steps run even when reading the payload failed, so the countdown starts
                // with whatever deck values were already held.
                this.localPeer = peer;

                // 36 ticks is three seconds at the 12 ticks per second that GameBase.update uses,
                // and that countdown may be shortened by the time since startTime.
                this.timer = 36;

                // Both boards are configured from matchConfig at the end of the countdown, so this peer's
                // time limit drives both.
                matchConfig[0] = this.localPeer.timeLimit;
                this.startTime = System.currentTimeMillis();
                // State 0 in GameBase builds both boards and card sprites from the values just
                // stored.
                this.state = 0;

                return;
            case 4:
                // A type 4 reply closes and drops that channel, then shows strings[56].
                peer.close();
                removePeer(peer);

                this.message = GameCanvas.strings[56];
                this.state = 7;
                return;
            default:
                super.onMessage(peer, data);
                break;
        }
    }
}
