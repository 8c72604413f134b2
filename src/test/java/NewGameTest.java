import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class NewGameTest {
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	/** From the play menu: back, exit and yes; exit saves, then shows the promo form. */
	private static void exit(Phone phone) throws Exception {
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForScreen(3);
		phone.press(Phone.LEFT, Phone.FIRE);
		phone.waitForScreen(9);
		phone.press(Phone.FIRE);
		phone.waitFor(() -> phone.current() instanceof Form, 5000);
	}

	@Test
	public void nicknameSavedExitThenContinueAndWipe() throws Exception {
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		Phone phone = Phone.bootToMenu("--rms", "file");
		phone.press(Phone.FIRE);
		phone.waitFor(() -> phone.current() instanceof Form, 5000);
		phone.enterName("");
		phone.waitFor(() -> phone.current() instanceof Alert, 5000);
		phone.enterName("阿明星");
		phone.waitFor(() -> phone.current() instanceof Alert, 5000);
		phone.enterName("阿明");
		assertEquals("阿明", phone.get("GameCanvas", "playerName"));
		assertEquals(4, phone.screen());

		// Exit saves, then the promo form ends the MIDlet.
		phone.set("GameCanvas", "money", 700);
		exit(phone);
		assertFalse((Boolean) phone.get("GameCanvas", "running"));
		phone.call(phone.get("PromoForm", "instance"), "commandAction", phone.get("PromoForm", "exitCommand"), phone.current());

		// A restart finds the save: the menu starts on continue, and continue opens the play menu.
		Phone again = Phone.bootToMenu("--rms", "file");
		assertEquals("阿明", again.get("GameCanvas", "playerName"));
		assertEquals(700, again.getInt("GameCanvas", "money"));
		assertEquals(1, again.getInt("GameCanvas", "selected"));
		again.press(Phone.FIRE);
		again.waitForScreen(4);

		// A new game over a save asks first, then wipes it and asks for a name.
		again.press(Phone.SOFT_RIGHT);
		again.waitForScreen(3);
		again.press(Phone.LEFT, Phone.FIRE);
		again.waitForScreen(5);
		again.press(Phone.FIRE);
		again.waitFor(() -> again.current() instanceof Form, 5000);
		assertEquals(0, again.getInt("GameCanvas", "money"));
		again.enterName("小红");
		assertEquals("小红", again.get("GameCanvas", "playerName"));

		// A save that cannot be written is dropped, and exit goes on.
		File store = new File(System.getProperty("user.home"), ".microemulator/suite-null/pkdiamond.rs");
		assertTrue(store.delete() && store.mkdir());
		again.waitForScreen(4);
		exit(again);
	}
}
