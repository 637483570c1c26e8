import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the canvas, loads the settings and the save, and runs the game loop.
 */
public final class Main extends MIDlet implements Runnable
{
	public static Main instance;
	public static GameView canvas;
	public static String versionName = "";

	// The game loop runs while this is set
	public static boolean running = true;

	// Splash screen: mode 0 picks the portrait or landscape image by screen shape
	public static int splashMode = 0;
	public static Image splashImage;
	public static Image splashImageAlt;
	public static Image splashFullImage;
	public static boolean useFaceImages = false;
	public static boolean aboutLinkEnabled = false;

	// Flags set by AppConfig from the translate file
	public static boolean dmguAvailable = false;
	public static boolean globalScoresEnabled = false;
	public static boolean smsEnabled = false;
	public static boolean ifreeSmsEnabled = false;
	public static String ifreeSmsId = "";
	public static boolean drawEnabled = true;
	public static boolean ffrEnabled = false;
	public static boolean cheatEnabled = false;

	private Thread thread;
	private boolean destroyed = false;

	public Main()
	{
		instance = this;
	}

	protected void startApp()
	{
		// A second start after a pause only resumes the loop
		if (thread != null)
		{
			Game.resume();
			return;
		}
		canvas = new GameView();
		// The canvas is shown before its size is read.
		Display.getDisplay(this).setCurrent(canvas);
		canvas.updateSize();
		versionName = getAppProperty("MIDlet-Version");
		aboutLinkEnabled = getAppProperty("MIDlet-Info-URL") != null;
		// Settings come first: the save, the rank labels and the images depend on them.
		AppConfig.initialize();
		Game.load();
		// Nine labels, L1 to L9, fill ranks 0 to 8.
		for (int i = 0; i < 9; i++)
			Screen.rankLabels[i] = AppConfig.getProperty("L" + (i + 1));
		splashImage = AppConfig.loadImage("/res/splash");
		splashImageAlt = splashImage;
		// The intro is on the stack before the loop's first tick.
		Game.introScreen.enter();
		thread = new Thread(this);
		thread.start();
	}

	protected void pauseApp()
	{
		Game.pause();
	}

	public void destroyApp(boolean unconditional)
	{
		// run calls this again once the loop stops, and handleAboutAction can call it too; the
		// flag saves and notifies once.
		if (destroyed)
			return;
		destroyed = true;
		// Ends the loop in Game.run.
		running = false;
		Game.pause();
		Game.save();
		notifyDestroyed();
	}

	public void run()
	{
		Game.run();
		destroyApp(true);
	}

	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {}
	}
}
