package base.game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds, standard MIDI files, through javax.microedition.media. A media error
 * is caught here and the game goes on silently.
 */
public class SoundPlayer {

	public static boolean enabled = false;
	private String[] paths;
	private Player[] players;
	/**
	 * 1: a new sound stops the one playing before it starts; 0: a new sound is skipped while
	 * another still plays.
	 */
	private int priority = 1;

	public SoundPlayer(String[] paths) {
		this.paths = paths;
	}

	/**
	 * Creates a Player for each path and reads the priority from the setting name of /cfg.d.
	 */
	public void load(String name) {
		try {
			priority = new ConfigFile("/cfg.d", false).getInt(name, priority);
		} catch (Exception e) {
		}
		players = new Player[paths.length];
		for (int i = 0; i < paths.length; i++) {
			try {
				players[i] = Manager.createPlayer(getClass().getResourceAsStream(paths[i]), "audio/midi");
				players[i].realize();
			} catch (Exception e) {
				players[i] = null;
			}
		}
	}

	/**
	 * Plays sound id n times: n is the Player's loop count.
	 */
	public void play(int id, int n) {
		if (!enabled || players[id] == null) return;
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null && players[i].getState() == Player.STARTED) {
				if (priority == 0) return;
				stop(players[i]);
			}
		}
		try {
			players[id].setLoopCount(n);
			players[id].start();
		} catch (Exception e) {
		}
	}

	public void stop() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) stop(players[i]);
		}
	}

	private void stop(Player player) {
		try {
			player.stop();
			player.setMediaTime(0);
		} catch (Exception e) {
		}
	}
}
