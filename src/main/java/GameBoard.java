/*
 * Runs one side of a two-board falling-block game: a Board well, a carried currentPiece, a ghost
 * preview and, for the player, a queue of four rival pieces that the character picks from.
 * canAdvance is the per-tick step. It checks for a win or loss, applies input, runs the fall and
 * lock timers, then steps a state machine (0 idle, 1 start, 2 carrying, 4/5 resolve the well, 6
 * target countdown). column, row, characterPose, fallInterval and the configure values are static,
 * so every GameBoard instance shares them. configure and reset must run before canAdvance, because
 * reset builds the random generators and the well and canAdvance divides by timeLimit. In mode 3
 * the two boards are kept in step by sendState packets and onMessage.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameBoard {
    
    /**
     * Indexed by whole degrees 0 to 90 in paintNeedle. Each entry is multiplied by a radius and
     * shifted right by 8, so an entry acts as a fraction of 256; the last entry, 255, gives almost
     * the full radius.
     */
    public static final int[] sinTable = { 0, 4, 8, 13, 17, 22, 26, 31, 35, 39, 44, 48, 53, 57, 61, 65, 70, 74, 78, 83, 87, 91, 95, 99, 103, 107, 111, 115, 119, 123, 127, 131, 135, 138, 142, 146, 149, 153, 156, 160, 163, 167, 170, 173, 177, 180, 183, 186, 189, 192, 195, 198, 200, 203, 206, 208, 211, 213, 216, 218, 220, 223, 225, 227, 229, 231, 232, 234, 236, 238, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 251, 252, 253, 253, 254, 254, 254, 254, 254, 255 };
    
    /**
     * paintPopup adds originY to the first drawCard coordinate and originX to the second.
     */
    public int originY, originX;
    
    /**
     * Ticks between well.addInitialBlocks pushes. reset sets it to 720 and each push lowers it by
     * 36 while it is above 60, so it steps 720, 684, ..., 72, 36 and then stays at 36.
     */
    public static int fallInterval;
    /**
     * pendingLines is garbage queued by the opponent in mode 3. dropTimer counts toward
     * fallInterval, lockTimer runs in state 0 and waitTimer in state 2.
     */
    public int pendingLines, dropTimer, lockTimer, waitTimer;
    
    /**
     * Modes 1 and 4 set all three true, which freezes the matching counters at whatever reset left
     * them.
     */
    public boolean noAutoLock, noWaitTimer, noFallTimer;
    
    /**
     * canAdvance treats any value below 3 as a board that can take outside events such as pushes,
     * garbage or a stage win.
     */
    public byte state;
    
    /**
     * The character's cell position, shared by all boards. moveLeft and moveRight keep column
     * within -1 to 13.
     */
    public static int column, row;
    /**
     * Index 0 is the character animation entry and index 1 is the frames left in it, counted down
     * by paintPopup.
     */
    public static byte[] characterPose = new byte[2];
    
    public Piece ghostPiece, currentPiece;
    /**
     * Created only for the player board. Slots 0 to 3 form a queue that cycleRival compacts, with
     * slot 3 always refilled as the tail.
     */
    public Piece[] rivals;
    /**
     * Filled only by loadLevel. In mode 1 the stage is lost once pieceCount reaches shapes.length
     * with nothing carried.
     */
    public byte[][][] shapes;
    public int pieceCount;
    public Board well;
    
    public boolean isPlayer, gameOver;
    
    public GameBoard opponent;
    
    public GameBase listener;
    public byte idleState;
    /**
     * Its parity records whether shake has left the graphics shifted down by one pixel.
     */
    public int shakeTick = 0;
    
    public int score, clearedCount, level, combo, bonusPending, bonusTotal, pendingBonus;
    
    /**
     * reset seeds both from the same value, so they start with identical sequences.
     */
    public Random rngMain, rngSecond;
    public long seed;
    
    public static byte difficultyBase, randomRange, pendingGarbage;
    public static int speedFactor, scoreThreshold, timeLimit;
    
    /**
     * centerX and centerY are the needle pivot and the horizontal anchor of the score text.
     * radiusInner and radiusOuter are where the needle line starts and ends.
     */
    static int centerX = 145, 
            centerY = 203, 
            radiusInner, 
            radiusOuter,
            needleColor, 
            textColor, 
            shadowColor;
    
    /**
     * Initialised from whatever static timeLimit holds when this board is constructed.
     */
    int needleX1, needleY1, needleX2, needleY2, displayTime = timeLimit / 12;
    
    private int animTick = 0;
    
    /** Creates a new instance of GameBoard **/
    public GameBoard(boolean aIsPlayer, GameBase aListener) {
        isPlayer = aIsPlayer;
        listener = aListener;

        // The player idles in state 0, waiting to pick up a piece. The opponent idles in state 2.
        if (isPlayer) {
            idleState = 0;
            originY = 5;
            originX = 32;
        } else {
            idleState = 2;
            originY = 90;
            originX = 32;
        }
        
        well = new Board(this);
        ghostPiece = new Piece(this);
        currentPiece = new Piece(this);
        if (isPlayer) {
            rivals = new Piece[4];
            for (int i = 0; i < 4; i++) {
                rivals[i] = new Piece(this);
            }
        }
        
        // In mode 3 the seed comes from listener.timeOffset instead of the clock, so boards given
        // the same offset draw the same random sequence.
        switch (GameCanvas.mode) {
            case 3:
                seed = listener.timeOffset;
                break;
            default:
                seed = System.currentTimeMillis();
        }
    }
    
    /**
     * Returns a value from 1 to randomRange. The remainder of nextInt may be negative, so abs maps
     * it into 0 to randomRange-1 before adding 1; with range 4, a remainder of -3 gives 4. A
     * randomRange of 0 throws ArithmeticException.
     */
    public final byte randomStep(Random rand) {
        return (byte)(Math.abs(rand.nextInt() % randomRange) + 1);
    }
    
    /**
     * Defaults are rewritten first because the fields are static and would otherwise keep the last
     * call's values. Time values are multiplied by 12 into ticks. Example: {2,4,10,20} gives
     * difficultyBase 2, randomRange 4, pendingGarbage 10 and timeLimit 240. Arrays of length 2 to
     * 4 throw at config[3], and length 5 throws at config[5].
     */
    public final void configure(int[] config) {
        difficultyBase = 0;
        randomRange = 4;
        pendingGarbage = 0;
        speedFactor = 2;
        scoreThreshold = 0;
        if (config.length == 1) {
            timeLimit = config[0] * 12;
        } else {
            difficultyBase = (byte)config[0];
            randomRange = (byte)config[1];
            pendingGarbage = (byte)config[2];
            timeLimit = config[3] * 12;
            if (config.length > 4) {
                speedFactor = (byte)config[4];
                scoreThreshold = config[5];
            }
        }
    }
    
    public final void reset() {
        // The generators are built from seed before it advances by 5000, so the next reset plays a
        // different but reproducible sequence.
        rngMain = new Random(seed);
        rngSecond = new Random(seed);
        seed += 5000;
        
        fallInterval = 12 * 60;
        pendingBonus = 0;
        score = 0;
        dropTimer = 0;
        lockTimer = 0;
        waitTimer = 0;
        Piece.dropStreak = 0;
        pendingLines = 0;
        clearedCount = 0;
        level = 0;
        combo = 0;
        combo = 0;
        bonusPending = 0;
        bonusTotal = 0;
        pieceCount = 0;
        state = idleState;
        gameOver = false;
        
        column = 1;
        row = 0;
        
        if (isPlayer) {
            characterPose[0] = 0;
            characterPose[1] = 1;
        }
        
        // Modes 0 and 2 run every timer. Mode 1 freezes the timers and loads a puzzle, mode 3 uses
        // a smaller well, and mode 4 freezes the timers with an empty well.
        switch (GameCanvas.mode) {
            case 0:
            case 2:
                noWaitTimer = false;
                noFallTimer = false;
                noAutoLock = false;
                well.reset(12, 16);
                break;
            case 1:
                noWaitTimer = true;
                noFallTimer = true;
                noAutoLock = true;
                well.reset(12, 16);
                // Runs after well.reset so that the loaded cells are written into the freshly
                // reset well.
                loadLevel(GameCanvas.levelIndex);
                Piece.shapeCursor = 0;
                break;
            case 3:
                noWaitTimer = false;
                noFallTimer = false;
                noAutoLock = false;
                well.reset(9, 12);
                break;
            case 4:
                noWaitTimer = true;
                noFallTimer = true;
                noAutoLock = true;
                well.reset(12, 16);
                Piece.shapeCursor = 0;
                break;
        }
        
        ghostPiece.reset(column, row, 0, 0);
        currentPiece.reset(column, row, 0, 0);
        
        if (isPlayer) {
            for (int i = 0; i < 4; i++) {
                // The four rivals start four apart from 12, hidden and running, and spawnNext
                // gives each its first cells.
                rivals[i].reset(12 + i * 4, -3, -3, 0);
                rivals[i].running = true;
                rivals[i].visible = false;
                rivals[i].spawnNext();
            }
        }
    }
    
    /**
     * Record layout: a shape count, a count of initial rows, count*9 bytes of 3x3 shapes in
     * row-major order, then that many full rows filling the bottom of the well. Example: count 2
     * and 1 row on a 12-column well need 2+18+12 = 32 bytes. An exception stops the load and keeps
     * what was already written.
     */
    public final void loadLevel(int level) {
        GameCanvas.openStream(2);
        GameCanvas.skipRecords(level);
        
        byte[] data = GameCanvas.readBytes();
        
        GameCanvas.closeStream();
        
        try
        {
            int offset = 0;
            byte shapesCount = data[offset++];
            byte initialRows = data[offset++];
            shapes = new byte[shapesCount][3][3];
            for (int i = 0; i < shapesCount; i++) {
                for (int y = 0; y < 3; y++) {
                    for (int x = 0; x < 3; x++) {
                        shapes[i][y][x] = data[offset++];
                    }
                }
            }
            
            for (int y = Board.rows - initialRows; y < Board.rows; y++) {
                for (int x = 0; x < Board.columns; x++) {
                    well.setCell(y, x, data[offset++]);
                }
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Applies a packet built by sendState on the other side. Type 5 places the sent piece and type
     * 6 pushes one row, losing if row 2 is then occupied. Type 9 loads the top three rows and type
     * 15 the rows below them. Types 5 and 9 enter state 5 so gravity and clearing run on the new
     * cells.
     */
    public final void onMessage(Packet message) {
        try {
            byte[] data = message.getPayload();
            switch (message.getType()) {
                case 5:
                    currentPiece.setPosition(data[0], data[1]);
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 3; j++) {
                            currentPiece.cells[i][j] = data[(i * 3) + j + 2];
                        }
                    }
                    currentPiece.placeOnBoard();
                    state = 5;
                    break;
                case 6:
                    well.pushRow(data);
                    if (!well.isRowEmpty(2)) {
                        gameOver = true;
                    }
                    break;
                case 9:
                    well.loadBoard(data);
                    state = 5;
                    break;
                case 15:
                    well.loadRows(data);
                    state = idleState;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Payload sizes: type 5 takes 11 bytes (two position bytes and 9 cells), type 6 the bottom
     * row, type 9 the top three rows and type 15 every row from 3 down. With 9 columns and 12
     * rows, type 9 sends 27 bytes and type 15 sends 81. Any other type sends a packet with no
     * payload.
     */
    public final void sendState(byte type) {
        byte[] data = null;
        switch (type) {
            case 5:
                data = new byte[3 * 3 + 2];
                data[0] = (byte)currentPiece.row;
                data[1] = (byte)currentPiece.col;
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        data[(i * 3) + j + 2] = currentPiece.cells[i][j];
                    }
                }
                break;
            case 6:
                data = new byte[Board.columns];
                for (int j = 0; j < Board.columns; j++) {
                    data[j] = well.getCell(Board.rows - 1, j);
                }
                break;
            case 9:
                data = new byte[3 * Board.columns];
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < Board.columns; j++) {
                        data[i * Board.columns + j] = well.getCell(i, j);
                    }
                }
                break;
            case 15:
                data = new byte[(Board.rows - 3) * Board.columns];
                for (int i = 0; i < Board.rows - 3; i++) {
                    for (int j = 0; j < Board.columns; j++) {
                        data[i * Board.columns + j] = well.getCell(i + 3, j);
                    }
                }
                break;
        }

        Packet message;
        if (data != null) {
            message = new Packet(listener.senderId, type, data);
        } else {
            message = new Packet(listener.senderId, type);
        }

        listener.send(message);
    }
    
    /** Returns -1 to pause, 1 when the game is lost, 2 when the stage is won, else 0. */
    public final int canAdvance(int input) {
        // gameOver is set by clearBoard or a type-6 message, and it ends the step before any input
        // is applied.
        if (gameOver) {
            return 1;
        }
        
        // A mode 0 stage is won once score reaches the threshold and no garbage is pending, but
        // only while the board is below state 3.
        if (GameCanvas.mode == 0 && score >= scoreThreshold && pendingGarbage <= 0
                && state < 3) {
            // Worked example: levelIndex 7 gives 1, then 4, then 30*14 = 420, and neededTicks =
            // 5040 - frame. With frame 2640 the bonus is scoreThreshold*2400/2400, rounded
            // down to a multiple of 10.
            int totalTicks = GameCanvas.levelIndex / 5;
            int surviveTicks = totalTicks * 4;
            int rewardTicks = 30 * (surviveTicks + 10);
            int neededTicks = rewardTicks * 12 - GameCanvas.frame;
            if (neededTicks > 0) {
                pendingBonus = scoreThreshold * neededTicks / 2400;
                // Keeps only whole tens, e.g. 1234 becomes 1230.
                pendingBonus = pendingBonus / 10 * 10;
            } else {
                pendingBonus = 0;
            }
            return 2;
        }
        
        if (GameCanvas.mode == 1) {
            // The win check comes first, so reaching the goal on the same tick that time runs out
            // still counts as a win.
            if (state < 3 && hasTarget()) {
                return 2;
            }
            if (state < 3 && GameCanvas.frame > 3600) {
                return 1;
            }
            if (state < 3 && pieceCount >= shapes.length && !currentPiece.running) {
                return 1;
            }
        }
        
        // 玩家输入控制
        if (isPlayer) {
            if (input == 10) { // 暂停
                return -1;
            } else if (input == 16) { // 向左
                moveLeft();
            } else if (input == 17) { // 向右
                moveRight();
            }

            // && short-circuits, so hasNearbyRival runs, and loads a piece, only when nothing is
            // carried and input is 15.
            if (!currentPiece.running && input == 15 && hasNearbyRival()) { // 获得下一个
                pieceCount++;
                GameCanvas.characterSprite.setEntry(characterPose, 0, (byte) 4);
            } else if (currentPiece.running && characterPose[0] != 4) { // 下落
                currentPiece.start();
                if (input == 19) { // 旋转
                    currentPiece.rotate();
                }
            }

            // updateRival sets fastDrop before advance moves the piece, so each rival moves on
            // this tick's decision.
            for (int i = 0; i < 4; i++) { // 副盘控制
                if (rivals[i].running) {
                    updateRival(i);
                    rivals[i].advance();
                }
            }

            if (canMoveDown() && currentPiece.running) { // 落影显示
                dropGhost();
            } else {
                ghostPiece.stop();
            }

            // gotAck is cleared after sending, so the next type-15 snapshot waits for another
            // acknowledgement.
            if (state < 5 && GameCanvas.mode == 3 && listener.gotAck) {
                sendState((byte) 15);
                listener.gotAck = false;
            }
        }
        
        switch (GameCanvas.mode) {
            case 3:
                if (isPlayer && pendingLines > 0 && state < 3 && state != 1) {
                    // Queued garbage becomes random cells, the new top rows go to the opponent as
                    // type 9, and state 5 lets them settle.
                    well.addRandomCells(pendingLines);
                    sendState((byte) 9);
                    pendingLines = 0;
                    state = 5;
                }
                break;
            default:
                if (!noFallTimer) {
                    dropTimer++;
                }
                // When dropTimer hits fallInterval on a busy board it steps back by one, so it
                // hits fallInterval again next tick and the push is retried. With noFallTimer set,
                // dropTimer stays 0 and this never fires.
                if (dropTimer > 0 && dropTimer == fallInterval) {
                    if (state < 3 && state != 1) {
                        dropTimer = 0;
                        well.addInitialBlocks();
                        state = 5;
                        if (fallInterval > 12 * 5) {
                            fallInterval -= 36;
                        }
                    } else {
                        dropTimer--;
                    }
                }
                break;
		}
        
        // The cases fall through on purpose: one tick can go from 0 through 1 into 2 once a piece
        // is running, and 4 falls into 5 except in mode 4.
        switch (state) {
            case 0:
                if (!currentPiece.running) {
                    if (!noAutoLock) {
                        lockTimer++;
                    }
                    // After timeLimit idle ticks (the 240th with timeLimit 240), dropRemaining
                    // forces the slot-3 rival into the character's hands.
                    if (lockTimer > 0 && lockTimer % timeLimit == 0) {
                        dropRemaining();
                        lockTimer = 0;
                        state = 2;
                    }
                    break;
                }
                lockTimer = 0;
                state = 1;
            case 1:
                // Entry 4 is set on pickup. State 1 holds until paintPopup runs the counter down
                // and swaps the entry.
                if (characterPose[0] == 4) {
                    break;
                }
                currentPiece.start();
                state = 2;
            case 2:
                if (!noWaitTimer) {
                    waitTimer++;
                }
                // Every timeLimit ticks of carrying, the player's well moves one row up, is
                // mirrored in mode 3 and is lost if row 2 fills. Otherwise input 18 drops the
                // piece where canMoveDown allows.
                if (isPlayer && waitTimer > 0 && waitTimer % timeLimit == 0) {
                    well.dropRows(1);
                    if (GameCanvas.mode == 3) {
                        sendState((byte) 6);
                    }
                    waitTimer = 0;
                    if (!well.isRowEmpty(2)) {
                        return 1;
                    }
                } else if (input == 18 && canMoveDown()) {
                    placeCurrent();
                    if (GameCanvas.mode == 3) {
                        sendState((byte) 5);
                    }
                    waitTimer = 0;
                    GameCanvas.characterSprite.setEntry(characterPose, 0, (byte) 5);
                    ghostPiece.stop();
                    state = 5;
                }
                break;
            case 4:
                if (!well.processMarked()) {
                    break;
                }
                state = 5;
                if (GameCanvas.mode == 4) {
                    break;
                }
            case 5:
                // Nothing else happens until applyGravity returns true. Then a loss is checked
                // first, then group clears (state 4), then a target (state 6), and only then does
                // the chain end.
                if (well.applyGravity()) {
                    if (!well.isRowEmpty(2)) {
                        return 1;
                    } else if (well.clearGroups()) {
                        if (GameCanvas.soundOn) {
                            GameCanvas.sound.play(1);
                        }
                        state = 4;
                    } else if (well.hasTarget()) {
                        well.highlightTarget();
                        state = 6;
                    } else {
                        if (!isPlayer && GameCanvas.mode == 3 && well.chainScore > 0) {
                            // Converts the chain score into garbage rows for the opponent, e.g.
                            // 450/200+1 = 3, capped at three full rows of cells (27 with 9
                            // columns).
                            int count = well.chainScore / 200 + 1;
                            if (count > 3 * Board.columns) {
                                count = 3 * Board.columns;
                            }
                            opponent.pendingLines = count;
                        }
                        
                        well.chainScore = 0;
                        well.chainLevel = 0;
                        if (currentPiece.running) {
                            state = 2;
                        } else {
                            state = idleState;
                        }
                    }
                }
                break;
            case 6:
                if (well.countdownTarget()) {
                    state = 5;
                }
                break;
        }
        
        return 0;
    }
    
    /**
     * The goal code comes from puzzleGoals for the current level. Code 0 needs no cell of value 1,
     * code 1 no cells of values 1 to 5, code 2 no pending garbage, and codes 3 and 4 at least 2 or
     * 6 clears. Any other code never wins.
     */
    public final boolean hasTarget() {
        boolean result = false;

        switch (GameCanvas.puzzleGoals[GameCanvas.levelIndex]) {
            case 0:
                if (well.containsValue((byte) 1)) {
                    result = false;
                } else {
                    result = true;
                }
                break;
            case 1:
                for (byte i = 1; i <= 5; i++) {
                    if (well.containsValue(i)) {
                        return false;
                    }
                }
                result = true;
                break;
            case 2:
                if (pendingGarbage <= 0) {
                    result = true;
                }
                break;
            case 3:
                if (clearedCount >= 2) {
                    result = true;
                }
                break;
            case 4:
                if (clearedCount >= 6) {
                    result = true;
                }
                break;
        }
        return result;
    }
    
    /**
     * Takes the first running rival in queue order whose row differs from the character's column
     * by at most 1. Its cells move into currentPiece at the character's position and the queue is
     * cycled. Only one rival is taken per call.
     */
    final boolean hasNearbyRival() { // 靠近一方块动态
        boolean found = false;
        for (int i = 0; i < 4; i++) {
            if (rivals[i].running && Math.abs(rivals[i].row - column) < 2) {
                currentPiece.running = true;
                currentPiece.copyCells(rivals[i].cells);
                currentPiece.setPosition(column, row);
                cycleRival(i);
                found = true;
                break;
            }
        }
        return found;
    }
    
    /**
     * Takes slot 3 whatever its position and starts it at once; canAdvance then moves to state 2.
     */
    final void dropRemaining() { // 落光位置下方块
        currentPiece.copyCells(rivals[3].cells);
        currentPiece.setPosition(column, row);
        currentPiece.start();
        cycleRival(3);
    }
    
    /**
     * A horizontal piece may span columns 0 to columns-3, and any other gets one extra column each
     * side. With 12 columns that is 0 to 9 against -1 to 10. States above 3 always refuse.
     */
    final boolean canMoveDown() {
        if (state > 3) {
            return false;
        }
        int offset = currentPiece.isHorizontal() ? 0 : 1;
        if (column < 0 - offset || column > Board.columns - 3 + offset) {
            return false;
        }
        return true;
    }
    
    final void placeCurrent() {
        currentPiece.stop();
        currentPiece.placeOnBoard();
    }
    
    /**
     * Occupied cells are recoloured to 7 so the preview draws apart from the piece. The ghost then
     * steps by increasing col until it can no longer move, and it is shown only if it ends beyond
     * col 1.
     */
    final void dropGhost() {
        ghostPiece.setPosition(column, row);
        ghostPiece.copyCells(currentPiece.cells);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                if (ghostPiece.cells[y][x] > 0) {
                    ghostPiece.cells[y][x] = 7;
                }
            }
        }
        while (ghostPiece.canMoveDown()) {
            ghostPiece.setPosition(ghostPiece.row, ghostPiece.col + 1);
        }
        if (ghostPiece.col > 1) {
            ghostPiece.start();
        } else {
            ghostPiece.stop();
        }
    }
    
    final void moveLeft() {
        int newColumn = column - 1;
        // Animation entry 6 shows the character moving left while carrying and entry 2
        // empty-handed. A blocked move changes neither pose nor position.
        if (newColumn >= -1) {
            if (currentPiece.running) {
                GameCanvas.characterSprite.setEntry(characterPose, 0, (byte) 6);
            } else {
                GameCanvas.characterSprite.setEntry(characterPose, 0, (byte) 2);
            }
            column = newColumn;
            if (currentPiece.running) {
                currentPiece.setPosition(column, row);
            }
        }
    }
    
    final void moveRight() {
        int newColumn = column + 1;
        // Mirrors moveLeft with entries 7 and 3 and an upper bound of 13.
        if (newColumn <= 13) {
            if (currentPiece.running) {
                GameCanvas.characterSprite.setEntry(characterPose, 0, (byte) 7);
            } else {
                GameCanvas.characterSprite.setEntry(characterPose, 0, (byte) 3);
            }
            column = newColumn;
            if (currentPiece.running) {
                currentPiece.setPosition(column, row);
            }
        }
    }
    
    /**
     * The rival at pixelX 9 always drops fast. Any other drops fast only if the rival 36 pixels
     * before it does, so fast dropping spreads along the chain 9, 45, 81 and so on.
     */
    final void updateRival(int n) {
        if (rivals[n].pixelX == 9) {
            rivals[n].fastDrop = true;
            return;
        }
        boolean found = false;
        for (int i = 0; i < 4; i++) {
            if (rivals[i].pixelX == rivals[n].pixelX - 36 && rivals[i].fastDrop) {
                found = true;
                break;
            }
        }
        rivals[n].fastDrop = found;
    }
    
    final void cycleRival(int n) {
        Piece temp = rivals[n];
        // The offset is read before the shift, while slot 3 still holds the old tail, so a tail at
        // 117 puts the recycled piece at 153. With n = 3 the loop is skipped and the same piece
        // moves 36 pixels on.
        int offset = rivals[3].pixelX + 36;
        for (int i = n; i < 3; i++) {
            rivals[i] = rivals[i + 1];
        }
        rivals[3] = temp;
        rivals[3].pixelX = offset;
        rivals[3].spawnNext();
        rivals[3].fastDrop = false;
        rivals[3].visible = false;
    }
    
    /**
     * Stops both pieces and marks every filled cell, so that processMarked in checkEnd can clear
     * the board as an end animation.
     */
    public final void clearBoard(boolean won) {
        ghostPiece.stop();
        currentPiece.stop();
        gameOver = true;
        byte delay = 0;
        for (int y = 0; y < Board.rows; y++) {
            for (int x = 0; x < Board.columns; x++) {
                if (well.getCell(y, x) > 0) {
                    if (!won) {
                        well.setCell(y, x, (byte) 5);
                    }
                    well.markGroup(y, x);
                    // Each row gets a delay one step larger than the row above, so cells clear
                    // from the top down. With won false they are first recoloured to 5.
                    well.setDelay(y, x, delay);
                }
            }
            delay++;
        }
    }
    
    public final boolean checkEnd() {
        // For the first 18 ticks the character walks one column per tick toward the middle column.
        // After that the end pose is shown: 8 or 9 by level parity on a win, 5 on a loss.
        if (GameCanvas.tick >= 2 * 9) {
            
            if (isPlayer)
                if (GameCanvas.won)
                    GameCanvas.characterSprite.setEntry(characterPose, 0, (byte) (8 + GameCanvas.levelIndex % 2));
                else // win/lose
                    GameCanvas.characterSprite.setEntry(characterPose, 0, (byte) 5);

            if (well.processMarked()) {
                // Once processMarked returns true, this waits only in mode 1 with sound on, up to
                // tick 66, while player 1 or 2 is still started.
                if (GameCanvas.mode != 1 || !GameCanvas.soundOn
                        || GameCanvas.tick > 2 * 33 || (GameCanvas.players[1] == null
                        || GameCanvas.players[1].getState() != Player.STARTED) && (GameCanvas.players[2] == null
                        || GameCanvas.players[2].getState() != Player.STARTED)) {
                    return true;
                }
            }
            return false;
        }
        if (isPlayer) {
            if (column < Board.columns / 2) {
                moveRight();
            } else if (column > Board.columns / 2) {
                moveLeft();
            }
        }
        return false;
    }
    
    /**
     * Drawn back to front: background, score and needle (left out in mode 3), then the player's
     * rivals and character, then the piece, the well, and the ghost on top.
     */
    public final void paint(Graphics g) {
        if (GameCanvas.mode != 3) {
            paintBackground(g);
            paintScore(g);
            paintNeedle(g);
        }
        if (isPlayer) {
            paintRivals(g);
            paintPopup(g);
        }
        if (currentPiece.running) {
            currentPiece.draw(g);
        }
        well.paint(g);
        if (ghostPiece.running) {
            ghostPiece.draw(g);
        }
    }

    public final void shake(Graphics g) {

        // Active only from 24 ticks before a push up to the push itself, e.g. dropTimer 696 to 720
        // for an interval of 720. Inside the window, odd counts shift down one pixel. On leaving
        // it, a pending shift is undone and the count is zeroed.
        if (gameOver || dropTimer < fallInterval - 24
                || dropTimer > fallInterval) {

            if (shakeTick%2 != 0) {
                g.translate(0, -1);
                shakeTick = 0;
            }

            return;
        }
        switch (++shakeTick % 2) {
        case 1:
            g.translate(0, 1);
            break;
        }
    }

    public final void paintBackground(Graphics g) {
        switch (GameCanvas.currentCard) {
            case 0:
                
        // frame%8/4+1 alternates between entries 1 and 2 every four frames. The +1 in the next
        // pair offsets their switch by one frame.
        GameCanvas.themeSprite.drawEntry(128, 82, true, false, 0, GameCanvas.frame % 8 / 4 + 1, g);
		GameCanvas.themeSprite.drawEntry(128, 126, true, false, 0, GameCanvas.frame % 8 / 4 + 1, g);
		GameCanvas.themeSprite.drawEntry(139, 97, true, false, 0, (GameCanvas.frame + 1) % 8 / 4 + 1, g);
		GameCanvas.themeSprite.drawEntry(139, 141, true, false, 0, (GameCanvas.frame + 1) % 8 / 4 + 1, g);
		GameCanvas.themeSprite.drawEntry(143, 109, true, false, 0, 1, g);
		GameCanvas.themeSprite.drawEntry(143, 154, true, false, 1, 1, g);
		GameCanvas.themeSprite.drawEntry(153, 88, true, false, 3, 1, g);
		GameCanvas.themeSprite.drawEntry(153, 135, true, false, 2, 1, g);

                break;
        }
    }
    
    final void paintNeedle(Graphics g) {
        int angle;
        // The angle runs 0 to 180. In mode 1 it follows frame against 3600, capped; otherwise it
        // follows dropTimer against fallInterval.
        if (GameCanvas.mode == 1) {
            angle = 180 * GameCanvas.frame / 3600;
            if (angle > 180) {
                angle = 180;
            }
        } else {
            angle = 180 * dropTimer / fallInterval;
        }
        // * binds tighter than >>, so each table value is scaled by the radius before the shift.
        // Angles up to 90 place the needle left of the centre and larger ones mirror it right,
        // both above centerY. At 30 degrees, X uses entry 60 and Y uses entry 30.
        if (angle <= 90) {
            needleX1 = centerX - (sinTable[90 - angle] * radiusInner >> 8);
            needleY1 = centerY - (sinTable[angle] * radiusInner >> 8);
            needleX2 = centerX - (sinTable[90 - angle] * radiusOuter >> 8);
            needleY2 = centerY - (sinTable[angle] * radiusOuter >> 8);
        } else {
            needleX1 = centerX + (sinTable[angle - 90] * radiusInner >> 8);
            needleY1 = centerY - (sinTable[180 - angle] * radiusInner >> 8);
            needleX2 = centerX + (sinTable[angle - 90] * radiusOuter >> 8);
            needleY2 = centerY - (sinTable[180 - angle] * radiusOuter >> 8);
        }
        g.setColor(needleColor);
        g.drawLine(needleX1, needleY1, needleX2, needleY2);
    }
    
    final void paintScore(Graphics g) {
        int value;
        
        g.setFont(GameCanvas.largeFont);
        if (GameCanvas.mode == 1) {
            displayTime = (3600 - GameCanvas.frame) / 12;
            if (displayTime < 0) {
                displayTime = 0;
            }
            
            g.setColor(textColor);
            g.drawString(GameCanvas.formatTime(displayTime), centerX, 136, 17);
            g.setColor(shadowColor);
            g.drawString(GameCanvas.formatTime(displayTime), centerX + 1, 136 + 1, 17);
        } else {
            // Other states keep the last displayed value. With timeLimit 240 and waitTimer 30,
            // state 2 shows (240-30)/12 = 17.
            switch (state) {
                case 0:
                    displayTime = (timeLimit - lockTimer) / 12;
                    break;
                case 2:
                    displayTime = (timeLimit - waitTimer) / 12;
                    break;
            }
            
            g.setColor(textColor);
            // Each string is drawn, then redrawn one pixel down and right in the shadow colour.
            g.drawString(formatNumber(displayTime, 2), centerX, 136, 17);
            g.setColor(shadowColor);
            g.drawString(formatNumber(displayTime, 2), centerX + 1, 136 + 1, 17);
        }
        
        g.setFont(GameCanvas.smallFont);
        value = score;
        // Capped so the value fits the 8 digits formatNumber prints.
        if (value >= 100000000) {
            value = 99999999;
        }
        
        g.setColor(textColor);
        g.drawString(formatNumber(value, 8), centerX, 94, 17);
        
        g.setColor(shadowColor);
        g.drawString(formatNumber(value, 8), centerX + 1, 94 + 1, 17);
    }
    
    /**
     * Keeps the lowest len digits, zero-padded and most significant first: (7,2) gives "07" and
     * (1234,2) gives "34".
     */
    public static final String formatNumber(int num, int len) {
        StringBuffer sb = new StringBuffer();
        
        int[] scores = new int[len];
        for (int i = 0; i < len; i++) {
            scores[i] = num % 10;
            num /= 10;
        }
        for (int i = len - 1; i >= 0; i--) {
            sb.append(Integer.toString(scores[i]));
        }
        
        return sb.toString();
    }
    
    private void paintRivals(Graphics g) {
        if (!rivals[3].fastDrop) {
            // animTick stops advancing while slot 3 is fast dropping, which freezes the strip
            // animation.
            animTick++;
        }
        switch (GameCanvas.currentCard) {
            case 0:
                
                int len = GameCanvas.themeSprite.anchors[2].length;
                for (int i = 0; i < 8; i++) {
                    // animTick%len/4 groups ticks in fours, so the entry counts down from len/4 to
                    // 1. With len 16, ticks 0 to 3 give 4 and ticks 12 to 15 give 1.
                    GameCanvas.themeSprite.drawEntry(8 + 19 * i, 30, true, false, 2, len / 4 - animTick % len / 4, g);
                }
                
                GameCanvas.themeSprite.drawEntry(5, 35, true, false, 4, 1, g);

                break;
            case 1:
                
                len = GameCanvas.themeSprite.anchors[1].length;
                for (int i = 0; i < 10; i++) {
                    GameCanvas.themeSprite.drawEntry(1 + 16 * i, 26, true, false, 1, len / 4 - animTick % len / 4, g);
                }
                
                GameCanvas.themeSprite.drawEntry(5, 35, true, false, 0, 1, g);

                break;
        }
        for (int i = 0; i < 4; i++) {
            if (rivals[i].visible) {
                rivals[i].draw(g);
            }
        }
    }
    
    private void paintPopup(Graphics g) {
        // Anchor tables hold 4 values per frame, with x and y offsets at indices 2 and 3.
        // characterPose[1] counts the frames left, so subIndex climbs from 0.
        int subIndex = GameCanvas.characterSprite.anchors[characterPose[0]].length / 4 - characterPose[1];
        byte ox = GameCanvas.characterSprite.anchors[characterPose[0]][subIndex * 4 + 2];
        int oy = GameCanvas.characterSprite.anchors[characterPose[0]][subIndex * 4 + 3];
        if (GameCanvas.currentCard == 1) {
            oy -= 3;
        }
        
        // Columns advance in half-cell steps of 9/2 pixels, so column 1 gives originY + 22 + ox.
        // Rows advance in whole 9-pixel steps from row -3.
        GameCanvas.drawCard(originY + (2 * column + 3) * 9 / 2 + ox, originX + (row + 3) * 9 + oy, characterPose, GameCanvas.currentCard, GameCanvas.cardStates[GameCanvas.currentCard], g);
        
        // When the counter reaches zero, the pose goes back to entry 1 while a piece is carried or
        // the board is in state 1, and to entry 0 otherwise.
        if (--characterPose[1] == 0) {
            if (currentPiece.running || state == 1) {
                GameCanvas.characterSprite.setEntry(characterPose, 0, (byte) 1);
            } else {
                GameCanvas.characterSprite.setEntry(characterPose, 0, (byte) 0);
            }
        }
    }
}
