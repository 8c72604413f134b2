/*
 * Holds the shared state for a two-player match and runs it as a state machine: update advances
 * one tick of logic, and paint draws the current state. State 0 builds the two GameBoards and card
 * sprites, state 1 counts down, state 2 plays with an in-game menu kept in subState, and state 4
 * waits for both boards to finish and records the results. States 10 and 9 then show the results
 * and offer a rematch. Outgoing packets go through send, which tags each one with the next
 * senderId and queues it on a ChannelThread. Incoming packets go through onMessage, which passes
 * game moves to playerTwo and handles pause, quit, rematch and acknowledgement packets. States 11
 * to 29 do nothing here and are left to subclasses.
 */
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The state byte selects both update and paint behaviour. State 7 shows message until key 11 is
 * pressed, and 8 is the exit state that subclasses handle.
 */
public class GameBase {

    /**
     * False when getDiscoverable or setDiscoverable threw in the constructor. initImages is then
     * skipped as well, and restoreDiscoverable does nothing.
     */
    private boolean hasBluetooth;

    /**
     * The mode read before switching to LIAC, which restoreDiscoverable writes back.
     */
    public int savedDiscoverable;

    /**
     * Open channels. resetDiscovery cuts this list down to localPeer when a match starts.
     */
    public Vector peers = new Vector();

    public static boolean bluetoothDenied;

    /**
     * The opponent's channel. send(Packet) uses it, and its peerName and matchRecord feed the HUD,
     * the ranks and the results.
     */
    public ChannelThread localPeer;

    public long startTime;

    /**
     * Ticks left in states 1 and 5. The countdown counts 12 ticks per second, and paint shows
     * timer / 12 as seconds.
     */
    public int timer;

    /**
     * Incremented for each received packet, and during play compared with each packet's source id.
     */
    public int receivedCount = 0;

    /**
     * The next id for an outgoing packet. send post-increments it once per call, even when
     * queueing fails.
     */
    public int senderId = 0;

    public byte state;

    public String notice;

    public String message;

    /**
     * 0 while playing, -1 for a local loss and 1 for a win. It is reset when a countdown ends.
     */
    public int outcome;

    /**
     * The in-game layer during state 2: 0 is play, 1 the menu, 2 help, 3 the sound picker and 4
     * the quit confirmation.
     */
    public int subState;

    /**
     * True on the side that sent a pause request (type 7) or sendChallenge's type 16, and false on
     * the side that received it; paint and the resume keys depend on it.
     */
    public boolean waiting;

    public boolean gotAck;

    /**
     * Pause requests used this round. Menu entry 0 allows three, and the pause screen shows 3 -
     * retries.
     */
    public int retries;

    public long timeOffset;

    /**
     * The opponent's skin index and up to 10 skin bytes from the type 3 payload, which state 0
     * draws into rightSprite.
     */
    public byte opponentDeck = 0;
    public byte[] opponentStates = new byte[10];

    /**
     * This is static, so all instances share it; slot 0 holds the time limit passed to both boards.
     */
    static int[] matchConfig = new int[1];

    /**
     * The rematch handshake flags. Each side sets restartReady when it picks restart and sends
     * type 10, and a received type 10 sets opponentReady. Whichever of the two is set second
     * starts the countdown.
     */
    public boolean restartReady;

    public boolean opponentReady;

    /**
     * Index into savedNames for the opponent's rank, computed from localPeer.matchRecord when the
     * countdown ends.
     */
    public int opponentTier;

    /**
     * playerOne is driven by local keys, and playerTwo by packet types 5, 6, 9 and 15 from the
     * opponent.
     */
    public GameBoard playerOne;

    public GameBoard playerTwo;

    /**
     * 45x27 images from initImages. State 0 draws the card layers into them, and paintHud places
     * them on either side of x 88.
     */
    Image leftSprite;

    Image rightSprite;

    /**
     * Row 0 is the local player and row 1 the opponent; the columns are bonusTotal, clearedCount
     * and combo, filled in state 4.
     */
    public int results[][] = new int[2][3];

    /**
     * Saves the current discoverable mode and switches to LIAC before creating the sprites. A
     * BluetoothStateException from either call marks Bluetooth as absent.
     */
    public GameBase() {
        super();

        try {
            hasBluetooth = true;
            savedDiscoverable = LocalDevice.getLocalDevice().getDiscoverable();
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.LIAC);
            initImages();
        } catch (BluetoothStateException e) {
            hasBluetooth = false;
        }
    }

    /**
     * Advances one tick for the current state and always returns 0.
     */
    public int update() {
        int command = -1;

        switch (this.state) {

            case 0:
                // Closes every channel except the opponent's and stops this device being
                // discoverable before the boards are built.
                resetDiscovery();

                playerOne = new GameBoard(true, this);
                playerTwo = new GameBoard(false, this);
                byte[] layers = { 0, 1 };

                GameCanvas.drawCard(22, 27, layers, GameCanvas.currentCard,
                        GameCanvas.cardStates[GameCanvas.currentCard], leftSprite.getGraphics());

                GameCanvas.drawCard(22, 27, layers, this.opponentDeck,
                        this.opponentStates, rightSprite.getGraphics());

                GameCanvas.loadScene(0);

                // Each board is linked to the other.
                playerOne.opponent = playerTwo;
                playerTwo.opponent = playerOne;

                this.state = 1;
                // falls through to start the countdown
            case 1:
                // This only passes on the first countdown tick, while timer still holds the 36 set
                // by the caller. Without sound the full 36 ticks run.
                if (this.timer == 36 && GameCanvas.soundOn) {
                    GameCanvas.playMusic(5);

                    long elapsed = System.currentTimeMillis() - startTime;

                    // The countdown treats 12 ticks as a second, and it is shortened by the time
                    // since startTime only when soundOn is set. For example, 1000 ms elapsed
                    // gives (3000 - 1000) * 12 / 1000 = 24 ticks left, and 3000 ms or more leaves
                    // one tick.
                    if (elapsed < 3000L) {
                        timer = (int) ((3000L - elapsed)
                                * 12L / 1000L);
                    } else {
                        timer = 1;
                    }
                }

                timer--;
                if (timer == 0) {
                    // When the countdown ends, both boards are configured from the same
                    // matchConfig and reset, and the round's counters are cleared.
                    GameCanvas.loadScene(2);

                    GameCanvas.frame = 0;

                    playerOne.configure(matchConfig);
                    playerTwo.configure(matchConfig);

                    playerOne.reset();
                    playerTwo.reset();

                    this.state = 2;

                    // tier and opponentTier pick the rank names that paintHud shows under each
                    // player.
                    GameCanvas.tier = GameCanvas.prizeTier(GameCanvas.matchRecord);
                    opponentTier = GameCanvas.prizeTier(localPeer.matchRecord);

                    this.retries = 0;
                    this.subState = 0;
                    this.outcome = 0;
                    this.restartReady = false;
                    this.opponentReady = false;
                }
                break;
            case 2:
                // playing stage
                GameCanvas.frame++;

                switch (this.subState) {
                    case 0:
                    default:
                        break;

                    case 1:
                        if (GameCanvas.navigate(0, 4, -1, 2, true)) {
                            switch (GameCanvas.selected) {
                                case 0:
                                    // Entry 0 asks the opponent to pause, at most three times a
                                    // round. Each request sends type 7 and waits in state 5 for
                                    // 240 ticks, shown as 20 seconds, and a fourth request does
                                    // nothing.
                                    if (this.retries < 3) {
                                        this.retries++;
                                        send(new Packet(senderId,
                                                (byte) 7));

                                        this.waiting = true;
                                        this.timer = 240;

                                        GameCanvas.layoutText(GameCanvas.strings[12],
                                                240);

                                        this.state = 5;
                                    }
                                    break;
                                case 1: // Back to game
                                    this.subState = 0;
                                    break;
                                case 2: // Quit match
                                    this.subState = 4;
                                    break;
                                // Entry 3 opens help at page 0 with scene 0 loaded; leaving help
                                // reloads scene 2.
                                case 3:
                                    GameCanvas.loadScene(0);

                                    this.subState = 2;

                                    GameCanvas.helpPage = 0;

                                    GameCanvas.layoutText(GameCanvas.strings[24],
                                            108);

                                    GameCanvas.selected = 0;

                                    break;
                                case 4:
                                    GameCanvas.layoutText(
                                            GameCanvas.strings[48], 120);

                                    // The picker opens on the current soundOn setting.
                                    GameCanvas.selected = GameCanvas.soundOn ? 0 : 1;

                                    this.subState = 3;
                                    break;
                            }
                        } else if (GameCanvas.consumeKey(11, false)) {
                            this.subState = 0;
                        }
                        break;
                    case 2:
                        // Key 11 returns to menu entry 3 only when helpPage is 0; otherwise the
                        // help menu takes the input.
                        if (GameCanvas.helpPage == 0 && GameCanvas.consumeKey(11, false)) {
                            GameCanvas.layoutText(
                                    GameCanvas.strings[11], 120);
                            GameCanvas.selected = 3;

                            GameCanvas.loadScene(2);

                            this.subState = 1;
                        } else {
                            GameCanvas.updateHelp();
                        }

                        break;
                    case 3:
                        GameCanvas.navigate(0, 1, -1, 1, true);

                        if (GameCanvas.consumeKey(11, false)) {
                            // Selection 0 in the picker turns soundOn on, and the menu reopens
                            // on entry 4.
                            GameCanvas.soundOn = GameCanvas.selected == 0;

                            GameCanvas.layoutText(
                                    GameCanvas.strings[11], 120);
                            GameCanvas.selected = 4;

                            this.subState = 1;
                        }
                        break;
                    case 4:
                        // Keys 5, 10 and 19 confirm quitting. A type 13 packet tells the opponent,
                        // whose onMessage records a win, and outcome -1 ends this round as a loss.
                        // Key 11 returns to the menu on entry 2.
                        switch (GameCanvas.pollKey()) {
                            case 5:
                            case 10:
                            case 19:
                                send(new Packet(senderId, (byte) 13));
                                this.outcome = -1;
                                break;
                            case 11:
                                GameCanvas.layoutText(
                                        GameCanvas.strings[11], 120);
                                GameCanvas.selected = 2;
                                this.subState = 1;
                                break;
                        }
                        break;
                }

                // The key is read even while a layer is open, but then replaced with -1 so
                // playerOne does not act on it.
                command = GameCanvas.pollKey();
                if (this.subState != 0)
                    command = -1;

                // user presses key
                switch (playerOne.canAdvance(command)) {
                    // A result of -1 from playerOne opens the menu on entry 0, and 1 marks the
                    // round as lost.
                    case -1:
                        GameCanvas.layoutText(GameCanvas.strings[11],
                                120);
                        GameCanvas.selected = 0;

                        this.subState = 1;
                        break;
                    case 1:
                        this.outcome = -1;
                        break;
                    default:
                }

                // playerTwo is checked after playerOne, so if both boards report 1 in the same
                // update the round counts as a win. An outcome of -1 means the local player lost,
                // and 1 means a win.
                if (playerTwo.canAdvance(-1) == 1) {
                    this.outcome = 1;
                }

                // The outcome can also be 1 from a type 13 packet. A decided round clears both
                // boards with the winner's flag true, resets tick and moves to state 4; with
                // outcome 0, play continues.
                switch (this.outcome) {
                    case -1:
                        playerOne.clearBoard(false);
                        playerTwo.clearBoard(true);

                        GameCanvas.tick = 0;

                        if (GameCanvas.soundOn) {
                            GameCanvas.playMusic(3);
                        }

                        this.state = 4;
                        break;

                    case 1:
                        playerOne.clearBoard(true);
                        playerTwo.clearBoard(false);

                        GameCanvas.tick = 0;

                        if (GameCanvas.soundOn) {
                            GameCanvas.playMusic(4);
                        }

                        this.state = 4;
                        break;

                    default:
                        break;
                }

                break;
            case 4:
                // round ended, record the results
                GameCanvas.tick++;

                boolean finishedPlayerOne = playerOne.checkEnd();
                boolean finishedPlayerTwo = playerTwo.checkEnd();
                // Results are recorded in the first tick where both boards report finished, and
                // moving to state 10 keeps that from happening again.
                if (finishedPlayerOne && finishedPlayerTwo) {
                    GameCanvas.loadScene(0);
                    GameCanvas.layoutText(GameCanvas.strings[14], 120);

                    results[0][1] = this.playerOne.clearedCount;
                    results[0][0] = this.playerOne.bonusTotal;
                    results[0][2] = this.playerOne.combo;

                    results[1][1] = this.playerTwo.clearedCount;
                    results[1][0] = this.playerTwo.bonusTotal;
                    results[1][2] = this.playerTwo.combo;

                    // Career stats use the local row only: score is added to the total, and
                    // bestClears and bestCombo keep the highest value.
                    GameCanvas.totalScore += playerOne.score;
                    if (GameCanvas.bestClears < results[0][1])
                        GameCanvas.bestClears = results[0][1];
                    if (GameCanvas.bestCombo < results[0][2])
                        GameCanvas.bestCombo = results[0][2];

                    // bestTime is in seconds, and a negative value means none has been set. It
                    // only updates on a win faster than the stored time; for example, frame 1230
                    // gives 102 seconds.
                    if (this.outcome == 1
                            && (GameCanvas.bestTime > GameCanvas.frame / 12 || GameCanvas.bestTime < 0)) {
                        GameCanvas.bestTime = GameCanvas.frame / 12;
                    }

                    if (this.outcome == 1) {
                        // matchRecord[0] counts local wins and [1] counts losses. The opponent's
                        // matchRecord holds their own wins and losses, so the mirrored slot is bumped.
                        GameCanvas.matchRecord[0]++;
                        this.localPeer.matchRecord[1]++;
                    } else if (this.outcome == -1) {
                        GameCanvas.matchRecord[1]++;
                        this.localPeer.matchRecord[0]++;
                    }

                    // The save is written after every stat and record change above.
                    GameCanvas.writeSave();

                    GameCanvas.tick = 0;
                    this.state = 10;
                }
                break;
            case 5:
                // waits to reply
                if (--this.timer == 0) {
                    this.subState = 0;
                    this.state = 2;
                } else if (this.waiting && GameCanvas.consumeKey(10, false)) {
                    this.subState = 0;
                    this.state = 2;
                    send(new Packet(senderId, (byte) 8));
                }
                break;
            case 6:
                // wait to response from opponent
                GameCanvas.loadScene(0);
                GameCanvas.tick++;
                if (GameCanvas.consumeKey(11, false))
                    this.state = 8;
                break;
            case 7:
                GameCanvas.loadScene(0);
                if (GameCanvas.consumeKey(11, false))
                    this.state = 8;
                break;
            case 10:
                // show result page
                GameCanvas.loadScene(0);
                // Keys 10, 19 or 5 move from the result table to the prize summary, and the labels
                // are rebuilt from the updated matchRecord.
                if (GameCanvas.consumeKey(10, false)
                        || GameCanvas.consumeKey(19, false)
                        || GameCanvas.consumeKey(5, false)) {
                    if (this.outcome == 1)
                        GameCanvas.layoutText(GameCanvas.strings[15], 600);
                    else
                        GameCanvas.layoutText(GameCanvas.strings[16], 600);

                    GameCanvas.prize = GameCanvas.calcPrize(GameCanvas.matchRecord);
                    GameCanvas.nextPrize = GameCanvas.prizeToNext(GameCanvas.prize);

                    // The text "100" for a win or "20" otherwise is appended to whatever labels[1]
                    // already holds.
                    GameCanvas.labels[1] += this.outcome == 1 ? "100" : "20";

                    // The order matters: labels[3] is read here before the next line overwrites it.
                    GameCanvas.labels[2] = GameCanvas.labels[3] + GameCanvas.prize;
                    GameCanvas.labels[3] = GameCanvas.labels[5] + GameCanvas.nextPrize;
                    GameCanvas.labels[4] = GameCanvas.labels[7];
                    // Five rows for the state 9 panel.
                    GameCanvas.labelCount = 5;

                    this.state = 9;
                }
                break;
            case 9:
                // player chooses to restart or to quit
                GameCanvas.loadScene(0);

                if (GameCanvas.consumeKey(10, false) || GameCanvas.consumeKey(19, false)
                        || GameCanvas.consumeKey(5, false)) {
                    // type 10 is sent either way. If the opponent's type 10 has already arrived,
                    // the countdown restarts here; otherwise state 6 waits and onMessage starts
                    // it.
                    this.restartReady = true;
                    send(new Packet(senderId, (byte) 10));
                    if (this.opponentReady) {
                        this.timer = 36;
                        this.startTime = System.currentTimeMillis();
                        this.state = 1;
                    } else {
                        this.notice = GameCanvas.strings[58];
                        this.state = 6;
                    }
                } else if (GameCanvas.consumeKey(11, false)) {
                    // The state is set before send, so a send failure replaces it with state 7;
                    // the type 12 packet shows strings[57] on the other side.
                    this.restartReady = false;
                    this.state = 8;
                    send(new Packet(-1, (byte) 12));
                }
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            default:
                break;
            case 30:
                // State 30 follows a type 16 exchange. The side that sent it can resume play with
                // key 10, which sends type 8; the side that received it can only leave to state 8
                // with key 11.
                if (this.waiting && GameCanvas.consumeKey(10, false)) {
                    this.subState = 0;
                    this.state = 2;
                    send(new Packet(senderId, (byte) 8));
                } else if (!this.waiting && GameCanvas.consumeKey(11, false)) {
                    this.state = 8;
                }
                break;
        }

        return 0;
    }

    /**
     * States without a case here, such as 0, draw nothing.
     */
    public void paint(Graphics g) {

        switch (this.state) {

            case 1:
                // The countdown digit blinks: it is drawn only when timer % 12 is 7 to 11, using
                // entry 17 + timer / 12. For example, timer 31 draws entry 19.
                if (this.timer % 12 > 6)
                    GameCanvas.digitSprite.drawEntry(88, 104, true, false, 17 + this.timer
                            / 12, 1, g);
                break;
            case 2:
                // The HUD is hidden while help is open.
                if (this.subState != 2)
                    paintHud(g);
                paintSubState(g);
                break;

            case 4:
                paintHud(g);

                GameCanvas.won = (this.outcome == 1);
                GameCanvas.drawSpotlight(g, GameCanvas.won);
                break;

            case 5:
                paintHud(g);
                StringBuffer text = new StringBuffer();
                // The side that asked for the pause sees its own name and the pauses left, plus a
                // left soft-key box with strings[38]; the other side sees the opponent's name.
                if (this.waiting) {
                    text.append(GameCanvas.labels[0]).append(GameCanvas.playerName)
                            .append(GameCanvas.labels[1]).append(GameCanvas.labels[2])
                            .append(this.timer / 12).append(GameCanvas.labels[3])
                            .append(GameCanvas.labels[4]).append(3 - this.retries).append(GameCanvas.labels[5]);

                    g.setColor(16580352);
                    g.fillRect(5, 203 - GameCanvas.fontHeight, 24, GameCanvas.fontHeight);
                    g.setColor(16745472);
                    g.fillRect(5, 205 - GameCanvas.fontHeight, 22, -2 + GameCanvas.fontHeight);
                    g.setColor(13382553);
                    g.drawString(GameCanvas.strings[38], 5,
                            202, 36);
                } else {
                    text.append(GameCanvas.labels[0]).append(this.localPeer.peerName)
                            .append(GameCanvas.labels[1]).append(GameCanvas.labels[2])
                            .append(this.timer / 12).append(GameCanvas.labels[3]);
                }

                GameCanvas.drawWrappedText(g, 0, text.toString(), 140,
                        17);
                break;

            case 6:
                GameCanvas.drawShadowText(g, this.notice, 88, 84, 13382553,
                        16777215, 33);
                GameCanvas.drawSlider(g, 88, 124, GameCanvas.tick);
                GameCanvas.drawFooter(g, null, GameCanvas.strings[28]);
                break;

            case 7:
                GameCanvas.drawWrappedText(g, 0, this.message, 140, 17);
                GameCanvas.drawFooter(g, null, GameCanvas.strings[28]);
                break;

            case 9:
                // This centres labelCount + 2 rows within 208 pixels. With 5 lines and fontHeight
                // 16, y = (208 - 112) / 2 = 48.
                int y = (208 - GameCanvas.fontHeight * (2 + GameCanvas.labelCount)) / 2;
                GameCanvas.drawPanel(0, g, 22, y, 132, GameCanvas.fontHeight * (2 + GameCanvas.labelCount));

                g.setColor(13382553);

                for (int i = 0; i < GameCanvas.labelCount; i++) {
                    y += GameCanvas.fontHeight;

                    g.drawString(GameCanvas.labels[i], 34, y, 20);
                }

                GameCanvas.drawFooter(g, GameCanvas.strings[27], GameCanvas.strings[28]);
                break;

            case 10:
                y = (208 - GameCanvas.fontHeight * (2 + GameCanvas.labelCount)) / 2;
                GameCanvas.drawPanel(0, g, 22, y, 132, GameCanvas.fontHeight * (2 + GameCanvas.labelCount));

                g.setColor(13382553);
                // The elapsed play time, frame / 12 seconds, is drawn one row above the panel.
                g.drawString(GameCanvas.labels[0] + ":" + GameCanvas.formatTime(GameCanvas.frame / 12), 28, y
                        - GameCanvas.fontHeight, 20);
                y += GameCanvas.fontHeight;
                // Column headers: the local name at x 88 and the opponent's right-aligned at x
                // 148, matching the two results columns below.
                g.drawString(GameCanvas.playerName, 88, y, 20);
                g.drawString(this.localPeer.peerName, 148, y,
                        24);

                // results has three columns, so this loop needs labelCount to be at most 4.
                for (int i = 0; i < GameCanvas.labelCount - 1; i++) {
                    y += GameCanvas.fontHeight;
                    g.drawString(GameCanvas.labels[i + 1], 34, y, 20);
                    g.drawString("" + this.results[0][i], 88, y,
                            20);
                    g.drawString("" + this.results[1][i], 148, y,
                            24);
                }

                GameCanvas.drawFooter(g, GameCanvas.strings[27], null);
                break;

            case 30:
                paintHud(g);

                text = new StringBuffer();
                if (this.waiting) {
                    text.append(GameCanvas.labels[0]).append(GameCanvas.playerName).append(GameCanvas.labels[1]);

                    g.setColor(16580352);
                    g.fillRect(5, 203 - GameCanvas.fontHeight, 24, GameCanvas.fontHeight);
                    g.setColor(16745472);
                    g.fillRect(5, 205 - GameCanvas.fontHeight, 22, -2 + GameCanvas.fontHeight);
                    g.setColor(13382553);
                    g.drawString(GameCanvas.strings[38], 5,
                            202, 36);
                } else {
                    text.append(GameCanvas.labels[0]).append(this.localPeer.peerName)
                            .append(GameCanvas.labels[1]);

                    g.setColor(16580352);
                    g.fillRect(147, 203 - GameCanvas.fontHeight, 24,
                            GameCanvas.fontHeight);
                    g.setColor(16745472);
                    g.fillRect(149, 205 - GameCanvas.fontHeight, 22, -2 + GameCanvas.fontHeight);
                    g.setColor(13382553);
                    g.drawString(GameCanvas.strings[28], 172,
                            203, 40);
                }

                GameCanvas.drawWrappedText(g, 0, text.toString(), 140,
                        17);

                break;
        }

    }

    /**
     * Draws the in-game layer over the HUD; the default case falls into case 0 and draws nothing.
     */
    public final void paintSubState(Graphics g) {

        switch (this.subState) {
            default:

            case 0:
                break;

            case 1:
                GameCanvas.drawMenuBox(g);
                break;

            case 2:
                GameCanvas.drawHelp(g);
                break;

            // The quit confirmation has two soft-key boxes, strings[29] on the left and
            // strings[30] on the right.
            case 4:
                GameCanvas.drawWrappedText(g, 0, GameCanvas.strings[13], 128,
                        17);
                g.setColor(16580352);
                g.fillRect(5, 203 - GameCanvas.fontHeight, 24, GameCanvas.fontHeight);
                g.fillRect(147, 203 - GameCanvas.fontHeight, 24,
                        GameCanvas.fontHeight);
                g.setColor(16745472);
                g.fillRect(5, 205 - GameCanvas.fontHeight, 22, -2 + GameCanvas.fontHeight);
                g.fillRect(149, 205 - GameCanvas.fontHeight, 22, -2 + GameCanvas.fontHeight);
                g.setColor(13382553);
                g.drawString(GameCanvas.strings[29], 5,
                        203, 36);
                g.drawString(GameCanvas.strings[30], 170,
                        203, 40);
                break;
            case 3:
                GameCanvas.drawChoice(g);

                g.setColor(16580352);
                g.fillRect(147, 203 - GameCanvas.fontHeight, 24, GameCanvas.fontHeight);
                g.setColor(16745472);
                g.fillRect(149, 205 - GameCanvas.fontHeight, 22, -2 + GameCanvas.fontHeight);
                g.setColor(13382553);
                g.drawString(GameCanvas.strings[28], 172, 203,
                        40);
                break;
        }

    }

    /**
     * playerTwo is painted before playerOne, so the local board is drawn over any overlap. Names
     * and rank names are bottom-aligned at y 203, with the local player left-aligned at x 5 and
     * the opponent right-aligned at x 171.
     */
    final void paintHud(Graphics g) {

        this.playerTwo.paint(g);
        this.playerOne.paint(g);

        g.drawImage(leftSprite, 83, 203, 40);
        g.drawImage(rightSprite, 93, 203, 36);

        g.setColor(16777215);

        g.drawString(GameCanvas.playerName, 5, 203 - GameCanvas.fontHeight, 36);
        g.drawString(GameCanvas.savedNames[GameCanvas.tier], 5, 203, 36);

        g.drawString(this.localPeer.peerName, 171, 203 - GameCanvas.fontHeight,
                40);
        g.drawString(GameCanvas.savedNames[opponentTier], 171,
                203, 40);
    }

    /**
     * Both 45x27 sprites are filled with bgColor so state 0 can draw cards onto them.
     */
    public final void initImages() {
        this.leftSprite = Image.createImage(45, 27);
        this.rightSprite = Image.createImage(45, 27);
        Graphics g = this.leftSprite.getGraphics();
        g.setColor(GameCanvas.bgColor);
        g.fillRect(0, 0, 45, 27);
        g = this.rightSprite.getGraphics();
        g.setColor(GameCanvas.bgColor);
        g.fillRect(0, 0, 45, 27);
        System.gc();
    }

    /**
     * Writes back the saved mode only when the constructor reached Bluetooth, and ignores a
     * failure.
     */
    public final void restoreDiscoverable() {
        if (hasBluetooth)
            try {
                LocalDevice.getLocalDevice().setDiscoverable(savedDiscoverable);
            } catch (BluetoothStateException e) {
            }
    }

    /**
     * Sends type 16 to localPeer and waits in state 30 with waiting true; the receiver enters
     * state 30 with waiting false.
     */
    public final void sendChallenge() {
        send(new Packet(senderId, (byte) 16));
        this.waiting = true;

        GameCanvas.layoutText(GameCanvas.strings[12], 240);
        this.state = 30;
    }

    /**
     * Takes the current senderId and increments it before queueing the packet bytes under that id.
     * Any exception, including a null peer, shows the exception text in state 7.
     */
    public final void send(Packet packet, ChannelThread peer) {
        int senderId = this.senderId++;

        try {
            peer.enqueue(new Integer(senderId), packet.toBytes());
        } catch (Exception e) {
            this.state = 7;
            this.message = e.toString();
        }
    }

    public final void disconnectAll() {
        for (int i = 0; i < peers.size(); i++) {
            ChannelThread peer = (ChannelThread) peers.elementAt(i);
            peer.close();
        }
        peers.removeAllElements();
    }

    /**
     * Closes and removes every channel except localPeer.
     */
    public final void resetDiscovery() {
        for (int i = 0; i < peers.size(); i++) {
            ChannelThread peer = (ChannelThread) peers.elementAt(i);
            if (!peer.equals(this.localPeer)) {
                peer.close();
                // Decrementing i makes the loop recheck the element that moved into slot i. With
                // [a, local, b], a is removed at i 0, i goes back to 0, and local is checked next.
                peers.removeElementAt(i--);
            }
        }

        try {
            // Once a match starts this device stops answering inquiries.
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
        } catch (Exception e) {
        }
    }

    public final void send(Packet packet) {
        send(packet, localPeer);
    }

    /**
     * Does nothing here; ClientMatch overrides it.
     */
    public void addPeer(ChannelThread peer) {
    }

    public void showError(ChannelThread peer, String key) {
    }

    /**
     * Counts every packet, then during play drops any packet other than type 14 whose source id
     * differs from that count.
     */
    public void onMessage(ChannelThread peer, byte[] data) {
        Packet packet = new Packet(data);
        this.receivedCount++;

        if (this.state == 2 && packet.getType() != 14
                && packet.getSourceId() != this.receivedCount) {
            this.receivedCount = new Packet(senderId, (byte) 14).getSourceId();
            return;
        }

        switch (packet.getType()) {
            // Type 12 means the opponent quit from the rematch choice, and shows strings[57].
            case 12:
                this.message = GameCanvas.strings[57];
                this.state = 7;
                return;
            // Type 13 is the opponent's quit during play; state 2 treats outcome 1 as a local win
            // on its next tick.
            case 13:
                this.outcome = 1;
                return;
            // Opponent moves reach playerTwo only during play and are dropped in any other state.
            case 5:
            case 6:
            case 9:
            case 15:
                if (this.state == 2) {
                    this.playerTwo.onMessage(packet);
                }
                return;
            case 14:
                this.gotAck = true;
                return;
            // Type 7 is the opponent's pause request, and this side waits in state 5 without the
            // option to resume.
            case 7:
                this.waiting = false;

                this.timer = 240;
                GameCanvas.layoutText(GameCanvas.strings[12], 240);

                this.state = 5;
                return;
            // Type 8 resumes play, and closes the menu layer only if this side was in the pause
            // state.
            case 8:
                if (this.state == 5) {
                    this.subState = 0;
                }

                this.state = 2;
                return;
            case 10:
                // If restartReady is already set, this second flag starts the countdown.
                this.opponentReady = true;
                if (this.restartReady) {
                    this.timer = 36;
                    this.startTime = System.currentTimeMillis();
                    this.state = 1;
                }
                return;
            case 16:
                this.waiting = false;

                GameCanvas.layoutText(GameCanvas.strings[12], 240);
                this.state = 30;
                return;
            default:
                return;
        }
    }

    public final void removePeer(ChannelThread peer) {
        if (this.peers.contains(peer)) {
            peers.removeElement(peer);
        }
    }

    /**
     * Removes the channel whether or not it was the opponent's.
     */
    public final void onPeerLost(ChannelThread peer) {
        removePeer(peer);

        // Only losing the current opponent's channel shows strings[52]; other lost channels are
        // removed silently.
        if (peer.equals(this.localPeer)) {
            this.message = GameCanvas.strings[52];
            this.state = 7;
        }
    }

    /**
     * Removes the channel and, only for the opponent's channel, shows strings[52] in state 7.
     */
    public final void removePeerWithMessage(ChannelThread peer, String key) {
        removePeer(peer);

        if (peer.equals(this.localPeer)) {
            this.message = GameCanvas.strings[52];
            this.state = 7;
        }
    }

}
