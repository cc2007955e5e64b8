/*
 * Each test lays a small board, reaches StageBoard's private fields and methods by reflection, and
 * checks the marks, pieces, tiles, events or finished flag that result.
 */
package base;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * The board's rules through StageBoard itself, on boards laid out here: '.' a hole, a digit a
 * tile with that piece, a letter a locked tile with piece letter - 'a'.
 */
public class StageBoardTest {

	private static final int[] PARAMS = {4, 10, 300, 10};
	private GameScreen screen;
	private StageBoard board;

	@Before
	public void start() throws Exception {
		screen = Emulator.start();
	}

	/**
	 * Builds a level block in the game's layout: byte 1 holds the columns, byte 2 the rows, then
	 * the cells row by row (1 a tile, 3 locked, 0 a hole); it then overwrites the pieces the
	 * constructor chose.
	 */
	private void lay(String[] rows) throws Exception {
		int columns = rows[0].length();
		byte[] level = new byte[3 + columns * rows.length];
		level[1] = (byte) columns;
		level[2] = (byte) rows.length;
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < columns; c++) {
				char ch = rows[r].charAt(c);
				level[3 + r * columns + c] = (byte) (ch == '.' ? 0 : ch >= 'a' ? 3 : 1);
			}
		board = new StageBoard(screen, level, PARAMS);
		// pieces is indexed [column][row], the transpose of the strings.
		byte[][] pieces = pieces();
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < columns; c++) {
				char ch = rows[r].charAt(c);
				pieces[c][r] = (byte) (ch == '.' ? 0 : ch >= 'a' ? ch - 'a' : ch - '0');
			}
		// findMatches runs so that matchMarks reflect the laid board before a test reads them.
		board.ready = true;
		call("findMatches");
	}

	private Object field(String name) throws Exception {
		return Emulator.get(board, StageBoard.class, name);
	}

	private void set(String name, Object value) throws Exception {
		Field f = StageBoard.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(board, value);
	}

	private Object call(String name) throws Exception {
		Method m = StageBoard.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(board);
	}

	private byte[][] pieces() throws Exception {
		return (byte[][]) field("pieces");
	}

	private byte[][] marks() throws Exception {
		return (byte[][]) field("matchMarks");
	}

	private void special(int code, int c, int r, int partner) throws Exception {
		// Marks are refreshed first so only the special's cells show; the int[] holds code,
		// column, row and partner piece.
		call("findMatches");
		Method m = StageBoard.class.getDeclaredMethod("applySpecial", int[].class);
		m.setAccessible(true);
		m.invoke(board, new int[] {code, c, r, partner});
	}

	/** The marked cells, row by row, '#' marked, '.' not. */
	private String marked() throws Exception {
		StringBuffer sb = new StringBuffer();
		for (int r = 0; r < StageBoard.rows; r++) {
			if (r > 0) sb.append('/');
			for (int c = 0; c < StageBoard.columns; c++) sb.append(marks()[c][r] != -56 ? '#' : '.');
		}
		return sb.toString();
	}

	@Test
	public void runsBreakAtHolesAndTakeInLockedTiles() throws Exception {
		// Row 0's zeros are split by the hole, while row 1's four ones run through the locked b,
		// which holds piece 1.
		lay(new String[] {"00.0", "1b11", "2323"});
		assertEquals(Boolean.TRUE, call("findMatches"));
		assertEquals("..../####/....", marked());
	}

	@Test
	public void gravityDropsPiecesAndRefillFillsTheTop() throws Exception {
		lay(new String[] {"01", "1.", "22", "33"});
		// Marks the 2s of row 2 as cleared; gravity drops what lies above them and leaves 9, an
		// empty cell, at the top of each column.
		marks()[0][2] = 2;
		marks()[1][2] = 2;
		call("applyGravity");
		assertEquals(9, pieces()[0][0]);
		assertEquals(0, pieces()[0][1]);
		assertEquals(1, pieces()[0][2]);
		assertEquals(3, pieces()[0][3]);
		assertEquals("a piece falls past the hole", 1, pieces()[1][2]);
		assertEquals(3, pieces()[1][3]);
		assertEquals(9, pieces()[1][0]);
		call("refill");
		int top = pieces()[0][0];
		assertTrue("refilled with a piece or a special", top < 4 || top >= 25 && top <= 29);
	}

	@Test
	public void eachSpecialReachesItsCells() throws Exception {
		// Code 25 clears a row, 26 a column, 27 a 3 x 3 square, 28 every piece of the partner's
		// kind plus its own cell, and 29 its own cell alone; the hole at column 0, row 1 stays
		// unmarked.
		String[] rows = {"0123", ".301", "0123", "2301"};
		lay(rows);
		special(25, 2, 1, 0);
		assertEquals("row stops at the hole", "..../.###/..../....", marked());
		special(26, 3, 0, 0);
		assertEquals("...#/...#/...#/...#", marked());
		special(27, 0, 0, 0);
		assertEquals("3 x 3 clipped at the edge and the hole", "##../.#../..../....", marked());
		special(28, 2, 2, 1);
		assertEquals("the partner's colour and its own cell", ".#../...#/.##./...#", marked());
		long startTime = ((Long) field("startTime")).longValue();
		special(29, 1, 3, 0);
		assertEquals("..../..../..../.#..", marked());
		for (int i = 0; i < 8; i++) board.processInput(-1);
		assertEquals("the bomb adds 30 s", startTime + 30000, ((Long) field("startTime")).longValue());
	}

	@Test
	public void aMatchedLockedTileUnlocks() throws Exception {
		lay(new String[] {"0a12", "3012"});
		board.drainEvents();
		// A mark of 0 on the locked tile at column 1 counts as matched, so releaseLocks turns it
		// into a plain tile, clears the mark and queues event 2.
		marks()[1][0] = 0;
		call("releaseLocks");
		assertEquals(1, ((byte[][]) field("tiles"))[1][0]);
		assertEquals(-56, marks()[1][0]);
		assertEquals(2, board.drainEvents()[0]);
	}

	@Test
	public void aHintIsFoundWhereOneMoveMakesALine() throws Exception {
		// Swapping columns 2 and 3 of row 0 gives 0 0 0 1; the hint lists column, row, column,
		// row.
		lay(new String[] {"0010", "2323", "3232"});
		int[] hint = (int[]) call("findHint");
		assertArrayEquals(new int[] {2, 0, 3, 0}, hint);
	}

	@Test
	public void timeUpEndsTheStage() throws Exception {
		lay(new String[] {"0123", "2301"});
		board.drainEvents();
		set("startTime", new Long(System.currentTimeMillis() - 301000));
		assertEquals(100, board.getProgress());
		assertEquals(-1, board.finished);
		assertEquals(4, board.drainEvents()[0]);
	}

	@Test
	public void clearedOnlyOnceEveryTileWasShownCleared() throws Exception {
		lay(new String[] {"01.2", "2301"});
		set("effectCount", new Integer(0));
		Field phase = StageBoard.class.getDeclaredField("phase");
		phase.setAccessible(true);
		// phase is static, so it is set with no owner, and it is set again before the second tick.
		phase.setInt(null, 6);
		call("tick");
		// With shownCells as the board left them, the stage stays unfinished.
		assertEquals(0, board.finished);
		byte[][] shown = (byte[][]) field("shownCells");
		for (int c = 0; c < 4; c++)
			for (int r = 0; r < 2; r++) shown[c][r] = (byte) (c == 2 && r == 0 ? 0 : 1);
		phase.setInt(null, 6);
		call("tick");
		assertEquals(1, board.finished);
		assertEquals(3, board.drainEvents()[0]);
	}
}
