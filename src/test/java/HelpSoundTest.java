/*
 * Walks the main menu on a fresh boot: help pages, the sound switch, about, and the titles list,
 * whose labels are checked at both ends. labels is read once at boot and checked later, so the
 * titles must be written into that same array.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpSoundTest {
	@Test
	public void helpPagesSoundSwitchAboutAndTitles() throws Exception {
		Phone phone = Phone.bootToMenu();
		String[] labels = (String[]) phone.get("GameCanvas", "labels");
		// With no save yet, the menu skips continue.
		phone.press(Phone.RIGHT, Phone.FIRE);
		phone.waitForScreen(6);
		phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals(2, phone.getInt("GameCanvas", "helpPage"));
		assertTrue(phone.getInt("GameCanvas", "pageCount") > 1);
		phone.press(Phone.DOWN);
		assertEquals(1, phone.getInt("GameCanvas", "selected"));
		// The first SOFT_RIGHT leaves the page for the help index, helpPage 0, which keeps the
		// selection; the second leaves help.
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, phone.getInt("GameCanvas", "helpPage"));
		assertEquals(1, phone.getInt("GameCanvas", "selected"));
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForScreen(3);

		assertTrue((Boolean) phone.get("GameCanvas", "soundOn"));
		phone.press(Phone.RIGHT, Phone.FIRE);
		phone.waitForScreen(8);
		phone.press(Phone.RIGHT, Phone.SOFT_RIGHT);
		phone.waitForScreen(3);
		assertFalse((Boolean) phone.get("GameCanvas", "soundOn"));

		phone.press(Phone.RIGHT, Phone.FIRE);
		phone.waitForScreen(7);
		phone.press(Phone.DOWN);
		assertEquals(1, phone.getInt("GameCanvas", "selected"));
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForScreen(3);
		phone.press(Phone.RIGHT, Phone.FIRE);
		phone.waitForScreen(10);
		assertEquals("新手", labels[0]);
		assertEquals("传奇", labels[7]);
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForScreen(3);
	}
}
