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

	/**
	 * Set before the emulator starts, so every later call in the same JVM returns at once,
	 * whatever its JAD. The first JAD holds for the whole run.
	 */
	private static boolean started = false;

	static void start() throws Exception
	{
		start("target/game.jad");
	}

	// Starts the MIDlet with the application properties of the given JAD
	static synchronized void start(final String jad) throws Exception
	{
		if (started)
			return;
		started = true;
		Thread emulator = new Thread()
		{
			public void run()
			{
				// With the system class loader, the tests and the game share one copy of each
				// class, so the tests can read and set the game's static fields directly.
				org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "360", "640", "--propertiesjad", jad, "Main"});
			}
		};
		// Daemon, so the emulator thread does not keep the JVM alive once the tests end.
		emulator.setDaemon(true);
		emulator.start();
		// Waits up to 10 s (400 × 25 ms) for the first screen and carries on even if none appears.
		for (int i = 0; i < 400 && Game.screenStack.isEmpty(); i++)
			Thread.sleep(25);
		// Stops the game's own ticks, because the test calls Game.tick itself.
		Game.paused = true;
		// The test plays the ticks itself, so the game's own loop is held for good, asleep between
		// two ticks: a canvas shown again (showNotify, or after a text box) would resume it beside
		// the test
		for (int i = 0; i < 400 && !holdLoop(); i++)
			Thread.sleep(25);
	}

	// Suspends the thread of Game.run while it sleeps; false while there is none asleep yet
	private static boolean holdLoop()
	{
		java.util.Iterator threads = Thread.getAllStackTraces().keySet().iterator();
		while (threads.hasNext())
		{
			Thread thread = (Thread) threads.next();
			if (!inLoopSleep(thread.getStackTrace()))
				continue;
			try
			{
				thread.suspend();
			}
			catch (UnsupportedOperationException e)
			{
				// Newer Java: the loop stays held by Game.paused alone
				return true;
			}
			// Checked again once the thread is suspended: it may have left its sleep between the
			// first look and the suspend. If so, it is resumed and the search goes on.
			if (inLoopSleep(thread.getStackTrace()))
				return true;
			thread.resume();
		}
		return false;
	}

	private static boolean inLoopSleep(StackTraceElement[] stack)
	{
		boolean inRun = false;
		for (int i = 0; i < stack.length; i++)
			inRun |= stack[i].getClassName().equals("Game") && stack[i].getMethodName().equals("run");
		// A thread that has not started or has ended can give an empty stack. It never counts as
		// the loop.
		return inRun && stack.length > 0 && stack[0].getMethodName().startsWith("sleep");
	}

	static void press(int key)
	{
		// The handler runs on the test's thread, so the very next tick sees the key.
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

	// A private static field of Screen
	static int screenInt(String name) throws Exception
	{
		return ((Number) field(Screen.class, null, name)).intValue();
	}

	static void setScreen(String name, Object value) throws Exception
	{
		java.lang.reflect.Field field = Screen.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	// Past the intro with sound off and a player named ANNA, on the main menu
	static void startAsPlayer(String jad) throws Exception
	{
		start(jad);
		press(RIGHT_SOFT);
		tick(2);
		// The name is set directly instead of typed on the keyboard.
		Screen.pendingText = "ANNA";
		press(RIGHT_SOFT);
		tick(2);
	}

	static void startAsPlayer() throws Exception
	{
		startAsPlayer("target/game.jad");
	}

	// Pages through the open dialog until it has slid away
	static void closeDialog() throws Exception
	{
		// At most 20 pages. The 20 ticks after that let the slide-out finish.
		for (int i = 0; i < 20 && top() == Game.dialogScreen; i++)
		{
			press(LEFT_SOFT);
			tick(2);
		}
		tick(20);
	}

	static void moveCursor(int x, int y) throws Exception
	{
		// At most 10 presses per direction, so a cursor stopped at an edge cannot loop forever.
		for (int k = 0; k < 10 && screenInt("cursorX") < x; k++)
			press(RIGHT);
		for (int k = 0; k < 10 && screenInt("cursorX") > x; k++)
			press(LEFT);
		for (int k = 0; k < 10 && screenInt("cursorY") < y; k++)
			press(DOWN);
		for (int k = 0; k < 10 && screenInt("cursorY") > y; k++)
			press(UP);
	}

	// Sets a value of the translate file
	static void setProperty(String key, String value) throws Exception
	{
		((java.util.Hashtable) field(AppConfig.class, null, "properties")).put(key, value);
	}

	// Back to the main menu, then Play and the game menu's item with this id (4 quest, 9 survival)
	static void chooseGameMode(int id)
	{
		for (int n = 0; n < 5 && top() != Game.menuScreen; n++)
			press(RIGHT_SOFT);
		// Id 4 is Play. At most 9 presses, so a menu without it cannot loop.
		for (int n = 0; n < 9 && Screen.currentMenu.getSelectedId() != 4; n++)
			press(DOWN);
		press(FIRE);
		for (int n = 0; n < 2 && Screen.menuGame.getSelectedId() != id; n++)
			press(DOWN);
		press(FIRE);
	}

	// Ends a survival game with the given score on a full board, up to its result's question
	static void endSurvival(int score) throws Exception
	{
		chooseGameMode(9);
		fillAndEnd(score);
	}

	// A full board that ends the game at once, up to its result's question
	static void fillAndEnd(int score) throws Exception
	{
		// Fills every cell of the 10 by 10 board, so the game ends in the ticks below.
		for (int col = 0; col < 10; col++)
			for (int row = 0; row < 10; row++)
				new Piece(col, row, 0, 101).snapToGrid();
		setScreen("score", new Integer(score));
		setScreen("displayScore", new Integer(score));
		setScreen("dropPending", Boolean.TRUE);
		tick(5);
		// The result follows a delay on the clock, not on ticks, so ticks alone would not reach
		// it.
		Thread.sleep(1600);
		tick(2);
		press(RIGHT_SOFT);
	}

	// What the game prints while it runs the action, such as the address MicroEmulator is asked
	// to open
	static String console(Runnable action) throws Exception
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		java.io.PrintStream console = System.out;
		// Output printed on any thread is captured until the stream is restored.
		System.setOut(new java.io.PrintStream(out, true));
		try
		{
			action.run();
			// Waits up to 5 s for the first output, then 100 ms more for the rest of it.
			for (int i = 0; i < 200 && out.size() == 0; i++)
				Thread.sleep(25);
			Thread.sleep(100);
		}
		finally
		{
			// Restored in finally, so a failing action does not leave the stream redirected for
			// later tests.
			System.setOut(console);
		}
		return out.toString();
	}

	// The blocks on the board, rocks and platforms left out
	static int blocks()
	{
		int blocks = 0;
		for (int col = 0; col < 10; col++)
			for (int row = 0; row < 10; row++)
				if (Screen.board[col][row] != null && Screen.board[col][row].kind < 100)
					blocks++;
		return blocks;
	}

	static Screen top()
	{
		// Throws NoSuchElementException when the stack is empty.
		return (Screen) Game.screenStack.lastElement();
	}
}
