/*
 * Boots the game and checks the splash screen (2) with 63 strings loaded, then that the left soft
 * key turns sound on and reaches screen 3 with seven labels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashSoundPromptAndMainMenu() throws Exception {
		Phone phone = Phone.boot();
		phone.waitForScreen(2);
		assertEquals(63, phone.strings().length);
		phone.press(Phone.SOFT_LEFT);
		phone.waitForScreen(3);
		assertTrue((Boolean) phone.get("GameCanvas", "soundOn"));
		assertEquals(7, phone.getInt("GameCanvas", "labelCount"));
	}
}
