/*
 * Reaches the SoundPlayer in the sounds field by reflection and checks Player states as GameScreen
 * starts and stops sounds.
 */
package base;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import base.game.MainCanvas;
import base.game.SoundPlayer;

import org.junit.Test;

public class SoundTest {

	@Test
	public void titleMusicOnAndOff() throws Exception {
		GameScreen screen = Emulator.start();
		// The field is declared in MainCanvas, so it is looked up on that class but read from the
		// screen.
		SoundPlayer sound = (SoundPlayer) Emulator.get(screen, MainCanvas.class, "sounds");
		Player[] players = (Player[]) Emulator.get(sound, SoundPlayer.class, "players");
		screen.setSound(0, true);
		assertEquals(Player.STARTED, players[0].getState());
		screen.setSound(0, false);
		assertTrue(players[0].getState() != Player.STARTED);
	}

	@Test
	public void priorityInterruptsOrSkips() throws Exception {
		GameScreen screen = Emulator.start();
		SoundPlayer sound = (SoundPlayer) Emulator.get(screen, MainCanvas.class, "sounds");
		Player[] players = (Player[]) Emulator.get(sound, SoundPlayer.class, "players");
		Field priority = SoundPlayer.class.getDeclaredField("priority");
		priority.setAccessible(true);
		assertEquals("SOUND_PRIORITY=1 in cfg.d", 1, priority.getInt(sound));
		screen.setSound(0, true);
		// cfg.d sets priority 1, so starting sound 1 stops sound 0.
		screen.setSound(1, true);
		assertEquals(Player.STARTED, players[1].getState());
		assertTrue(players[0].getState() != Player.STARTED);

		// With priority 0, a new sound is skipped while sound 1 still plays.
		priority.setInt(sound, 0);
		screen.setSound(2, true);
		assertTrue(players[2].getState() != Player.STARTED);
		assertEquals(Player.STARTED, players[1].getState());
		screen.setSound(0, false);
	}
}
