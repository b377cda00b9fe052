/*
 * MIDlet entry point that, on first start, builds the script runner and the DataReader canvas,
 * shows the canvas and runs it on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Liu extends MIDlet {
	public static Liu instance;

	public DataReader canvas;
	public ScriptRunner scriptRunner;
	public static long counter = 1161981756646125696L;

	public Liu() {
		instance = this;
		counter++;
	}

	public void startApp() {
		// The null check makes a restart after pauseApp reuse the existing canvas and thread.
		if (canvas == null) {
			scriptRunner = new ScriptRunner(canvas);
			canvas = new DataReader(scriptRunner);
			Display.getDisplay(this).setCurrent(canvas);
			(new Thread(canvas)).start();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		canvas = null;
	}

}
