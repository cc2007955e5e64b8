package base;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import base.game.RecordStore2;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts base.gameMIDlet once per test JVM in MicroEmulator's headless emulator.
 */
public class Emulator {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static GameScreen screen;

	public static synchronized GameScreen start() throws Exception {
		if (screen == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "base.gameMIDlet"});
			for (int i = 0; i < 200 && screen == null; i++) {
				if (MIDletBridge.getCurrentMIDlet() != null
						&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameScreen) {
					screen = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
				} else {
					Thread.sleep(50);
				}
			}
			// the first screen reads its key targets when it is first drawn
			frames(3);
		}
		return screen;
	}

	/** Presses each key as the emulator does, letting the new screen draw once after each. */
	public static void press(int[] keys) throws InterruptedException {
		for (int i = 0; i < keys.length; i++) {
			screen.keyPressed(keys[i]);
			frames(3);
		}
	}

	/** A field of owner, declared in type, whatever its access. */
	public static Object get(Object owner, Class type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Record 1 of the store, read back as GameScreen does. */
	public static String record() throws Exception {
		RecordStore2.openStore();
		try {
			return RecordStore2.getInstance().readRecord(1);
		} finally {
			RecordStore2.closeStore();
		}
	}

	/** Waits until the paint loop has run n more frames. */
	public static void frames(int n) throws InterruptedException {
		Thread.sleep(n * 110L);
	}
}
