/*
 * Ties MIDlet lifecycle calls to one GameScreen: the first startApp builds, shows and starts it,
 * while later resumes and pauses act only through GameScreen's static members.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PMMIDlet extends MIDlet {
	private GameScreen view;
	
	public PMMIDlet() {
	}
	
	public final void startApp() {
		// A null view marks the first start; later calls reuse the existing screen.
		if (view == null) {
			try {
				view = new GameScreen();
				Display display = Display.getDisplay(this);
				display.setCurrent(view);
				view.start(this);
				return;
			} catch (IOException e) {
				return;
			}
		} else {
			GameScreen.stopAll();
			GameScreen.updateSounds();
			return;
		}
	}
	
	public final void pauseApp() {
		// Cleared so keys held when pausing do not stay set after resume.
		GameScreen.pressedKeyBits = 0;
		GameScreen.paused = true;
		GameScreen.stopAll();
		GameScreen.updateSounds();
		notifyPaused();
		// Requested so the whole screen is drawn again when the app resumes.
		GameScreen.requestFullRedraw();
	}

	public final void destroyApp(boolean flag) {
	}
	
	public final void exitApp() {
		notifyDestroyed();
	}
}
