package base;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts base.gameMIDlet once per test JVM in MicroEmulator's headless emulator.
 */
public class Emulator {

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
		}
		return screen;
	}

	/** Waits until the paint loop has run n more frames. */
	public static void frames(int n) throws InterruptedException {
		Thread.sleep(n * 110L);
	}
}
