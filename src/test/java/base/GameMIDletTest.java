/*
 * Checks that the emulator shows a running GameScreen whose paint loop ticks, and how cfg.d keys
 * and ConfigFile defaults come through.
 */
package base;

import static org.junit.Assert.*;

import base.game.ConfigFile;

import org.junit.Test;

public class GameMIDletTest {

	@Test
	public void startsAndRunsFrames() throws Exception {
		GameScreen screen = Emulator.start();
		assertNotNull("GameScreen is current", screen);
		assertTrue(GameScreen.running);
		// Folds both blink counters into one number, so a step of either shows as a change.
		int before = GameScreen.blinkTimer + 4 * GameScreen.blinkPhase;
		boolean changed = false;
		for (int i = 0; i < 20 && !changed; i++) {
			Emulator.frames(1);
			changed = GameScreen.blinkTimer + 4 * GameScreen.blinkPhase != before;
		}
		assertTrue("the paint loop ticks", changed);
		assertEquals(1, GameScreen.screenId);
	}

	@Test
	public void configKeysAndDefaults() throws Exception {
		Emulator.start();
		// ISROTATE=1 in cfg.d, where GameScreen's default is 0
		assertEquals(1, GameScreen.rotateMode);
		ConfigFile cfg = new ConfigFile("/cfg.d", false);
		assertEquals(-7, cfg.getInt("SOFT2", 0));
		// cfg.d gives no number for HEIGHT, so the default comes back.
		assertEquals(-1, cfg.getInt("HEIGHT", -1));
		assertEquals(5, new ConfigFile("/none.d", false).getInt("SOFT2", 5));
	}
}
