/*
 * Helpers read GameScreen's board and levelProgress by reflection, steer the cursor by arrow keys
 * and find swaps with their own line check, so the tests cover how the stage is built, swaps,
 * refills, the test keys and saving.
 */
package base;

import static base.Emulator.*;
import static org.junit.Assert.*;

import base.game.RecordStore2;
import base.game.StageRenderer;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Plays stages of a.l by keys in the running MIDlet; each test starts and ends on screen 1.
 */
public class StageTest {

	private GameScreen screen;

	@Before
	public void start() throws Exception {
		screen = Emulator.start();
		assertEquals(1, GameScreen.screenId);
	}

	private StageBoard board() throws Exception {
		return (StageBoard) get(screen, GameScreen.class, "board");
	}

	private int[][] progress(GameScreen of) throws Exception {
		return (int[][]) get(of, GameScreen.class, "levelProgress");
	}

	/** Play, level one, and the ready screen's fire; waits out the intro. */
	private StageBoard enterStage() throws Exception {
		// Play, then level one, reaches the ready screen 28, and fire there switches the renderer
		// to MODE_PLAY.
		press(new int[] {FIRE, FIRE});
		assertEquals(28, GameScreen.screenId);
		press(new int[] {FIRE});
		assertEquals(GameScreen.MODE_PLAY, StageRenderer.stageType);
		// The intro takes frames, so this polls up to 100 of them until the board is ready.
		for (int i = 0; i < 100 && !board().ready; i++) frames(1);
		assertTrue(board().ready);
		return board();
	}

	private void waitForResult() throws Exception {
		// Waits for the renderer to return to menu mode, then three frames more so that screen 28
		// is drawn.
		for (int i = 0; i < 100 && StageRenderer.stageType != GameScreen.MODE_MENU; i++) frames(1);
		frames(3);
		assertEquals(28, GameScreen.screenId);
	}

	private void backToMenu() throws Exception {
		// The back targets in m.n run from 28 to 25, 19, 22 and then 1.
		press(new int[] {RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT});
		assertEquals(1, GameScreen.screenId);
	}

	/**
	 * Counts the run through (c, r) both ways along the row, then along the column; three alike
	 * make a line.
	 */
	private static boolean inLine(byte[][] pieces, byte[][] tiles, int c, int r) {
		int[][] ways = {{1, 0}, {0, 1}};
		for (int w = 0; w < 2; w++) {
			int run = 1;
			for (int k = 1; lineCell(pieces, tiles, c + k * ways[w][0], r + k * ways[w][1], pieces[c][r]); k++) run++;
			for (int k = 1; lineCell(pieces, tiles, c - k * ways[w][0], r - k * ways[w][1], pieces[c][r]); k++) run++;
			if (run >= 3) return true;
		}
		return false;
	}

	private static boolean lineCell(byte[][] pieces, byte[][] tiles, int c, int r, byte piece) {
		// A hole (tile 0) or the board's edge ends a run, while a locked tile carries it on.
		return c >= 0 && r >= 0 && c < pieces.length && r < pieces[0].length && tiles[c][r] != 0 && pieces[c][r] == piece;
	}

	/** The first swap right or down of a plain tile pair whose outcome is matches. */
	private int[] findSwap(StageBoard board, boolean matches) throws Exception {
		byte[][] pieces = (byte[][]) get(board, StageBoard.class, "pieces");
		byte[][] tiles = (byte[][]) get(board, StageBoard.class, "tiles");
		for (int c = 0; c < 8; c++)
			for (int r = 0; r < 8; r++)
				for (int d = 0; d < 2; d++) {
					int c2 = c + 1 - d, r2 = r + d;
					// Only plain tiles (code 1) holding ordinary pieces below 25 are tried, and
					// only when the two pieces differ, since swapping equal pieces changes
					// nothing.
					if (c2 > 7 || r2 > 7 || tiles[c][r] != 1 || tiles[c2][r2] != 1 || pieces[c][r] >= 25 || pieces[c2][r2] >= 25
							|| pieces[c][r] == pieces[c2][r2]) continue;
					byte[][] copy = new byte[8][];
					for (int i = 0; i < 8; i++) copy[i] = (byte[]) pieces[i].clone();
					copy[c][r] = pieces[c2][r2];
					copy[c2][r2] = pieces[c][r];
					if (matches == (inLine(copy, tiles, c, r) || inLine(copy, tiles, c2, r2))) return new int[] {c, r, c2, r2};
				}
		return null;
	}

	/** Moves the cursor to (c, r) by arrows, selects, and swaps toward (c2, r2). */
	private void swapByKeys(StageBoard board, int[] swap) throws Exception {
		// cursor is the board's own array, so it changes with each press and the loops stop once
		// it reaches the target.
		int[] cursor = (int[]) get(board, StageBoard.class, "cursor");
		while (cursor[0] != swap[0]) press(new int[] {cursor[0] < swap[0] ? RIGHT : LEFT});
		while (cursor[1] != swap[1]) press(new int[] {cursor[1] < swap[1] ? DOWN : UP});
		// Fire selects, then the arrow points at the partner: right when its column is greater,
		// otherwise down.
		press(new int[] {FIRE, swap[2] > swap[0] ? RIGHT : DOWN});
	}

	@Test
	public void stageBoardIsBuiltFromItsLevelBlock() throws Exception {
		StageBoard board = enterStage();
		assertEquals(8, StageBoard.columns);
		assertEquals(8, StageBoard.rows);
		byte[][] tiles = (byte[][]) get(board, StageBoard.class, "tiles");
		// Level one plays only the inner 6 x 6, and the cursor starts on the cell coded 23, column
		// 3, row 6.
		assertEquals("edge of level one is a hole", 0, tiles[0][0]);
		assertEquals(1, tiles[1][1]);
		int[] cursor = (int[]) get(board, StageBoard.class, "cursor");
		assertEquals(3, cursor[0]);
		assertEquals(6, cursor[1]);
		press(new int[] {UP});
		assertEquals(5, cursor[1]);
		backToMenu();
	}

	@Test
	public void swapsThatMatchClearAndRefillOthersAreUndone() throws Exception {
		StageBoard board = enterStage();
		byte[][] pieces = (byte[][]) get(board, StageBoard.class, "pieces");
		int[] refused = findSwap(board, false);
		byte first = pieces[refused[0]][refused[1]], second = pieces[refused[2]][refused[3]];
		swapByKeys(board, refused);
		// A swap that makes no line is undone within eight frames, leaving the pieces and the
		// cursor as before.
		frames(8);
		assertEquals(first, pieces[refused[0]][refused[1]]);
		assertEquals(second, pieces[refused[2]][refused[3]]);
		int[] cursor = (int[]) get(board, StageBoard.class, "cursor");
		assertEquals("the cursor stays", refused[0], cursor[0]);
		assertEquals(refused[1], cursor[1]);

		int[] swap = findSwap(board, true);
		assertNotNull(swap);
		swapByKeys(board, swap);
		byte[][] tiles = (byte[][]) get(board, StageBoard.class, "tiles");
		boolean cleared = false;
		// Allows up to 60 frames for a swapped cell to show tile 2, cleared.
		for (int i = 0; i < 60 && !cleared; i++) {
			frames(1);
			cleared = tiles[swap[0]][swap[1]] == 2 || tiles[swap[2]][swap[3]] == 2;
		}
		assertTrue("a swapped cell is shown cleared", cleared);
		frames(40);
		// After 40 more frames, pieces is read again, and no playable cell may still hold 9,
		// empty.
		pieces = (byte[][]) get(board, StageBoard.class, "pieces");
		for (int c = 0; c < 8; c++)
			for (int r = 0; r < 8; r++)
				if (tiles[c][r] != 0) assertTrue("refilled", pieces[c][r] != 9);
		backToMenu();
	}

	@Test
	public void testCodeWinsThenLoses() throws Exception {
		int before = progress(screen)[0][0];
		enterStage();
		// Typed as character key codes, these digits end the stage as cleared.
		press(new int[] {'6', '0', '5', '5', '3', '8', '0'});
		assertEquals("cleared panel", 1, board().finished);
		waitForResult();
		assertEquals(before + 1, progress(screen)[0][0]);
		// Level l's current stage is saved at record byte 3 + 2l and its best at 4 + 2l, so level
		// one's current stage is at byte 3.
		assertEquals(before + 1, record().charAt(3));
		press(new int[] {FIRE});
		for (int i = 0; i < 100 && !board().ready; i++) frames(1);
		// Fire on the result starts the next stage, and key '9' ends it by time-up, which leaves
		// progress as it was.
		press(new int[] {'9'});
		assertEquals("time-up panel", -1, board().finished);
		waitForResult();
		assertEquals(before + 1, progress(screen)[0][0]);
		assertEquals(before + 1, record().charAt(3));
		backToMenu();
	}

	@Test
	public void rightSoftLeavesTheStageAndSaves() throws Exception {
		enterStage();
		// Level three's pair goes to record bytes 7 and 8.
		progress(screen)[2][0] = 3;
		progress(screen)[2][1] = 5;
		press(new int[] {RIGHT_SOFT});
		assertEquals(1, GameScreen.screenId);
		assertEquals(GameScreen.MODE_MENU, StageRenderer.stageType);
		assertEquals(3, record().charAt(7));
		assertEquals(5, record().charAt(8));
		// a restarted GameScreen reads progress and settings back
		GameScreen.settings[1] = 1 - record().charAt(1);
		GameScreen restarted = new GameScreen((gameMIDlet) MIDletBridge.getCurrentMIDlet());
		assertEquals(3, progress(restarted)[2][0]);
		assertEquals(5, progress(restarted)[2][1]);
		assertEquals(record().charAt(1), GameScreen.settings[1]);
		// a record keeps all its bytes, also where a character takes more than one
		String saved = record();
		// record() closes the store, so the store is opened before each write, and the last write
		// puts the original record back.
		RecordStore2.openStore();
		RecordStore2.getInstance().saveRecord(1, saved + "\u00e9");
		assertEquals(saved + "\u00e9", record());
		RecordStore2.openStore();
		RecordStore2.getInstance().saveRecord(1, saved);
		RecordStore2.closeStore();
	}
}
