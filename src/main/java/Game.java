/*
 * Runs the game from one thread. run calls tick every 50 ms unless paused, and each tick stamps
 * currentTime, lays the screens out again after a size change, and lets only the top screen of
 * screenStack read keys, exiting it when handleKey returns false. It then clears the keys, updates
 * every stacked screen and asks the canvas to render, which reaches paint to draw the stack bottom
 * to top. pause and resume stop and restart the music. save and load keep the player's progress as
 * the single record of the "save" record store, writing and reading the fields in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The screens, the game loop, painting, the save and pause handling.
 */
final class Game
{
	/**
	 * Each screen is a Screen told apart only by its number, 0 to 13.
	 */
	static Screen menuScreen = new Screen(0);
	static Screen popupScreen = new Screen(1);
	static Screen introScreen = new Screen(2);
	static Screen dialogScreen = new Screen(3);
	static Screen boardScreen = new Screen(4);
	static Screen gameMenuScreen = new Screen(5);
	static Screen infoScreen = new Screen(6);
	static Screen levelScreen = new Screen(7);
	static Screen nameScreen = new Screen(8);
	static Screen resultScreen = new Screen(9);
	static Screen scoreMenuScreen = new Screen(10);
	static Screen scoresScreen = new Screen(11);
	static Screen optionsScreen = new Screen(12);
	static Screen winScreen = new Screen(13);

	// Screens shown, bottom to top; only the top one reads keys
	static Vector screenStack = new Vector();

	/**
	 * Stamped once per tick, so every screen updated in that tick sees the same time.
	 */
	static long currentTime = 0L;
	static int difficulty = 0;
	static int highlightedRank = -1;
	static boolean paused = false;
	static Sound sound = new Sound();

	private static Random randomizer = new Random();

	static void run()
	{
		while (Main.running)
		{
			if (!paused)
				tick();
			// The loop sleeps even while paused, so a paused game still checks Main.running every
			// 50 ms.
			Main.sleep(50L);
		}
	}

	static void tick()
	{
		currentTime = System.currentTimeMillis();
		if (GameView.sizeDirty)
			relayout();
		if (screenStack.size() > 0)
		{
			Screen top = (Screen) screenStack.lastElement();
			// A false from handleKey means the screen is done, so it is exited before the keys are
			// cleared.
			if (!top.handleKey())
				top.exit();
		}
		// Clearing after the top screen has read the keys lets each press act in one tick only.
		Screen.clearKeys();
		// The updates run over a copy, so an update that pushes or pops a screen does not change
		// the loop's length.
		Screen[] screens = new Screen[screenStack.size()];
		screenStack.copyInto(screens);
		for (int i = 0; i < screens.length; i++)
			screens[i].update();
		Main.canvas.render();
	}

	// Lays the screens out again after the canvas changed size
	private static void relayout()
	{
		// Cleared first, so a resize that arrives during the relayout marks the size dirty again
		// for the next tick.
		GameView.sizeDirty = false;
		ShipBoxLayout.init();
		// A menu not built yet is null and is skipped.
		ListMenu[] menus = {Screen.menuNormal, Screen.menuAlt, Screen.menuGame, Screen.menuLevels, Screen.menuPrompt, Screen.menuOptions};
		for (int i = 0; i < menus.length; i++)
		{
			if (menus[i] != null)
			{
				menus[i].refreshItems();
				menus[i].layout();
			}
		}
		// Only screens on the stack rebuild their size-dependent text and layout.
		if (screenStack.contains(popupScreen))
			Screen.relayoutPopup();
		if (screenStack.contains(scoresScreen))
			Screen.layoutScores();
		if (screenStack.contains(resultScreen))
			Screen.prepareResultText();
		if (screenStack.contains(winScreen))
			Screen.prepareWinScreen();
		Screen.resetPreviewSlide();
	}

	static void paint(Graphics g)
	{
		Screen.gfx = g;
		for (int i = 0; i < screenStack.size(); i++)
			((Screen) screenStack.elementAt(i)).paint();
	}

	static boolean isTopScreen(Screen screen)
	{
		return screenStack.size() > 0 && screenStack.lastElement() == screen;
	}

	// A number from 0 to n - 1
	static int random(int n)
	{
		return randomizer.nextInt(n);
	}

	static void pause()
	{
		paused = true;
		sound.stop();
	}

	static void resume()
	{
		paused = false;
		// Sound 0 restarts with loop count -1, which loops it without end, and only if music was
		// playing.
		if (Screen.musicPlaying)
			sound.play(0, -1);
	}

	// Opens the JAD's MIDlet-Info-URL; the MIDlet ends when the phone takes it
	static void handleAboutAction()
	{
		String url = Main.instance.getAppProperty("MIDlet-Info-URL");
		// Saves before opening the URL, since the MIDlet is destroyed at once when the phone
		// accepts it.
		save();
		if (GameView.openUrl(url))
			Main.instance.destroyApp(true);
	}

	static void save()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// load reads these fields in this order, so the two must change together; each byte
			// field must fit -128 to 127 to read back unchanged.
			out.writeUTF(Screen.playerName);
			out.writeByte(Screen.avatarType);
			out.writeByte(Screen.unlockedLevel);
			out.writeByte(Screen.playedLevel);
			out.writeInt(Screen.savedScore);
			out.writeInt(Screen.bestScore);
			out.writeByte(difficulty);
			writeRecord("save", bytes.toByteArray());
		}
		catch (Exception e) {}
	}

	static void load()
	{
		try
		{
			DataInputStream in = readRecord("save");
			// With no record yet, the defaults stay, as on a first start.
			if (in == null)
				return;
			Screen.playerName = in.readUTF();
			Screen.avatarType = in.readByte();
			Screen.unlockedLevel = in.readByte();
			Screen.playedLevel = in.readByte();
			Screen.savedScore = in.readInt();
			Screen.bestScore = in.readInt();
			difficulty = in.readByte();
		}
		catch (Exception e) {}
	}

	// Keeps data as the single record of a record store
	static void writeRecord(String name, byte[] data) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore(name, true);
		try
		{
			// The first write adds record 1 to the new store, and later writes overwrite it, so
			// the store holds one record.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
		}
		finally
		{
			store.closeRecordStore();
		}
	}

	// The single record of a record store, or null when there is none
	static DataInputStream readRecord(String name) throws Exception
	{
		// Opened with create set, so a store that never existed is made empty and the method
		// returns null.
		RecordStore store = RecordStore.openRecordStore(name, true);
		try
		{
			if (store.getNumRecords() == 0)
				return null;
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		}
		finally
		{
			// The returned stream reads from the byte array getRecord gave, so the store can be
			// closed before the caller reads it.
			store.closeRecordStore();
		}
	}
}
