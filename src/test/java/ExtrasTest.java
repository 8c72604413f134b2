/*
 * Checks the profile rows built from a record set to 9 wins. It then renames the player through
 * the nickname form and picks a theme, which resets currentCard and sets the board's needle colour
 * and the theme sprite's image.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ExtrasTest {
	@Test
	public void profileNicknameAndTheme() throws Exception {
		Phone phone = Phone.bootToPlayMenu();
		((int[]) phone.get("GameCanvas", "matchRecord"))[0] = 9;
		phone.press(Phone.UP, Phone.FIRE);
		phone.waitForScreen(15);
		phone.press(Phone.FIRE);
		phone.waitForScreen(29);
		String[] rows = (String[]) phone.get("GameCanvas", "resultLabels");
		assertEquals("阿明", rows[0]);
		assertEquals("熟手", rows[1]);
		assertEquals("9胜0负", rows[2]);
		assertEquals("900", rows[3]);
		assertEquals("700", rows[4]);
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForScreen(15);
		phone.press(Phone.DOWN, Phone.FIRE);
		// The nickname form replaces the canvas on the display, so its appearance shows the entry
		// was opened.
		phone.waitFor(() -> phone.current() instanceof Form, 5000);
		phone.enterName("小红");
		assertEquals("小红", phone.get("GameCanvas", "playerName"));
		assertEquals(15, phone.screen());
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.waitForScreen(30);
		phone.press(Phone.LEFT, Phone.FIRE);
		phone.waitForScreen(15);
		assertEquals(0, ((Number) phone.get("GameCanvas", "currentCard")).intValue());
		assertEquals(0xFF0000, phone.getInt("GameBoard", "needleColor"));
		assertEquals((byte) 9, phone.getInt(phone.get("GameCanvas", "themeSprite"), "imageId"));
	}
}
