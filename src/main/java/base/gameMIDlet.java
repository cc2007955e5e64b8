package base;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it creates one GameScreen and shows it.
 */
public class gameMIDlet extends MIDlet {
	private GameScreen screen = null ;

	protected void startApp(){
		if ( screen == null ) screen = new GameScreen(this) ;
		Display.getDisplay(this).setCurrent(screen) ;
	}
	protected void pauseApp(){
	}
	protected void destroyApp(boolean unconditional){
	}
}
