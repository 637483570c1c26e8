import javax.microedition.lcdui.Canvas;

/**
 * Test helper: starts the game in MicroEmulator (headless, sharing this class loader, record
 * stores in memory) and plays it key by key. The game loop is held, so each key press is
 * followed by exactly one tick of Game.tick().
 */
final class Phone
{
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int FIRE = Canvas.KEY_NUM5;
	static final int UP = Canvas.KEY_NUM2;
	static final int DOWN = Canvas.KEY_NUM8;
	static final int LEFT = Canvas.KEY_NUM4;
	static final int RIGHT = Canvas.KEY_NUM6;

	private static boolean started = false;

	static synchronized void start() throws Exception
	{
		if (started)
			return;
		started = true;
		Thread emulator = new Thread()
		{
			public void run()
			{
				org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "360", "640", "--propertiesjad", "target/game.jad", "Main"});
			}
		};
		emulator.setDaemon(true);
		emulator.start();
		for (int i = 0; i < 400 && Game.screenStack.isEmpty(); i++)
			Thread.sleep(25);
		Game.paused = true;
		Thread.sleep(300);
	}

	static void press(int key)
	{
		Main.canvas.keyPressed(key);
		Game.tick();
	}

	static void tick(int count)
	{
		for (int i = 0; i < count; i++)
			Game.tick();
	}

	// A private field of the game's code, read for checks
	static Object field(Class type, Object owner, String name) throws Exception
	{
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static Screen top()
	{
		return (Screen) Game.screenStack.lastElement();
	}
}
