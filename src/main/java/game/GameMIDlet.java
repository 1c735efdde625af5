/*
 * Keeps static handles to the MIDlet and its Display, and on first start creates, shows and runs
 * GameScreen on its own thread.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
	static private Display display = null;
	static public GameMIDlet instance = null;
	
	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {
	}
	
	public GameMIDlet() {
		instance = this;
		display = Display.getDisplay(this);
				
	}

	protected void startApp()
	{
		// Guards against startApp being called again after a pause, which would otherwise start a
		// second screen and thread.
		if(GameScreen.instance == null) {
			GameScreen gameScreen = new GameScreen();
			GameScreen.instance = gameScreen;
			display.setCurrent(gameScreen);
			Thread th = new Thread(gameScreen);
			th.start();
		}
	}
}
