/*
 * Keeps a falling-block puzzle board as a grid of five-byte cells and runs its clearing rules and
 * drawing. Each cell holds a value, a state, a tick count, a frame delay and a redraw flag, at
 * indexes 0 to 4. Board changes mark cells with the redraw flag, and paint redraws only flagged
 * cells of the active area into an off-screen image. A cell with value 6 becomes the target as it
 * falls. clearGroups then floods outward from the target's neighbours, marks same-coloured groups
 * of five or more, and scores them through applyChainBonus. processMarked counts those marks down
 * frame by frame until the cells empty. Popups, floating "+1000" texts and a chain banner share
 * counters that paintEffects advances once per frame.
 */
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board {
    private GameBoard game;

    // 盤面资源
    public byte[][][] cells;
    /**
     * Static, so every Board instance shares the grid width set by the latest reset.
     */
    public static int columns;
    public static int rows;

    // 缓存画面
    private Image buffer;
    private Graphics bufferGraphics;

    /**
     * Index 0 is a nonzero flag when a target exists, index 1 is its row and index 2 its column.
     */
    public byte[] target = new byte[3];

    // 堆栈
    public Stack pending;

    // 得分Popup（最多四个）
    public int[][] scorePopups = new int[4][6]; // 分数，ticks，延迟，x，y，倍数

    // +1000得分弹出（最多25个）
    public int floatCount; // +1000得分弹出个数
    /**
     * floatCount indexes this array directly, so at most 25 texts may be added before paintEffects
     * zeroes the count.
     */
    public int[][] floatTexts = new int[25][3]; // live，x，y

    // bonus弹出
    public int[] bonusBanner = new int[4]; // level，ticks，x，y

    // 已经连锁，得分累计
    public int chainLevel, popupCount, chainScore;

    // 构造函数
    public Board(GameBoard game) {
        this.game = game;
    }

    // 重设置游戏
    public final void reset(int cols, int rows) {
        // 设置列数、行数
        Board.columns = cols;
        // Three rows are added above the requested height: rows 0 to 2 are drawn straight to the
        // screen each frame, and rows 3 and below form the cached active area. For example,
        // reset(6, 12) gives 15 rows.
        Board.rows = rows + 3;

        // 连锁
        for (int i = 0; i < 4; i++)
            bonusBanner[i] = 0;
        chainLevel = 0;
        floatCount = 0;
        popupCount = 0;
        chainScore = 0;

        // 定义格子
        if (cells == null)
            cells = new byte[Board.rows][Board.columns][5];

        // 缺省格子
        for (int i = 0; i < Board.rows; i++)
            for (int j = 0; j < Board.columns; j++) {
                clearCellData(cells[i][j]);
                // clearCellData sets the redraw flag, and this drops it again; dropRows below
                // flags every cell it writes.
                cells[i][j][4] = 0;
            }

        // 缓存画面
        buffer = null;
        // The old buffer reference is dropped before the collection so its memory can be reclaimed
        // before a new image is created.
        System.gc();
        buffer = Image.createImage(9 * Board.columns, 9 * Board.rows);
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setClip(0, 0, 9 * Board.columns, 9 * Board.rows);
        // The background is drawn at minus the board origin, so the buffer holds exactly the part
        // of the screen-space background that lies under the board.
        bufferGraphics.drawImage(GameCanvas.background, -game.originY, -game.originX,
                Graphics.TOP | Graphics.LEFT);

        // 缺省Popups
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 6; j++)
                scorePopups[i][j] = 0;

        // 缺省flattexts
        for (int i = 0; i < 25; i++)
            for (int j = 0; j < 3; j++)
                floatTexts[i][j] = 0;

        // 缺省target
        for (int i = 0; i < 3; i++)
            target[i] = 0;

        // 定义堆栈
        if (pending == null)
            pending = new Stack();
        // Leftover neighbour indexes from an earlier game must not reach clearGroups.
        pending.removeAllElements();

        // 增加初始的行数
        dropRows(GameBoard.difficultyBase);

        // 增加垃圾
        if (GameBoard.pendingGarbage > 0)
            spawnBlocks(GameBoard.pendingGarbage);
    }

    // 检查是否是空行
    final boolean isRowEmpty(int x) {
        // Here x is a row and the loop runs over columns, so any cell with a positive value makes
        // the row non-empty.
        for (int y = 0; y < columns; y++)
            if (getCell(x, y) > 0)
                return false;
        return true;
    }

    // 放置垃圾块
    final void spawnBlocks(byte n) {
        // Garbage always goes into one row, found from difficultyBase. For example, with 15 rows
        // and a base of 6, it goes into row 11. The do-while retries until it finds a column
        // without garbage, so n must not exceed the free columns in that row.
        int row = rows - 1 - GameBoard.difficultyBase / 2;
        for (int i = 0, column; i < n; i++) {
            do {
                // nextInt can be negative, and Java's % keeps the sign, so Math.abs maps the
                // remainder into 0 to columns-1.
                column = Math.abs(game.rngSecond.nextInt() % columns);
            } while (cells[row][column][0] == 5);
            cells[row][column][0] = 5; // 值
            cells[row][column][1] = 2; // 0=非目标，1=目标，2=move，3=mark
            cells[row][column][2] = 3; // 3 ticks
        }
    }

    // 增加垃圾块
    final void setBlockerCell(int x, int y) {
        // 将格子设置为垃圾块
        cells[x][y][0] = 5; // 值
        cells[x][y][1] = 2; // 0=非目标，1=目标，2=moving，3=marked
        cells[x][y][2] = 3; // 3 ticks
        cells[x][y][4] = 1; // changed!
        // Each blocker placed through setCell is counted here, and addScorePopup decrements the
        // count when a blocker is destroyed.
        GameBoard.pendingGarbage++;
    }

    // 在顶部区域随机放置图标
    final void addInitialBlocks() {
        int n = columns * 2 / 3;
        // The count lies between n and 2n-1. With 6 columns, n is 4, so 4 to 7 cells are placed in
        // rows 1 and 2.
        int limit = Math.abs(game.rngSecond.nextInt() % n) + n;

        for (int i = 0, Layer, Column; i < limit; i++) {
            Layer = Math.abs(game.rngSecond.nextInt() % 2) + 1;
            Column = Math.abs(game.rngSecond.nextInt() % columns);
            // An occupied cell does not count: i-- repeats this iteration, so the loop ends only
            // once limit empty cells have been filled.
            if (getCell(Layer, Column) == 0)
                setCell(Layer, Column, game.randomStep(game.rngSecond));
            else
                i--;
        }
    }

    // 增加随机图标
    final void addRandomCells(int limit) {
        for (int i = 0, Layer, Column; i < limit; i++) {
            // The same as addInitialBlocks, but the rows are chosen from 0 to 2 and limit is given
            // exactly.
            Layer = Math.abs(game.rngSecond.nextInt() % 3);
            Column = Math.abs(game.rngSecond.nextInt() % columns);
            if (getCell(Layer, Column) == 0)
                setCell(Layer, Column, game.randomStep(game.rngSecond));
            else
                i--;
        }
    }

    // 根据数据加载棋盘
    final void loadBoard(byte[] Data) {
        // Data is read row by row, with columns bytes per row, for the three fixed rows only, so
        // it needs at least 3*columns entries.
        for (int row = 0; row < 3; row++)
            for (int i = 0; i < columns; i++)
                setCell(row, i, Data[row * columns + i]);
    }

    // 增加行
    final void dropRows(int n) {
        // （从上部开始循环，以增加一行）
        for (int row = 0; row < rows - n; row++) {
            // 复制数据并且设置重绘标记
            for (int col = 0; col < columns; col++) {
                // Each row takes the contents of the row n below it, so the top n rows are lost.
                // With n = 2 and 10 rows, rows 0 to 7 receive rows 2 to 9, and rows 8 and 9 are
                // then refilled at random.
                System.arraycopy(cells[row + n][col], 0, cells[row][col], 0, cells[row][col].length);
                cells[row][col][4] = 1;
            }
        }

        // 在底部增加随机行
        for (int row = 0; row < n; row++)
            for (int col = 0; col < columns; col++)
                setCell((rows - 1) - row, col, game.randomStep(game.rngSecond));
    }

    // 推一行
    final void pushRow(byte[] Data) {
        // The one-row case of dropRows, but the new bottom row comes from Data instead of the
        // random source.
        for (int row = 0; row < rows - 1; row++) {
            for (int col = 0; col < columns; col++) {
                System.arraycopy(cells[row + 1][col], 0, cells[row][col], 0, cells[row][col].length);
                cells[row][col][4] = 1;
            }
        }

        // 增加新的底部
        for (int i = 0; i < columns; i++)
            setCell(rows - 1, i, Data[i]);
    }

    final byte getCell(int row, int col) {
        return cells[row][col][0];
    }

    final void setCell(int row, int col, byte value) {
        // Any value other than 5 resets the state, ticks and delay. Value 5 goes through
        // setBlockerCell, which also increments pendingGarbage.
        if (value != 5) {
            cells[row][col][0] = value; // 值
            cells[row][col][1] = 0; // 0=无，1=目标，2=moving，3=marked
            cells[row][col][2] = 0; // ticks
            cells[row][col][3] = 0; // gravity frame delay
            cells[row][col][4] = 1; // 重绘标记
        } else {
            setBlockerCell(row, col);
        }
    }

    public final boolean containsValue(byte n) {

        int y;
        // Only the active rows 3 and below are searched, from the bottom row upward; the fixed
        // rows are ignored.
        for (int x = rows - 1; x > 2; x--)
            for (y = 0; y < columns; y++)
                if (getCell(x, y) == n)
                    return true;

        return false;
    }

    // 如果existtarget
    public final boolean hasTarget() {

        if (target[0] != 0)
            return true;

        return false;
    }

    // 标记目标
    public final void highlightTarget() {
        // This gives the target cell a three-tick countdown, which countdownTarget then consumes,
        // so it must be called first.
        byte x = target[1];
        byte y = target[2];
        cells[x][y][1] = 3; // 0=none，1=target，2=moving，3=marked
        cells[x][y][2] = 3; // 3 ticks
    }

    // 计数器
    public final boolean countdownTarget() {
        boolean ret = false;
        byte x = target[1];
        byte y = target[2];
        cells[x][y][4] = 1;

        // Each call uses one tick and flags a redraw. On the third call after highlightTarget, the
        // target flag and the cell are cleared, and true is returned.
        if (--cells[x][y][2] == 0) {
            // 删除目标
            ret = true;
            target[0] = 0;
            clearCellData(cells[x][y]);
        }

        return ret;
    }

    // 向下移动格子
    public final boolean applyGravity() {
        boolean ret = true;
        for (int x = 0; x < columns; x++) {
            // Each column is scanned from the second-to-last row upward. A block that moves lands
            // in a row already passed, so each call drops a block at most one row. A whole stack
            // still falls together, because each block finds the space freed below it. The method
            // returns true only when nothing moved.
            for (int y = rows - 2; y >= 0; y--) {
                if (getCell(y, x) > 0) {
                    if (getCell(y + 1, x) == 0) {
                        ret = false;
                        System.arraycopy(cells[y][x], 0, cells[y + 1][x], 0, cells[y][x].length);
                        clearCellData(cells[y][x]);
                        cells[y + 1][x][4] = 1;
                        // A value-6 cell moves the target along with it at every step, so the
                        // target ends where the block comes to rest.
                        if (getCell(y + 1, x) == 6)
                            setTarget(y + 1, x);
                    }
                }
            }
        }
        return ret;
    }

    // 消掉marks
    public final boolean processMarked() {
        boolean ret = true;
        // 消掉ALL marked cells
        for (int x = 0; x < rows; x++) {
            for (int y = 0; y < columns; y++) {
                // Only state-1 cells are processed. Their frame delay counts down first, then
                // tickCell takes their three ticks. For example, a delay of 2 empties the cell on
                // the fifth call. The method returns true once no state-1 cell remains.
                if (isGroupMarked(x, y)) {
                    ret = false;
                    if (cells[x][y][3] > 0) {
                        cells[x][y][3]--;
                    } else {
                        tickCell(x, y);
                    }
                }
            }
        }
        return ret;
    }

    // 清除格子
    public final void tickCell(int x, int y) {
        cells[x][y][4] = 1;

        // When the ticks run out, neighbouring blockers are damaged, but only while the game is
        // running and garbage is outstanding. The cell is then cleared, which also ends its
        // state-1 mark.
        if (--cells[x][y][2] == 0) {
            // 游戏未结束时
            if (!game.gameOver) {
                // 消去相邻的垃圾块
                if (GameBoard.pendingGarbage > 0)
                    clearAdjacent(x, y);
            }
            clearCellData(cells[x][y]);
        }
    }

    // 画出棋盘
    final void paint(Graphics g) {

        int x, y, itemIndex;

        // 在fixed区域画出所有棋子
        for (x = 0; x < 3; x++) {
            for (y = 0; y < columns; y++) {
                // The fixed rows are not cached; they are redrawn every frame, whatever their
                // redraw flag says. Value v uses drawing index v-1, and the last argument is the
                // cell's ticks when it has a state, or 3 otherwise.
                itemIndex = getCell(x, y);
                if (itemIndex != 0) {
                    if (cells[x][y][1] != 0)
                        GameCanvas.drawCell(game.originY + y * 9,
                                game.originX + x * 9, g, getCell(x, y) - 1,
                                cells[x][y][2]);
                    else
                        GameCanvas.drawCell(game.originY + y * 9,
                                game.originX + x * 9, g, getCell(x, y) - 1, 3);
                }
            }
        }

        // 画出活动区域
        g.setClip(game.originY, game.originX + 27, columns * 9, (rows - 3) * 9);

        for (x = 3; x < rows; x++) {
            for (y = 0; y < columns; y++) {
                // Only flagged cells are repainted into the buffer. The flag is cleared first, so
                // an unchanged cell costs nothing on later frames.
                if (cells[x][y][4] != 0) {
                    cells[x][y][4] = 0;

                    // The 9-by-9 clip limits the background copy to this cell, which erases its
                    // old picture before the new one is drawn.
                    bufferGraphics.setClip(y * 9, x * 9, 9, 9); // h, V
                    bufferGraphics.clipRect(y * 9, x * 9, 9, 9); // h, V
                    bufferGraphics.drawImage(GameCanvas.background, -game.originY,
                            -game.originX, 20);

                    itemIndex = getCell(x, y);
                    if (itemIndex != 0) {
                        if (cells[x][y][1] != 0)
                            GameCanvas.drawCell(y * 9, x * 9, bufferGraphics,
                                    getCell(x, y) - 1, cells[x][y][2]);
                        else
                            GameCanvas.drawCell(y * 9, x * 9, bufferGraphics,
                                    getCell(x, y) - 1, 3);
                    }
                }
            }
        }

        // 将缓存的图片画到棋盘的位置
        g.drawImage(buffer, game.originY, game.originX, 20);

        // 画出消去时候的分数变动
        paintEffects(g);

        // resetclipping
        g.setClip(0, 0, 176, 208);
    }

    // 画出得分弹出和连锁效果
    final void paintEffects(Graphics g) {

        int i;
        // +1000得分弹出
        if (floatCount > 0) {
            for (i = 0; i < floatCount; i++) {
                // The post-decrement draws a text while its life was above zero, so a text with
                // life 12 is shown for 12 frames. The row offset shrinks by 3 pixels per frame.
                if (floatTexts[i][0]-- > 0) {
                    GameCanvas.drawShadowText(g, "+1000", game.originY + floatTexts[i][2],
                            game.originX + floatTexts[i][1], 0xff0000, 0xffffff,
                            Graphics.TOP | Graphics.LEFT);
                    floatTexts[i][1] -= 3;
                } else {
                    // The first expired entry drops every floating text at once, including any
                    // later entries.
                    floatCount = 0;
                    break;
                }
            }
        }
        for (i = 0; i < scorePopups.length; i++) {
            if (scorePopups[i][0] > 0) {
                // Each popup first waits out its delay, then shows for its tick count, moving its
                // row offset by 3 pixels per frame, and is then zeroed. The multiplier is appended
                // as "x" plus the number only when it is above 1.
                if (scorePopups[i][2] > 0) {
                    scorePopups[i][2]--;
                } else {
                    if (scorePopups[i][1] > 0) {
                        if (scorePopups[i][5] > 1)
                            GameCanvas.drawShadowText(g, "" + scorePopups[i][0] + "x"
                                            + scorePopups[i][5], game.originY + scorePopups[i][4],
                                    game.originX + scorePopups[i][3], 0xff0000,
                                    0xffffff, Graphics.TOP | Graphics.LEFT);
                        else
                            GameCanvas.drawShadowText(g, "" + scorePopups[i][0],
                                    game.originY + scorePopups[i][4], game.originX
                                            + scorePopups[i][3], 0xff0000, 0xffffff,
                                    Graphics.TOP | Graphics.LEFT);
                        scorePopups[i][3] -= 3;
                        scorePopups[i][1]--;
                    } else {
                        resetPopup(scorePopups[i]);
                    }
                }
            }
        }

        // 显示连锁数
        if (bonusBanner[0] > 0) {

            // The banner draws the chain number and sprite entry 15 for its tick count, moving its
            // row offset one pixel per frame, and then zeroes the level to hide itself.
            if (bonusBanner[1]-- > 0) {
                GameCanvas.drawNumber(g, bonusBanner[0],
                        game.originY + bonusBanner[3] - 15, game.originX + bonusBanner[2]);
                GameCanvas.digitSprite.drawEntry(game.originY + bonusBanner[3] + 8,
                        game.originX + bonusBanner[2], true, false, 15, 1, g);
                bonusBanner[2]--;
            } else {
                bonusBanner[0] = 0;
            }
        }
    }

    public final void loadRows(byte[] data) {
        for (int x = 0; x < rows - 3; x++) {
            for (int y = 0; y < columns; y++) {
                // Data holds the active rows only, at (rows-3)*columns bytes. Only cells whose
                // value differs are rewritten, so unchanged cells keep their state and are not
                // redrawn.
                if (getCell(x + 3, y) != data[x * columns + y])
                    setCell(x + 3, y, data[x * columns + y]);
            }
        }
    }

    // 清除格子数据
    final void clearCellData(byte[] Data) {
        Data[0] = 0;
        Data[1] = 0;
        Data[2] = 0;
        Data[3] = 0;
        // The redraw flag is set on purpose, so the emptied square is repainted with background.
        Data[4] = 1;
    }

    // 收集目标四周的格子
    final void collectNeighbours() {
        byte x = target[1];
        byte y = target[2];
        // Cells are encoded as row*columns+column. With 6 columns and the target at row 5, column
        // 2, the index is 32, and 26, 38, 31 and 33 are pushed.
        int index = x * columns + y;
        // The cell above is collected only when it lies in the active area, at row 3 or below.
        if (x > 3)
            pending.push(new Integer(index - columns));
        if (x < rows - 1)
            pending.push(new Integer(index + columns));
        if (y > 0)
            pending.push(new Integer(index - 1));
        if (y < columns - 1)
            pending.push(new Integer(index + 1));
    }

    // 相邻的垃圾消去
    final void clearAdjacent(int x, int y) {
    	// Up
        if (x > 3 && cells[x - 1][y][0] == 5) {
            // Each neighbour blocker loses one tick per adjacent clear, and blockers start at 3
            // ticks, so three neighbouring clears destroy one. As with collectNeighbours, row 2
            // above is never touched.
            cells[x - 1][y][4] = 1;
            if (--cells[x - 1][y][2] == 0) {
                // 增加得分
                addScorePopup(x - 1, y);
            }
        }
        // Down
        if (x < rows - 1 && cells[x + 1][y][0] == 5) {
            cells[x + 1][y][4] = 1;
            if (--cells[x + 1][y][2] == 0) {
                // 增加得分
                addScorePopup(x + 1, y);
            }
        }
        // Left
        if (y > 0 && cells[x][y - 1][0] == 5) {
            cells[x][y - 1][4] = 1;
            if (--cells[x][y - 1][2] == 0) {
                // 增加得分
                addScorePopup(x, y - 1);
            }
        }

        // Right
        if (y < columns - 1 && cells[x][y + 1][0] == 5) {
            cells[x][y + 1][4] = 1;
            if (--cells[x][y + 1][2] == 0) {
                // 增加得分
                addScorePopup(x, y + 1);
            }
        }
    }

    // 设置得分popup
    public final void addScorePopup(int x, int y) {
        int n, n2;
        // 清除格子数据
        GameBoard.pendingGarbage--;
        clearCellData(cells[x][y]);
        // 得分、改变加载效果
        game.score += 1000;
        // The text anchor is one row above the blocker, kept at row 3 or lower and at least four
        // columns from the right edge.
        n = x - 1;
        n2 = y;
        if (n < 3)
            n = 3;
        if (n2 > columns - 4)
            n2 = columns - 4;
        // 12 is the number of frames paintEffects shows this text.
        floatTexts[floatCount][0] = 12;
        floatTexts[floatCount][1] = n * 9; // pixel X
        floatTexts[floatCount][2] = n2 * 9; // pixel Y
        floatCount++;
    }

    // 设置target
    final void setTarget(int x, int y) {
        target[0] = 1;
        target[1] = (byte) x;
        target[2] = (byte) y;
    }

    // 消去联通的5个以上的块
    public final boolean clearGroups() {
        // Nothing happens without a target. With one, only the target's up to four neighbours
        // start searches, so at most four groups, and so at most four popups, come from one call.
        if (target[0] == 0)
            return false;

        collectNeighbours();

        Stack g = new Stack();
        int index;
        int x, y;

        boolean skipDestroy = false;

        // 在堆栈中留下联通的组
        while (pending.size() > 0) {
            index = ((Integer) pending.pop()).intValue();
            x = index / columns;
            y = index % columns;
            // An unmarked neighbour starts a new flood fill. A neighbour already marked only has
            // its group's delays lowered to count from it, and adds no new popup.
            if (!isGroupMarked(x, y)) {
                collectGroup(g, x, y, (byte) 0);
            } else {
                propagateDelay(x, y, (byte) 0);
            }
            /* 联通5个以上 */
            if (g.size() >= 5) {
                // A group of s cells scores 5s²-25s+100: 100 for 5, 130 for 6 and 170 for 7.
                // game.level keeps the largest group size seen.
                skipDestroy = true;

                // popup构造
                scorePopups[popupCount][0] = 5 * g.size() * g.size() - 25
                        * g.size() + 100; // 设置分数
                popupCount++;

                game.bonusPending++;
                if (game.level < g.size())
                    game.level = g.size();
                // 消去
                while (g.size() > 0) {
                    index = ((Integer) g.pop()).intValue();
                    x = index / columns;
                    y = index % columns;
                    markGroup(x, y);
                }
            } else {
                while (g.size() > 0) {
                    index = ((Integer) g.pop()).intValue();
                    x = index / columns;
                    y = index % columns;
                    unmarkGroup(x, y);
                }
            }
        }

        // 这里需要处理连锁
        if (skipDestroy) {
            // A clear counts as one more chain step and settles all popups recorded in this call.
            applyChainBonus();
            return true;
        }

        return false;
    }

    // 计算连锁分数
    final void applyChainBonus() {
        chainLevel++;
        // 增加分数
        for (int i = 0; i < popupCount; i++) {
            if (chainLevel > 1) {
                // The shift binds after the subtraction, so this is
                // 2^(popupCount-1)*(chainLevel-1)*2. For example, two groups on the third chain
                // step give 2*2*2 = 8.
                scorePopups[i][5] = ((1 << popupCount - 1) * (chainLevel - 1) * 2);
                bonusBanner[0] = chainLevel;
                bonusBanner[1] = 12; // ticks
                byte bannerX = target[1];
                int bannerY = target[2];
                // The banner is placed at row 10 or lower and kept 5 columns inside either edge.
                if (bannerX < 10)
                    bannerX = 10;
                if (bannerY < 5)
                    bannerY = 5;
                else if (bannerY > columns - 5)
                    bannerY = columns - 5;
                bonusBanner[2] = bannerX * 9; // pixel X
                bonusBanner[3] = bannerY * 9; // pixel Y
            } else {
                // On the first step the multiplier is only the group factor: 1 for one group, 2
                // for two, 4 for three and 8 for four.
                scorePopups[i][5] = ((1 << popupCount - 1) * chainLevel);
            }

            scorePopups[i][1] = 12;
            // A 4-frame stagger per slot makes the popups appear one after another, at 0, 4, 8 and
            // 12 frames.
            scorePopups[i][2] = 4 * i;
            int x = target[1] - 1;
            int y = target[2];
            // Popups sit one row above the target but no higher than row 6, and at least four
            // columns from the right edge.
            if (x < 6)
                x = 6;
            if (y > columns - 4)
                y = columns - 4;
            scorePopups[i][3] = x * 9; // pixel X
            scorePopups[i][4] = y * 9; // pixel Y
            game.score += (scorePopups[i][0] * scorePopups[i][5]);
            chainScore += (scorePopups[i][0] * scorePopups[i][5]);
            // 统计数据
            if (game.clearedCount < chainLevel)
                game.clearedCount = chainLevel;
            // clearedCount keeps the longest chain and combo the largest total. In this class,
            // chainLevel and chainScore are zeroed only in reset, so both grow across successive
            // clears.
            if (game.combo < chainScore)
                game.combo = chainScore;
        }

        // 重设状态数据
        for (int i = popupCount; i < scorePopups.length; i++)
            resetPopup(scorePopups[i]);
        // Slots beyond this call's groups are cleared so stale values are not shown, and the count
        // restarts for the next clearGroups.
        popupCount = 0;
    }

    // 重设Popup
    final void resetPopup(int[] popup) {
        popup[0] = 0;
        popup[1] = 0;
        popup[2] = 0;
        popup[3] = 0;
        popup[4] = 0;
        popup[5] = 0;
    }

    // 标记
    final void markGroup(int x, int y) {
        cells[x][y][1] = 1;
        cells[x][y][2] = 3;
        if (!game.gameOver)
            game.bonusTotal++;
    }

    // 撤销标记
    final void unmarkGroup(int x, int y) {
        if (cells[x][y][1] == 1) {
            cells[x][y][1] = 0;
            cells[x][y][2] = 0;
            cells[x][y][3] = 0;
        }
    }

    // 标记组是否存在
    final boolean isGroupMarked(int x, int y) {
        // State 1 is the mark set by markGroup, which both processMarked and clearGroups test.
        if (cells[x][y][1] == 1)
            return true;
        return false;
    }

    // Gravity
    final void setDelay(int x, int y, byte n) {
        cells[x][y][3] = n;
    }

    // 搜索stack里所有联通的一组
    final void collectGroup(Stack group, int y, int z, byte delay) {
        // Here y is the row and z the column. Only values 1 to 4 join a group, so empty cells,
        // blockers and the target never spread it, although the starting cell is always pushed.
        Integer boxIndex = new Integer(y * columns + z);

        if (!group.contains(boxIndex)) {
            group.push(boxIndex);
            setDelay(y, z, delay);
        }
        // The delay is the depth of this recursive walk, so it need not be the shortest distance
        // from the start. propagateDelay can lower it later.
        byte newDelay = (byte) (delay + 1);

        // 检查前面的块的颜色是否一样
        if (y > 0 && getCell(y, z) == getCell(y - 1, z) && getCell(y, z) > 0
                && getCell(y, z) <= 4) {
            if (!group.contains(new Integer((y - 1) * columns + z)))
                collectGroup(group, y - 1, z, newDelay);
        }

        // 检查后面的块的颜色是否一样
        if (y < rows - 1 && getCell(y, z) == getCell(y + 1, z) && getCell(y, z) > 0
                && getCell(y, z) <= 4) {
            if (!group.contains(new Integer((y + 1) * columns + z)))
                collectGroup(group, y + 1, z, newDelay);
        }

        // 检查左侧的块的颜色是否一样
        if (z > 0 && getCell(y, z) == getCell(y, z - 1) && getCell(y, z) > 0
                && getCell(y, z) <= 4) {
            if (!group.contains(new Integer(y * columns + z - 1)))
                collectGroup(group, y, z - 1, newDelay);
        }

        // 检查右侧的块的颜色是否一样
        if (z < columns - 1 && getCell(y, z) == getCell(y, z + 1) && getCell(y, z) > 0
                && getCell(y, z) <= 4) {
            if (!group.contains(new Integer(y * columns + z + 1)))
                collectGroup(group, y, z + 1, newDelay);
        }
    }

    // Propagate  marked frame delay
    final void propagateDelay(int x, int y, byte delay) {
        byte newDelay;
        // A delay is only ever lowered, and spreads to equal, nonzero neighbours whose delay is
        // larger still. For example, a marked cell with delay 4 drops to 0, and a neighbour
        // holding 5 drops to 1, so the group vanishes outward from the cell touching the target.
        if ((cells[x][y][3] > delay)) {
            setDelay(x, y, delay);
            newDelay = (byte) (delay + 1);
            if (x > 0 && getCell(x, y) == getCell(x - 1, y) && getCell(x, y) > 0
                    && (cells[x - 1][y][3] > newDelay)) {
                propagateDelay(x - 1, y, newDelay);
            }
            if (x < rows - 1 && getCell(x, y) == getCell(x + 1, y) && getCell(x, y) > 0
                    && (cells[x + 1][y][3] > newDelay))
                propagateDelay(x + 1, y, newDelay);
            if (y > 0 && getCell(x, y) == getCell(x, y - 1) && getCell(x, y) > 0
                    && (cells[x][y - 1][3] > newDelay))
                propagateDelay(x, y - 1, newDelay);
            if (y < columns - 1 && getCell(x, y) == getCell(x, y + 1)
                    && getCell(x, y) > 0 && (cells[x][y + 1][3] > newDelay))
                propagateDelay(x, y + 1, newDelay);
        }
    }
}
