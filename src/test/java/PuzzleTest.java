import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PuzzleTest {
	/** Takes the front piece from the belt and drops it with its left cell at column. */
	static void drop(Phone phone, int column) throws Exception {
		drop(phone, phone.get(phone.canvas(), "game"), column);
	}

	static void drop(Phone phone, Object board, int column) throws Exception {
		Object front = ((Object[]) phone.get(board, "rivals"))[0];
		phone.waitFor(() -> (Boolean) phone.get(front, "fastDrop") && phone.getInt(board, "state") == 0, 10000);
		moveTo(phone, phone.getInt(front, "row"));
		phone.press(Phone.UP);
		phone.waitFor(() -> phone.getInt(board, "state") == 2, 5000);
		moveTo(phone, column);
		phone.press(Phone.DOWN);
		phone.waitFor(() -> phone.getInt(board, "state") != 2, 5000);
	}

	static void moveTo(Phone phone, int column) throws Exception {
		while (phone.getInt("GameBoard", "column") != column)
			phone.press(phone.getInt("GameBoard", "column") < column ? Phone.RIGHT : Phone.LEFT);
	}

	@Test
	public void winUnlocksAndMovesOnLoseRetriesLastWraps() throws Exception {
		Phone phone = Phone.bootToPlayMenu();
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.waitForScreen(12);
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.waitForScreen(18);
		phone.press(Phone.FIRE);
		phone.waitForScreen(23);
		drop(phone, 4);
		phone.waitForScreen(18);
		boolean[] unlocked = (boolean[]) phone.get("GameCanvas", "puzzleSolved");
		assertTrue(unlocked[0]);
		assertEquals(1, phone.getInt("GameCanvas", "selected"));

		// Puzzle 2 wants a chain of two: a drop away from its rows clears nothing and loses.
		phone.press(Phone.FIRE);
		phone.waitForScreen(23);
		drop(phone, 9);
		phone.waitForScreen(26);
		assertFalse(unlocked[1]);
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForScreen(18);

		// The last puzzle takes two pieces; winning it wraps to the first.
		phone.press(Phone.LEFT, Phone.LEFT, Phone.FIRE);
		phone.waitForScreen(23);
		assertEquals(19, phone.getInt("GameCanvas", "levelIndex"));
		drop(phone, 4);
		drop(phone, 5);
		phone.waitForScreen(18);
		assertTrue(unlocked[19]);
		assertEquals(0, phone.getInt("GameCanvas", "levelIndex"));
	}
}
