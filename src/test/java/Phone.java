import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots MainMidlet in MicroEmulator headless, in this JVM, so that the game's classes are
 * loaded and instrumented by MicroEmulator as on the phone; reaches them by reflection.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/**
	 * Every wait allows this many times the time it names, for a busy host (each MIDI player the
	 * game opens builds a synthesizer, which can take many seconds); it ends once its condition holds.
	 */
	static final int SLOW_HOST = 10;

	final ClassLoader loader;
	private final Map<String, Object> members = new HashMap<>();

	private Phone(ClassLoader loader) {
		this.loader = loader;
	}

	static Phone boot(String... args) throws Exception {
		Object before = MIDletBridge.getCurrentMIDlet();
		String[] all = new String[args.length + 3];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "--appclasspath";
		all[args.length + 1] = "target/classes";
		all[args.length + 2] = "MainMidlet";
		Headless.main(all);
		long end = System.currentTimeMillis() + 10000 * SLOW_HOST;
		while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == before) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("MIDlet did not start");
			Thread.sleep(20);
		}
		Phone phone = new Phone(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
		phone.waitFor(() -> (Boolean) phone.get("GameCanvas", "running"), 10000);
		return phone;
	}

	/** Starts, says yes to sound, and waits for the main menu. */
	static Phone bootToMenu(String... args) throws Exception {
		Phone phone = boot(args);
		phone.waitForScreen(2);
		phone.press(SOFT_LEFT);
		phone.waitForScreen(3);
		return phone;
	}

	/** Starts a new game named 阿明, which lands on the play menu. */
	static Phone bootToPlayMenu() throws Exception {
		Phone phone = bootToMenu();
		phone.press(FIRE);
		phone.enterName("阿明");
		phone.waitForScreen(4);
		return phone;
	}

	Class<?> type(String name) throws Exception {
		Class<?> type = (Class<?>) members.get(name);
		if (type == null)
			members.put(name, type = Class.forName(name, true, loader));
		return type;
	}

	Object get(Object owner, String name) throws Exception {
		Field field = field(owner, name);
		return field.get(owner instanceof String ? null : owner);
	}

	int getInt(Object owner, String name) throws Exception {
		return ((Number) get(owner, name)).intValue();
	}

	void set(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner instanceof String ? null : owner, value);
	}

	Object call(Object owner, String name, Object... args) throws Exception {
		Class<?> start = owner instanceof String ? type((String) owner) : owner.getClass();
		String key = start.getName() + "." + name + "/" + args.length;
		Method found = (Method) members.get(key);
		for (Class<?> type = start; found == null && type != null; type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == args.length) {
					method.setAccessible(true);
					members.put(key, found = method);
				}
			}
		}
		if (found == null)
			throw new NoSuchMethodException(name);
		return found.invoke(owner instanceof String ? null : owner, args);
	}

	private Field field(Object owner, String name) throws Exception {
		Class<?> start = owner instanceof String ? type((String) owner) : owner.getClass();
		String key = start.getName() + "#" + name;
		Field found = (Field) members.get(key);
		for (Class<?> type = start; found == null && type != null; type = type.getSuperclass()) {
			try {
				found = type.getDeclaredField(name);
				found.setAccessible(true);
				members.put(key, found);
			} catch (NoSuchFieldException ex) {
			}
		}
		if (found == null)
			throw new NoSuchFieldException(name);
		return found;
	}

	Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	/** Types a nickname into the open NicknameForm and presses its OK command. */
	void enterName(String name) throws Exception {
		// The form is made and shown in a later frame, and after a warning alert only once that has gone.
		waitFor(() -> current() == get(canvas(), "textScreen"), 5000);
		Object form = get(canvas(), "textScreen");
		((TextField) get(form, "input")).setString(name);
		call(form, "commandAction", get(form, "okCommand"), form);
	}

	Object canvas() throws Exception {
		return get("MainMidlet", "game");
	}

	int screen() throws Exception {
		return getInt("GameCanvas", "screen");
	}

	String[] strings() throws Exception {
		return (String[]) get("GameCanvas", "strings");
	}

	/** Presses and releases a key through the canvas' own handlers, once the game has read it. */
	void press(int keyCode) throws Exception {
		Object canvas = canvas();
		// Showing another displayable hides the canvas, which clears the keys held: wait until it is back.
		waitFor(() -> current() == canvas, 5000);
		call(canvas, "keyPressed", keyCode);
		long end = System.currentTimeMillis() + 2000 * SLOW_HOST;
		while (getInt("GameCanvas", "keyBits") != 0 && getInt("GameCanvas", "keyRepeat") == 0
				&& System.currentTimeMillis() < end)
			Thread.sleep(5);
		call(canvas, "keyReleased", keyCode);
		// The bit is cleared where the update starts handling the key: wait until that update has ended.
		waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(frame -> frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("update")), 5000);
		Thread.sleep(200);
	}

	void press(int... keyCodes) throws Exception {
		for (int keyCode : keyCodes)
			press(keyCode);
	}

	void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis * SLOW_HOST;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out on screen " + screen());
			Thread.sleep(20);
		}
	}

	void waitForScreen(int screen) throws Exception {
		waitFor(() -> screen() == screen, 10000);
		// Screen 23 is set just before its board is built: wait for a frame played on it.
		if (screen == 23)
			waitFor(() -> get(canvas(), "game") != null && getInt("GameCanvas", "frame") > 1, 10000);
	}
}
