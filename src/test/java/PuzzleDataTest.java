import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Every puzzle of /f2.bin starts with its goal unmet and is won with its own shapes. */
public class PuzzleDataTest {
	private Phone phone;
	private Object board;
	private Graphics graphics;

	private int tick(int key) throws Exception {
		return (Integer) phone.call(board, "canAdvance", key);
	}

	private void moveTo(int column) throws Exception {
		while (phone.getInt("GameBoard", "column") != column)
			tick(phone.getInt("GameBoard", "column") < column ? 17 : 16);
	}

	@Test
	public void everyPuzzleCanBeWon() throws Exception {
		phone = Phone.bootToMenu();
		graphics = Image.createImage(176, 208).getGraphics();
		int[] goals = (int[]) phone.get("GameCanvas", "puzzleGoals");
		phone.set("GameCanvas", "mode", (byte) 1);
		for (int index = 0; index < goals.length; index++) {
			phone.set("GameCanvas", "levelIndex", index);
			board = phone.type("GameBoard").getConstructor(boolean.class, phone.type("GameBase")).newInstance(true, null);
			phone.call(board, "configure", (Object) new int[] { 20 });
			phone.call(board, "reset");
			assertFalse("puzzle " + index, (Boolean) phone.call(board, "hasTarget"));
			// Each puzzle's rows start at column index % 4 (the two-piece ones at 0 and 8).
			int start = index % 4;
			int[] columns = goals[index] > 1 ? new int[] { start + 5 }
					: goals[index] == 1 && index % 2 == 1 ? new int[] { 4, 5 } : new int[] { start + 4 };
			int result = 0;
			for (int column : columns) {
				Object front = ((Object[]) phone.get(board, "rivals"))[0];
				while (!(Boolean) phone.get(front, "fastDrop"))
					tick(-1);
				moveTo(phone.getInt(front, "row"));
				tick(15);
				// The character's grab animation, counted down as it is painted, holds the piece.
				while (phone.getInt(board, "state") != 2) {
					tick(-1);
					phone.call(board, "paint", graphics);
				}
				moveTo(column);
				tick(18);
				while ((result = tick(-1)) == 0 && phone.getInt(board, "state") != 0)
					;
			}
			if (result == 0)
				result = tick(-1);
			assertEquals("puzzle " + index, 2, result);
		}
	}
}
