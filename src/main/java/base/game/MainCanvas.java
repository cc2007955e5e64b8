package base.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Screen sizes start at fixed values and take the real canvas size once full-screen mode is set.
 */
public class MainCanvas extends Canvas  {

    private SoundPlayer sounds;
    public static int stageId = 3, screenWidth = 130, screenHeight = 208;
    private String[] paths = {"/s/0", "/s/1", "/s/2", "/s/3", "/s/4", "/s/5"};
    /**
     * Loop count for each sound id, in the same order as paths: the title music repeats, each
     * effect plays once. setSound reads it with the id.
     */
    private int[] loopCounts = {1000, 1, 1, 1, 1, 1};
    
	public MainCanvas() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	public void paint(Graphics g) {
        drawScreen(g);
	}
	
	public void drawScreen(Graphics g) {}
    
    public void loadSounds(String name) {
        SoundPlayer.enabled = true;
        sounds = new SoundPlayer(paths);
        sounds.load(name);
    }
    
    /**
     * loadSounds must run before this, and id must be 0 to 5 to index loopCounts.
     */
    public void setSound(int id, boolean value) {
        if(!value)
            sounds.stop();
        else
            sounds.play(id, loopCounts[id]);
    }
    
    public void vibrate(MIDlet midlet) {
        Display.getDisplay(midlet).vibrate(200);
    }
}
