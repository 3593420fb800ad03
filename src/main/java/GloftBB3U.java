/*
 * MIDlet lifecycle: the first start builds and initializes the Game canvas, each start resumes it,
 * pause calls Game.onPause, and destroy sets Game.exitCode to -1 if a canvas exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftBB3U extends MIDlet {
	public static Game gameCanvas;
	public static GloftBB3U instance;

	public GloftBB3U() {
		instance = this;
	}

	public final void startApp() {
		if (gameCanvas == null) {
			gameCanvas = new Game(this, Display.getDisplay(this));
			gameCanvas.init();
		}
		gameCanvas.resume();
	}

	public final void pauseApp() {
		Game.onPause();
	}

	public final void destroyApp(boolean bool) {
		if (gameCanvas != null)
			Game.exitCode = -1;
	}
}
