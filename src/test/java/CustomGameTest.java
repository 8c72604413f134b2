/*
 * Checks the custom settings screen: each arrow press changes one entry of settings, and
 * payoutPercent follows a little later. A custom game's score then pays money scaled by that
 * percent. customUnlocked is set directly so that the custom entry appears in the list.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CustomGameTest {
	@Test
	public void settingsWrapPayoutFollowsMoneyIsScaled() throws Exception {
		Phone phone = Phone.bootToPlayMenu();
		phone.set("GameCanvas", "customUnlocked", true);
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.waitForScreen(12);
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.waitForScreen(27);
		int[] settings = (int[]) phone.get(phone.canvas(), "settings");
		assertEquals(70, phone.getInt("GameCanvas", "payoutPercent"));
		phone.press(Phone.RIGHT);
		assertEquals(3, settings[0]);
		// The percent is recomputed after the key is handled, hence a wait rather than an
		// immediate assert.
		phone.waitFor(() -> phone.getInt("GameCanvas", "payoutPercent") == 75, 2000);
		// Colours run 2..4 and wrap both ways.
		phone.press(Phone.DOWN, Phone.RIGHT, Phone.RIGHT);
		assertEquals(2, settings[1]);
		phone.waitFor(() -> phone.getInt("GameCanvas", "payoutPercent") == 30, 2000);
		phone.press(Phone.LEFT);
		assertEquals(4, settings[1]);
		phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT);
		assertArrayEquals(new int[] { 3, 4, 0, 30 }, settings);
		// (4-1)^2*10 + (4-2)*3*5 + (6-30/5)*10
		phone.waitFor(() -> phone.getInt("GameCanvas", "payoutPercent") == 120, 2000);

		phone.press(Phone.FIRE);
		phone.waitForScreen(23);
		Object game = phone.get(phone.canvas(), "game");
		// The first setting becomes the board's difficultyBase.
		assertEquals(3, phone.getInt(game, "difficultyBase"));
		phone.set(game, "score", 1000);
		phone.press(Phone.SOFT_LEFT);
		phone.waitForScreen(24);
		phone.press(Phone.UP, Phone.FIRE);
		phone.waitForScreen(31);
		phone.press(Phone.FIRE);
		phone.waitForScreen(19);
		// 1000 points at the 120 percent set above pay 1200.
		assertEquals(1200, phone.getInt("GameCanvas", "money"));
		phone.press(Phone.FIRE);
		phone.waitForScreen(12);
	}
}
