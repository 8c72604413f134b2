/*
 * Checks the board's rules on GameBoard and its Board well with no MIDlet: device() starts
 * MicroEmulator headless so Image and Graphics work, and ProtocolTest reuses it. Before each test
 * emptyLevel builds a fresh board on mode 0, level 0; the helpers place cells and a target, and
 * settle runs the well's clear and fall steps to completion. GameBoard.pendingGarbage and
 * fallInterval are static, so their values carry across boards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** The board's rules, on the game's classes with MicroEmulator's device but no MIDlet. */
public class RulesTest {
	private GameBoard board;
	private Board well;

	@BeforeClass
	public static void device() throws Exception {
		Field emulator = Headless.class.getDeclaredField("emulator");
		emulator.setAccessible(true);
		((Common) emulator.get(new Headless())).initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
	}

	@Before
	public void emptyLevel() {
		GameCanvas.mode = 0;
		GameCanvas.levelIndex = 0;
		GameCanvas.frame = 0;
		GameCanvas.background = Image.createImage(176, 208);
		board = new GameBoard(true, null);
		// The last value, 5000, is the score the challenge test wins on.
		board.configure(new int[] { 0, 4, 0, 20, 0, 5000 });
		board.reset();
		well = board.well;
	}

	private void row(int row, int... values) {
		for (int column = 0; column < values.length; column++)
			if (values[column] != 0)
				well.setCell(row, column, (byte) values[column]);
	}

	private void target(int row, int column) {
		well.setCell(row, column, (byte) 6);
		well.setTarget(row, column);
	}

	/**
	 * Each step loops until it returns true, so every marked cell is removed before anything
	 * falls.
	 */
	private void settle() {
		while (!well.processMarked())
			;
		while (!well.applyGravity())
			;
	}

	@Test
	public void fiveOfAColourTouchingTheTargetClearFourDoNot() {
		// Four 1s sit left of the target at column 4 and five 2s right of it; only the run of five
		// clears, for 100 points.
		row(18, 1, 1, 1, 1, 0, 2, 2, 2, 2, 2);
		target(18, 4);
		assertTrue(well.clearGroups());
		assertFalse(well.isGroupMarked(18, 0));
		assertTrue(well.isGroupMarked(18, 9));
		assertEquals(100, board.score);
		settle();
		assertEquals(1, well.getCell(18, 0));
		assertEquals(0, well.getCell(18, 9));
	}

	@Test
	public void blockerWearsDownOncePerClearingNeighbour() {
		// The nine 3s touch the target through (18, 4) and clear; the blocker at (18, 2) has three
		// of them as neighbours, while no neighbour of the one at (18, 10) clears.
		row(17, 3, 3, 3, 3, 3, 0, 0, 0, 0, 0, 0, 4);
		row(18, 3, 3, 5, 3, 3, 0, 0, 0, 0, 4, 5, 4);
		target(18, 5);
		assertEquals(2, GameBoard.pendingGarbage);
		assertTrue(well.clearGroups());
		settle();
		// Three neighbours cleared: the first blocker is gone for 1000 more points.
		assertEquals(0, well.getCell(18, 2));
		assertEquals(1, GameBoard.pendingGarbage);
		assertEquals(5 * 9 * 9 - 25 * 9 + 100 + 1000, board.score);
		assertEquals(5, well.getCell(18, 10));
	}

	@Test
	public void eachLinkOfAChainDoublesItsScore() {
		row(17, 2, 2, 2, 2, 2);
		row(18, 1, 1, 1, 1, 1);
		// The 1s clear first; the 2s then fall onto row 18 beside the target and clear as the
		// second link, worth double, 200.
		target(18, 5);
		assertTrue(well.clearGroups());
		settle();
		assertTrue(well.clearGroups());
		assertEquals(100 + 100 * 2, board.score);
		assertEquals(2, board.clearedCount);
		settle();
		assertFalse(well.clearGroups());
	}

	@Test
	public void dropTimerDropsBlocksAndSpeedsUpButWaitsWhileBusy() {
		// One tick short, so a single canAdvance reaches the drop: blocks enter the top rows, the
		// board goes to state 5 and fallInterval shortens, to 684 here.
		board.dropTimer = GameBoard.fallInterval - 1;
		board.canAdvance(-1);
		assertEquals(5, board.state);
		assertEquals(12 * 60 - 36, GameBoard.fallInterval);
		assertFalse(well.isRowEmpty(1) && well.isRowEmpty(2));
		board.dropTimer = GameBoard.fallInterval - 1;
		board.state = 4;
		board.canAdvance(-1);
		assertEquals(GameBoard.fallInterval - 1, board.dropTimer);
	}

	@Test
	public void aSettledCellInRowTwoLoses() {
		// Colours alternate 1 and 2 down column 0 so nothing clears, leaving a settled cell in row
		// 2; canAdvance then returns 1, a loss.
		for (int row = 2; row < Board.rows; row++)
			well.setCell(row, 0, (byte) (1 + row % 2));
		board.state = 5;
		assertEquals(1, board.canAdvance(-1));
	}

	@Test
	public void challengeLevelIsWonOnItsScoreOnceNoBlockerIsLeft() {
		board.score = 5000;
		// A blocker left holds back the win even at the target score, so canAdvance returns 0
		// until pendingGarbage is 0.
		GameBoard.pendingGarbage = 1;
		assertEquals(0, board.canAdvance(-1));
		GameBoard.pendingGarbage = 0;
		assertEquals(2, board.canAdvance(-1));
		// 5000 points times the 300 seconds left, over 2400.
		assertEquals(7500, board.pendingBonus);
	}

	@Test
	public void puzzleGoals() {
		// hasTarget reads GameCanvas.levelIndex on each call, so the same board is checked against
		// each goal in turn.
		GameCanvas.levelIndex = 6; // all red cleared
		row(18, 1);
		assertFalse(board.hasTarget());
		well.setCell(18, 0, (byte) 2);
		assertTrue(board.hasTarget());
		GameCanvas.levelIndex = 0; // every block cleared
		assertFalse(board.hasTarget());
		well.setCell(18, 0, (byte) 0);
		assertTrue(board.hasTarget());
		GameCanvas.levelIndex = 2; // blockers cleared
		GameBoard.pendingGarbage = 1;
		assertFalse(board.hasTarget());
		GameBoard.pendingGarbage = 0;
		assertTrue(board.hasTarget());
		GameCanvas.levelIndex = 1; // chain of two
		board.clearedCount = 1;
		assertFalse(board.hasTarget());
		board.clearedCount = 2;
		assertTrue(board.hasTarget());
		GameCanvas.levelIndex = 8; // chain of six
		board.clearedCount = 5;
		assertFalse(board.hasTarget());
		board.clearedCount = 6;
		assertTrue(board.hasTarget());
	}

	@Test
	public void tutorialShapesCycleEndlessly() {
		GameCanvas.mode = 4;
		Piece piece = new Piece(board);
		// Reset because shapeCursor is static; in mode 4 each spawn takes the next shape and
		// wraps, so spawn n has shape n % SHAPES.length.
		Piece.shapeCursor = 0;
		for (int spawned = 0; spawned < 300; spawned++) {
			piece.spawnNext();
			assertTrue(Arrays.deepEquals(Piece.SHAPES[spawned % Piece.SHAPES.length], piece.cells));
		}
	}

	@Test
	public void sheetDrawsPartsPastTheFirst128() {
		// 130 parts, the last a 2x2 square at (1, 1); one frame that draws it at its origin.
		byte[] sheet = new byte[3 + 2 + 130 * 6 + 2 + 1 + 7 + 1];
		// 130 fits a Java byte only as -126, so the count must be read unsigned; the frame's part
		// index 129 at sheet[8 + 130 * 6] is the same case.
		sheet[3] = (byte) 130;
		System.arraycopy(new byte[] { 1, 0, 1, 0, 2, 2 }, 0, sheet, 5 + 129 * 6, 6);
		sheet[5 + 130 * 6] = 1;
		sheet[7 + 130 * 6] = 1;
		sheet[8 + 130 * 6] = (byte) 129;
		SpriteSheet sprites = new SpriteSheet((byte) 0);
		sprites.load(new ByteArrayInputStream(sheet));
		sprites.image = Image.createImage(4, 4);
		Graphics part = sprites.image.getGraphics();
		part.setColor(0xFF0000);
		part.fillRect(1, 1, 2, 2);
		Image screen = Image.createImage(8, 8);
		sprites.drawFrame(3, 3, true, false, 0, screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 4, 4, 1, 1);
		assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void prizeTiersDoubleFromFourHundred() {
		// Tiers start at 4 and double up to 256 for tier 7; prize steps run 400, 800, 1600 up to
		// 25600, so 900 is 700 short of 1600 and 25600 has no next step.
		assertEquals(900, GameCanvas.calcPrize(new int[] { 10, 5 }));
		assertEquals(0, GameCanvas.calcPrize(new int[] { 0, 3 }));
		assertEquals(0, GameCanvas.prizeTier(new int[] { 3, 0 }));
		assertEquals(1, GameCanvas.prizeTier(new int[] { 4, 0 }));
		assertEquals(6, GameCanvas.prizeTier(new int[] { 255, 0 }));
		assertEquals(7, GameCanvas.prizeTier(new int[] { 256, 0 }));
		assertEquals(700, GameCanvas.prizeToNext(900));
		assertEquals(0, GameCanvas.prizeToNext(25600));
	}
}
