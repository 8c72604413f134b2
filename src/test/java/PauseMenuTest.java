/*
 * Walks the pause menu on the first level: resume, level info with its target score, help, sound,
 * and both answers of the quit question. SOFT_RIGHT on the quit question goes back to play, and
 * FIRE goes to the level list. After each item the test returns to screen 24 before moving on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PauseMenuTest {
	@Test
	public void resumeInfoHelpSoundAndQuit() throws Exception {
		Phone phone = Phone.bootToPlayMenu();
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.waitForScreen(12);
		phone.press(Phone.FIRE);
		phone.waitForScreen(23);
		phone.press(Phone.SOFT_LEFT);
		phone.waitForScreen(24);
		phone.press(Phone.FIRE);
		phone.waitForScreen(23);
		phone.press(Phone.SOFT_LEFT);
		phone.waitForScreen(24);
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.waitForScreen(17);
		// The info screen writes the level's target into the shared labels array.
		assertEquals("目标分数：5000", ((String[]) phone.get("GameCanvas", "labels"))[1]);
		phone.press(Phone.FIRE);
		phone.waitForScreen(24);
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.waitForScreen(6);
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForScreen(24);
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.waitForScreen(8);
		phone.press(Phone.RIGHT, Phone.SOFT_RIGHT);
		phone.waitForScreen(24);
		assertFalse((Boolean) phone.get("GameCanvas", "soundOn"));
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.waitForScreen(31);
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForScreen(23);
		phone.press(Phone.SOFT_LEFT);
		phone.waitForScreen(24);
		phone.press(Phone.UP, Phone.FIRE);
		phone.waitForScreen(31);
		phone.press(Phone.FIRE);
		phone.waitForScreen(12);
	}
}
