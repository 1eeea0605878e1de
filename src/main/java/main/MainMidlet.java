/*
 * Creates the game screen when the MIDlet is constructed, starts its thread and makes it current;
 * pausing is passed to the screen through its static instance, and destroying ends the MIDlet.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameScreen;

public class MainMidlet extends MIDlet{
	public MainMidlet()
	{
		Display display = Display.getDisplay( this );

        GameScreen screen = new GameScreen( this );
        // The thread starts in the constructor, before startApp is called, which is why startApp
        // is empty.
        screen.startThread();
        
		try{
           display.setCurrent(screen);
        }catch(Exception e){
            e.printStackTrace();
        }
	}
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		exitApp();
	}
	public void pauseApp() {
        GameScreen.instance.hideNotify();
	}
	public void startApp() throws MIDletStateChangeException {
	}
	public final void exitApp() {
		notifyDestroyed();
	}

}
