/*
 * From screen 1 the keys reach Settings, toggle sound there, back out and go down to Exit on
 * screen 5; firing on Exit must end the MIDlet and leave record 1 starting with byte 0.
 */
package base;

import static base.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitSavesAndEndsTheMIDlet() throws Exception {
		Emulator.start();
		press(new int[] {DOWN, DOWN, FIRE, FIRE, RIGHT_SOFT, DOWN, DOWN});
		assertEquals(5, GameScreen.screenId);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof gameMIDlet);
		press(new int[] {FIRE});
		assertFalse("notifyDestroyed hands back to the launcher", MIDletBridge.getCurrentMIDlet() instanceof gameMIDlet);
		assertEquals(0, record().charAt(0));
	}
}
