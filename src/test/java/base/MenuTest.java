/*
 * Each path follows the screen targets in m.n: arrows move between entries, fire goes to the
 * entry's screen and right soft to its back screen, while image slots are loaded and dropped as
 * screens change.
 */
package base;

import static base.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Walks the menus of m.n by keys in the running MIDlet; each test starts and ends on screen 1.
 */
public class MenuTest {

	private GameScreen screen;

	@Before
	public void start() throws Exception {
		screen = Emulator.start();
		assertEquals(1, GameScreen.screenId);
	}

	@Test
	public void helpPagesAndBack() throws Exception {
		// Three downs from Play land on Help, screen 4, and fire there opens help page one, screen
		// 12.
		press(new int[] {DOWN, DOWN, DOWN});
		assertEquals(4, GameScreen.screenId);
		press(new int[] {FIRE});
		assertEquals(12, GameScreen.screenId);
		// Entering help frees image slot 0, the menu art, and loads slot 1; going back from any
		// help page reverses both.
		assertNull("menu art dropped", screen.renderer.images[0]);
		assertNotNull("help art loaded", screen.renderer.images[1]);
		press(new int[] {RIGHT});
		assertEquals(13, GameScreen.screenId);
		press(new int[] {RIGHT_SOFT});
		assertEquals(4, GameScreen.screenId);
		assertNotNull(screen.renderer.images[0]);
		assertNull(screen.renderer.images[1]);
		press(new int[] {UP, UP, UP});
	}

	@Test
	public void settingsToggleAndSave() throws Exception {
		int sound = GameScreen.settings[0], vibration = GameScreen.settings[1];
		// Fire on Settings opens screen 9, and a further fire toggles sound and saves it at once,
		// so record byte 0 follows while the screen stays.
		press(new int[] {DOWN, DOWN, FIRE});
		assertEquals(9, GameScreen.screenId);
		press(new int[] {FIRE});
		assertEquals(9, GameScreen.screenId);
		assertEquals(1 - sound, GameScreen.settings[0]);
		assertEquals(1 - sound, record().charAt(0));
		press(new int[] {DOWN, FIRE});
		assertEquals(10, GameScreen.screenId);
		assertEquals(1 - vibration, GameScreen.settings[1]);
		assertEquals(1 - vibration, record().charAt(1));
		// Toggles vibration back, moves up, toggles sound back and leaves for Settings, screen 3,
		// so both values are restored for later tests.
		press(new int[] {FIRE, UP, FIRE, RIGHT_SOFT});
		assertEquals(3, GameScreen.screenId);
		assertEquals(sound, GameScreen.settings[0]);
		press(new int[] {UP, UP});
	}

	@Test
	public void levelChoiceSlidesToReadyScreen() throws Exception {
		press(new int[] {FIRE});
		assertEquals(22, GameScreen.screenId);
		assertNotNull("level art loaded", screen.renderer.images[2]);
		// Calls keyPressed directly, without press's wait, so the frames of the slide can be
		// watched; strip frame 0 centres level one and frame 5 level two.
		screen.keyPressed(RIGHT);
		int seen = 0;
		for (int i = 0; i < 20 && screen.renderer.lookupValue != 5; i++) {
			frames(1);
			if (screen.renderer.lookupValue > 0 && screen.renderer.lookupValue < 5) seen++;
		}
		assertEquals(23, GameScreen.screenId);
		assertEquals("level two centred", 5, screen.renderer.lookupValue);
		assertTrue("the strip slides through its frames", seen > 0);
		screen.keyPressed(LEFT);
		for (int i = 0; i < 20 && screen.renderer.lookupValue != 0; i++) frames(1);
		assertEquals(22, GameScreen.screenId);
		assertEquals(0, screen.renderer.lookupValue);
		press(new int[] {FIRE});
		assertEquals(28, GameScreen.screenId);
		assertNotNull("level one's picture loaded", screen.renderer.images[3]);
		// The back targets run from 28 to 25, 19, 22 and then 1.
		press(new int[] {RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT});
		assertEquals(1, GameScreen.screenId);
		assertNotNull(screen.renderer.images[0]);
	}

	@Test
	public void progressPicturesPageUpToTheBestStage() throws Exception {
		// levelProgress[0] holds level one's current and best stage; the test sets them to 0 and 4
		// and restores both before leaving.
		int[][] progress = (int[][]) get(screen, GameScreen.class, "levelProgress");
		int current = progress[0][0], best = progress[0][1];
		progress[0][0] = 0;
		progress[0][1] = 4;
		// Progress, then level one, reaches screen 25, which shows that level's picture from
		// selection 0.
		press(new int[] {DOWN, FIRE, FIRE});
		assertEquals(25, GameScreen.screenId);
		assertEquals(0, screen.renderer.selection);
		press(new int[] {FIRE});
		assertEquals(1, screen.renderer.selection);
		press(new int[] {FIRE});
		assertEquals(2, screen.renderer.selection);
		// Each fire steps on one picture, up to best 4 / 2 = 2.
		press(new int[] {FIRE});
		assertEquals("capped at half the best stage", 2, screen.renderer.selection);
		assertEquals(25, GameScreen.screenId);
		press(new int[] {RIGHT_SOFT});
		assertEquals(19, GameScreen.screenId);
		assertEquals(0, screen.renderer.selection);
		progress[0][0] = current;
		progress[0][1] = best;
		press(new int[] {RIGHT_SOFT, RIGHT_SOFT});
		assertEquals(1, GameScreen.screenId);
	}
}
