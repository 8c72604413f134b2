/*
 * Plays through challenge mode by setting fields instead of clearing rows. A forced score wins the
 * first level, and the results screen counts the bonus into the shown score. The shop follows that
 * first win, a filled well loses the second level and retry replays it. Raising maxLevel to 14
 * lets the last level be won, which unlocks custom mode. game reads the canvas's current board,
 * which exists only once waitForScreen(23) has seen a frame on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeTest {
	static Object game(Phone phone) throws Exception {
		return phone.get(phone.canvas(), "game");
	}

	@Test
	public void winCountsBonusOffersShopLoseRetriesLastLevelUnlocksCustom() throws Exception {
		Phone phone = Phone.bootToPlayMenu();
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.waitForScreen(12);
		assertEquals(2, phone.getInt("GameCanvas", "labelCount"));
		phone.press(Phone.FIRE);
		phone.waitForScreen(23);
		assertEquals(0, phone.getInt("GameCanvas", "levelIndex"));

		// Reaching the level's score wins: results count the bonus over in steps of 200.
		phone.set(game(phone), "score", 5000);
		phone.waitForScreen(19);
		assertEquals(1, phone.getInt("GameCanvas", "maxLevel"));
		int[] scores = (int[]) phone.get(phone.canvas(), "scores");
		// Read at once, before the results screen counts it down to zero.
		int bonus = phone.getInt(game(phone), "pendingBonus");
		assertTrue(bonus > 200);
		assertEquals(5000 + bonus, phone.getInt("GameCanvas", "money"));
		// money gets score plus bonus at once, while scores[3] climbs in steps of 200: with a 600
		// bonus it reads 5200, 5400, then 5600.
		phone.waitFor(() -> scores[3] > 5000, 5000);
		assertEquals(0, (scores[3] - 5000) % 200);
		phone.waitFor(() -> phone.getInt(game(phone), "pendingBonus") == 0, 10000);
		assertEquals(5000 + bonus, scores[3]);

		// After the first win the shop is offered; leaving it goes on to level 2.
		phone.press(Phone.FIRE);
		phone.waitForScreen(33);
		phone.press(Phone.FIRE);
		phone.waitForScreen(13);
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForScreen(23);
		assertEquals(1, phone.getInt("GameCanvas", "levelIndex"));

		// A full well loses on the next drop; retry replays the level.
		phone.call(phone.get(game(phone), "well"), "dropRows", 13);
		PuzzleTest.drop(phone, 1);
		phone.waitForScreen(26);
		assertFalse((Boolean) phone.get("GameCanvas", "won"));
		phone.press(Phone.FIRE);
		phone.waitForScreen(23);
		assertEquals(1, phone.getInt("GameCanvas", "levelIndex"));

		// Winning the last level clears them all and opens custom mode.
		phone.press(Phone.SOFT_LEFT);
		phone.waitForScreen(24);
		phone.press(Phone.UP, Phone.FIRE);
		phone.waitForScreen(31);
		phone.press(Phone.FIRE);
		phone.waitForScreen(12);
		// Lets the last level be chosen from the list without winning the ones before it.
		phone.set("GameCanvas", "maxLevel", 14);
		phone.press(Phone.FIRE);
		phone.waitForScreen(18);
		phone.press(Phone.FIRE);
		phone.waitForScreen(23);
		assertEquals(14, phone.getInt("GameCanvas", "levelIndex"));
		assertEquals(8, ((Number) phone.get("GameBoard", "pendingGarbage")).intValue());
		phone.set(game(phone), "score", 20000);
		// pendingGarbage is static on GameBoard and starts at 8 on this level; it is cleared along
		// with the winning score.
		phone.set("GameBoard", "pendingGarbage", (byte) 0);
		phone.waitForScreen(19);
		phone.press(Phone.FIRE, Phone.FIRE);
		phone.waitForScreen(34);
		phone.press(Phone.FIRE);
		phone.waitForScreen(12);
		assertTrue((Boolean) phone.get("GameCanvas", "customUnlocked"));
		assertEquals(3, phone.getInt("GameCanvas", "labelCount"));
	}
}
