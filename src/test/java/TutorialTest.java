/*
 * Plays the tutorial (screen 11) by key presses: after the leave prompt (screen 32) is opened and
 * closed, it presses whatever each subPhase waits for until the tutorial ends on screen 4 with
 * subMode 21.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TutorialTest {
	@Test
	public void allStepsWithTheLeavePrompt() throws Exception {
		Phone phone = Phone.bootToPlayMenu();
		phone.press(Phone.FIRE);
		phone.waitForScreen(11);
		// Back asks to leave; back again resumes the same step.
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForScreen(32);
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForScreen(11);
		// The two-minute limit is scaled by Phone.SLOW_HOST; a phase with nothing to press sleeps
		// 50 ms and polls again.
		long end = System.currentTimeMillis() + 120000 * Phone.SLOW_HOST;
		while (phone.screen() == 11 && System.currentTimeMillis() < end) {
			int phase = phone.getInt("GameCanvas", "subPhase");
			Object game = phone.get(phone.canvas(), "game");
			int column = phone.getInt("GameBoard", "column");
			if (phase == 0)
				phone.press(Phone.FIRE);
			else if (phase == 2)
				phone.press(Phone.RIGHT);
			else if (phase == 3)
				phone.press(Phone.LEFT);
			else if (phase == 4 && phone.getInt(((Object[]) phone.get(game, "rivals"))[0], "row") == column)
				phone.press(Phone.UP);
			else if (phase == 5)
				phone.press(Phone.FIRE);
			else if (phase == 6 && phone.getInt("GameCanvas", "tick") == 0 && phone.getInt(game, "state") == 2)
				phone.press(Phone.DOWN);
			else
				Thread.sleep(50);
		}
		assertEquals(21, phone.getInt("GameCanvas", "subMode"));
		assertEquals(4, phone.screen());
	}
}
