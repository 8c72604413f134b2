/*
 * Drives the shop by key presses and checks row 1 of cardStates, where 0 is not owned, 1 bought
 * and 2 worn: fire buys only with enough money, 5000 an item here, wearing an item puts its
 * group's worn item back to 1, and fire on a worn item takes it off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {
	@Test
	public void buyOnlyWithMoneyWearOnePerGroupTakeOffAllSaved() throws Exception {
		Phone phone = Phone.bootToPlayMenu();
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.waitForScreen(13);
		byte[] states = ((byte[][]) phone.get("GameCanvas", "cardStates"))[1];
		phone.press(Phone.FIRE);
		assertEquals(0, states[0]);
		phone.set("GameCanvas", "money", 12000);
		phone.press(Phone.FIRE);
		assertEquals(2, states[0]);
		assertEquals(7000, phone.getInt("GameCanvas", "money"));
		// Item 1 is in item 0's group: wearing it puts item 0 back to bought.
		phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals(1, states[0]);
		assertEquals(2, states[1]);
		assertEquals(2000, phone.getInt("GameCanvas", "money"));
		phone.press(Phone.FIRE);
		assertEquals(1, states[1]);
		phone.press(Phone.UP, Phone.FIRE);
		assertEquals(2, states[0]);
		assertEquals(2000, phone.getInt("GameCanvas", "money"));

		byte[] worn = states.clone();
		phone.set("GameCanvas", "money", 0);
		java.util.Arrays.fill(states, (byte) 0);
		// Clearing the fields first shows that loadSave restores the saved states and money.
		phone.call("GameCanvas", "loadSave");
		assertArrayEquals(worn, states);
		assertEquals(2000, phone.getInt("GameCanvas", "money"));
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForScreen(4);
	}
}
