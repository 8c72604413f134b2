/*
 * A 3x3 piece that takes its cells from a fixed cycle, a per-board list or a random line, moves in
 * 9-pixel steps, draws itself, checks the well below, writes itself into the well and rotates.
 * shapeCursor and dropStreak are static, so all pieces share them. advance moves the piece only
 * while running, and draw paints it only while visible.
 */
import javax.microedition.lcdui.Graphics;

public final class Piece {

    /**
     * Next index into SHAPES in mode 4 or into game.shapes in mode 1. Because it is static, it
     * carries over between pieces.
     */
    public static byte shapeCursor;
    /**
     * Counts random spawns since the last target cell was placed. Each spawn raises it, and
     * placing a target resets it to 0.
     */
    public static byte dropStreak;

    public boolean running = false;
    public boolean visible = false;

    /**
     * Two three-cell lines, horizontal then vertical. spawnNext replaces their 1s with random
     * values.
     */
    public static final byte[][][] STARTER_SHAPES = new byte[][][] {
        {
            {0, 0, 0},
            {1, 1, 1},
            {0, 0, 0}
        }, {
            {0, 1, 0},
            {0, 1, 0},
            {0, 1, 0}
        }
    };

    public static final byte[][][] SHAPES = new byte[][][] {
        {
            {0, 0, 0},
            {3, 1, 2},
            {0, 0, 0}
        }, {
            {0, 0, 0},
            {2, 3, 3},
            {0, 0, 0}
        }, {
            {0, 0, 0},
            {2, 3, 1},
            {0, 0, 0}
        }, {
            {0, 0, 0},
            {2, 3, 1},
            {0, 0, 0}
        }, {
            {0, 0, 0},
            {2, 3, 1},
            {0, 0, 0}
        }, {
            {0, 0, 0},
            {2, 6, 1},
            {0, 0, 0}
        },
        {
            {0, 1, 0},
            {0, 2, 0},
            {0, 6, 0}
        }, {
            {0, 0, 0},
            {1, 2, 3},
            {0, 0, 0}
        }, {
            {0, 1, 0},
            {0, 3, 0},
            {0, 3, 0}
        }, {
            {0, 2, 0},
            {0, 1, 0},
            {0, 1, 0}
        }
    };

    /**
     * A 3x3 grid where 0 means empty and 6 marks a target cell.
     */
    public byte[][] cells;
    public boolean fastDrop;

    public int row;
    public int col;
    public int speed;

    public int pixelX;
    public int pixelY;
  
    private GameBoard game;

    /**
     * Copies each element into this piece's own array, so later edits by spawnNext and rotate
     * never change the shared tables.
     */
    public final void copyCells(byte[][] src) {
        for (int r = 0; r < 3; ++r) {
            for (int c = 0; c < 3; ++c) {
                cells[r][c] = src[r][c];
            }
        }
    }

    /**
     * The left cell of the middle row is filled only in horizontal layouts.
     */
    public final boolean isHorizontal() {
        return (cells[1][0] > 0);
    }

    public final void stop() {
        visible = running = false;
    }

    public final void start() {
        visible = running = true;
    }

    public Piece(GameBoard game) {
        cells = new byte[3][3];
        this.game = game;
    }

    /**
     * Each grid step is 9 pixels, e.g. startRow 3 gives pixelX 27. visible keeps its value.
     */
    public final void reset(int startRow, int startCol, int rowSpeed, int colSpeed) {
        speed = rowSpeed;
        pixelX = startRow * 9;
        pixelY = startCol * 9;
        row = startRow;
        col = startCol;
        running = false;
    }

    public final void spawnNext() {
        if (GameCanvas.mode == 4) {
            copyCells(SHAPES[shapeCursor]);
            shapeCursor = (byte) ((shapeCursor + 1) % SHAPES.length);
        } else if (GameCanvas.mode == 1) {
            // When the list runs out, the piece stops and cells keep their old pattern.
            if (shapeCursor >= game.shapes.length) {
                stop();
            } else {
                copyCells(game.shapes[shapeCursor++]);
            }
        } else {
            copyCells(STARTER_SHAPES[Math.abs(game.rngMain.nextInt() % STARTER_SHAPES.length)]);
            for (int r = 0; r < 3; ++r) {
                for (int c = 0; c < 3; ++c) {
                    if (cells[r][c] > 0) {
                        cells[r][c] = game.randomStep(game.rngMain);
                    }
                }
            }
            // The chance grows with the streak. With speedFactor 2 the draw is 0..4, so a streak
            // of 1 never places a target, 3 places one on draws 0 or 1, and 6 or more always does.
            boolean placeTarget = (Math.abs(game.rngMain.nextInt() % (GameBoard.speedFactor + 3)) < ++dropStreak - 1);
            int targetRow = 0;
            int targetCol = 0;
            if (placeTarget) {
                dropStreak = 0;
                // pick a random occupied cell for the target block
                while (cells[targetRow][targetCol] == 0) {
                    // Cell (0,0) is empty in both starter shapes, so this loop draws at least
                    // once.
                    targetRow = Math.abs(game.rngMain.nextInt() % 3);
                    targetCol = Math.abs(game.rngMain.nextInt() % 3);
                }
                cells[targetRow][targetCol] = 6;
            }
        }
    }

    public final void setPosition(int newRow, int newCol) {
        this.row = newRow;
        this.col = newCol;
        pixelX = this.row * 9;
        pixelY = this.col * 9;
    }

    /**
     * Unless fastDrop is set, speed is added and then row = pixelX / 9, e.g. pixelX 24 with speed
     * 4 gives 28, so row is 3. Nothing here clears visible.
     */
    public final void advance() {
        if (!running) {
            return;
        }
        if (!fastDrop) {
            pixelX += speed;
        }
        row = pixelX / 9;
        if (pixelX <= 117) {
            visible = true;
        }
    }

    public final void draw(Graphics g) {
        if (!visible) {
            return;
        }
        for (int r = 0; r < 3; ++r) {
            for (int c = 0; c < 3; ++c) {
                if (cells[r][c] == 0) {
                    continue;
                }
                // Value 7 switches between shade 1 and 2 on frame parity, and all others use shade
                // 3.
                int shade = (cells[r][c] == 7) ? (1 + GameCanvas.frame % 2) : 3;
                GameCanvas.drawCell(
                    game.originY + pixelX + 9 * c,
                    game.originX + pixelY + 9 * r,
                    g,
                    cells[r][c] - 1,
                    shade);
            }
        }
    }

    /**
     * Tests only the lowest filled cell of each column: columns 0 to 2 when horizontal, column 1
     * when vertical. Reaching row Board.rows - 1 returns false at once, and a filled well cell
     * just below makes the result false.
     */
    public final boolean canMoveDown() {
        boolean clear = true;
        int startCol = isHorizontal() ? 0 : 1;
        int endCol = isHorizontal() ? 2 : 1;
        for (int c = startCol; c <= endCol; ++c) {
            for (int r = 2; r >= 0; --r) {
                if (cells[r][c] > 0) {
                    if (col + r == Board.rows - 1) {
                        return false;
                    }
                    if (game.well.getCell(col + r + 1, row + c) != 0) {
                        clear = false;
                    }
                    // only the lowest occupied cell of each column matters
                    r = -1;
                }
            }
        }
        return clear;
    }

    public final void placeOnBoard() {
        for (int r = 0; r < 3; ++r) {
            for (int c = 0; c < 3; ++c) {
                if (cells[r][c] == 0) {
                    continue;
                }
                game.well.setCell(col + r, row + c, cells[r][c]);
                if (cells[r][c] == 6) {
                    game.well.setTarget(col + r, row + c);
                }
            }
        }
    }

    /**
     * Cycles the middle row or column one step, e.g. {2,3,1} becomes {1,2,3}. The orientation
     * stays the same.
     */
    public final void rotate() {
        if (isHorizontal()) {
            byte last = cells[1][2];
            for (int c = 2; c > 0; --c) {
                cells[1][c] = cells[1][c - 1];
            }
            cells[1][0] = last;
        } else {
            byte last = cells[2][1];
            int r = 2;
            while (r > 0) {
                cells[r][1] = cells[r - 1][1];
                --r;
            }
            cells[0][1] = last;
        }
    }
}
