/*
 * Checks that the menu tune, the level intro and the clear music start only while sound is on, and
 * that a clear sets the sound object's player only then. player reads one slot of the players
 * array. Slot 1 may be null once sound is off, hence the null check on intro.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {
	static Player player(Phone phone, int track) throws Exception {
		return ((Player[]) phone.get("GameCanvas", "players"))[track];
	}

	@Test
	public void musicAndClearSoundPlayOnlyWithSoundOn() throws Exception {
		Phone phone = Phone.bootToMenu();
		// The menu tune may take a while to open, so its slot is awaited before its state is read.
		phone.waitFor(() -> player(phone, 0) != null && player(phone, 0).getState() == Player.STARTED, 3000);
		phone.press(Phone.FIRE);
		phone.enterName("阿明");
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.waitForScreen(12);
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.waitForScreen(18);
		phone.press(Phone.FIRE);
		phone.waitFor(() -> player(phone, 1).getState() == Player.STARTED, 3000);
		phone.waitForScreen(23);
		Object sound = phone.get("GameCanvas", "sound");
		assertNull(phone.get(sound, "player"));
		PuzzleTest.drop(phone, 4);
		phone.waitFor(() -> phone.get(sound, "player") != null, 5000);
		phone.waitFor(() -> player(phone, 2).getState() == Player.STARTED, 3000);
		phone.waitForScreen(18);

		// With sound off, the next puzzle starts silent and its clear makes no sound.
		phone.set(sound, "player", null);
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForScreen(12);
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForScreen(4);
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForScreen(3);
		phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		phone.waitForScreen(8);
		phone.press(Phone.RIGHT, Phone.SOFT_RIGHT);
		phone.waitForScreen(3);
		phone.press(Phone.LEFT, Phone.LEFT, Phone.FIRE);
		phone.waitForScreen(4);
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.waitForScreen(12);
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.waitForScreen(18);
		phone.press(Phone.FIRE);
		phone.waitForScreen(23);
		assertEquals(0, phone.getInt("GameCanvas", "levelIndex"));
		Player intro = player(phone, 1);
		// Passes whether the intro was never opened or was opened and left stopped.
		assertEquals(true, intro == null || intro.getState() != Player.STARTED);
		PuzzleTest.drop(phone, 4);
		phone.waitForScreen(18);
		assertNull(phone.get(sound, "player"));
	}
}
