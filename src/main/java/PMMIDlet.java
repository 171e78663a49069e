import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PMMIDlet extends MIDlet {
	private b view;
	
	public PMMIDlet() {
	}
	
	public final void startApp() {
		// startApp runs again on each resume after pauseApp, so the view is built only once.
		if (view == null) {
			try {
				view = new b();
				Display display = Display.getDisplay(this);
				display.setCurrent(view);
				view.a(this);
				return;
			} catch (IOException e) {
				return;
			}
		} else {
			b.j();
			b.k();
			return;
		}
	}
	
	public final void pauseApp() {
		b.c = 0;
		b.a_6 = true;
		b.j();
		b.k();
		notifyPaused();
		b.bK();
	}

	public final void destroyApp(boolean flag) {
	}
	
	/**
	 * notifyDestroyed does not invoke destroyApp.
	 */
	public final void a() {
		notifyDestroyed();
	}
}
