/*
 * Plays the first run on one MIDlet started from target/game.jad, with the tests run in name
 * order: intro, name screen, main menu, the About and help popups, options, pause and resume,
 * exit, and a translation file with an empty value. Each test begins on the screen the previous
 * one left. column and row follow the name keyboard's cursor across calls to typeName, so they are
 * reset to 0 whenever the keyboard returns to A. Several checks overwrite fields and then call
 * Game.load to prove what the save restores.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/**
 * The start, the name screen, the menu, help, about, options, exit and pause, played in order
 * on one started MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	@BeforeClass
	public static void boot() throws Exception
	{
		Phone.start();
	}

	// The keyboard's selected key, which starts at A after each reset
	private static int column = 0, row = 0;

	/**
	 * The keyboard holds A to Z and then 0 to 9 in rows of six, so the character at index k sits
	 * at column k % 6 and row k / 6; N, at index 13, is column 1, row 2. The cursor moves across,
	 * then up or down, and then FIRE types the character.
	 */
	private static void typeName(String name)
	{
		String keys = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		for (int i = 0; i < name.length(); i++)
		{
			int key = keys.indexOf(name.charAt(i));
			for (; column < key % 6; column++)
				Phone.press(Phone.RIGHT);
			for (; column > key % 6; column--)
				Phone.press(Phone.LEFT);
			for (; row < key / 6; row++)
				Phone.press(Phone.DOWN);
			for (; row > key / 6; row--)
				Phone.press(Phone.UP);
			Phone.press(Phone.FIRE);
		}
	}

	@Test
	public void a_soundQuestionThenNameScreen()
	{
		// LEFT_SOFT on the intro turns sound on and starts the menu music. With no player yet, the
		// name screen opens above the menu.
		assertSame(Game.introScreen, Phone.top());
		Phone.press(Phone.LEFT_SOFT);
		Phone.tick(2);
		assertTrue(Settings.soundEnabled);
		assertTrue("the menu music plays", Screen.musicPlaying);
		assertTrue(Game.screenStack.contains(Game.menuScreen));
		assertSame("no player yet", Game.nameScreen, Phone.top());
	}

	@Test
	public void b_nameAndAvatarAreStored() throws Exception
	{
		// RIGHT selects avatar 1, and FIRE moves to step 1, the keyboard. An empty name cannot be
		// confirmed.
		Phone.press(Phone.RIGHT);
		assertEquals(1, Screen.avatarChoice);
		Phone.press(Phone.FIRE);
		assertEquals(1, Game.nameScreen.screenStep);
		Phone.press(Phone.LEFT_SOFT);
		assertSame("an empty name is not confirmed", Game.nameScreen, Phone.top());
		typeName("ANNA");
		assertEquals("ANNA", Screen.pendingText);
		// RIGHT_SOFT deletes the last letter, and typing A restores it. FIRE on a ten-letter name
		// adds nothing.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("ANN", Screen.pendingText);
		typeName("A");
		Screen.pendingText = "ANNAANNAAN";
		Phone.press(Phone.FIRE);
		assertEquals("ten letters at most", "ANNAANNAAN", Screen.pendingText);
		Screen.pendingText = "ANNA";
		Phone.press(Phone.LEFT_SOFT);
		Phone.tick(1);
		assertEquals("ANNA", Screen.playerName);
		assertEquals(1, Screen.avatarType);
		assertSame(Game.menuScreen, Phone.top());
	}

	@Test
	public void c_menuWrapsAndOpensHelpAndAbout() throws Exception
	{
		ListMenu menu = Screen.currentMenu;
		// Main menu ids from the top: Play 4, help 6, scores 0, tell a friend 16, options 3 and
		// About 5. Six presses of DOWN wrap back to Play, and UP from Play wraps to About.
		int[] ids = {4, 6, 0, 16, 3, 5};
		for (int i = 0; i < ids.length; i++)
		{
			assertEquals(ids[i], menu.getSelectedId());
			Phone.press(Phone.DOWN);
		}
		assertEquals("down wraps to the top", 4, menu.getSelectedId());
		Phone.press(Phone.UP);
		assertEquals("up wraps to the bottom", 5, menu.getSelectedId());

		Phone.press(Phone.FIRE);
		assertSame(Game.popupScreen, Phone.top());
		String about = "";
		for (int i = 0; i < Screen.lines.size(); i++)
			about += Screen.lines.elementAt(i) + " ";
		assertTrue(about, about.indexOf("Version 1.0.0") >= 0);
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(Game.menuScreen, Phone.top());

		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(6, menu.getSelectedId());
		Phone.press(Phone.FIRE);
		assertSame(Game.popupScreen, Phone.top());
		// One DOWN scrolls the help text by one line, and two UPs stop at 0, never going below it.
		assertTrue("the help text scrolls", ((Boolean) Phone.field(Screen.class, Game.popupScreen, "canScroll")).booleanValue());
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.field(Screen.class, Game.popupScreen, "scrollOffset"));
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals(0, Phone.field(Screen.class, Game.popupScreen, "scrollOffset"));
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(Game.menuScreen, Phone.top());
	}

	@Test
	public void d_optionsSoundDifficultyAndReset() throws Exception
	{
		ListMenu menu = Screen.currentMenu;
		// FIRE on the first option turns sound and music off, and again turns them back on. Two
		// DOWN presses reach the difficulty: FIRE makes it 1, then 0, then 1, so the save holds 1.
		while (menu.getSelectedId() != 3)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertSame(Game.optionsScreen, Phone.top());
		Phone.press(Phone.FIRE);
		assertFalse(Settings.soundEnabled);
		assertFalse("the music stops", Screen.musicPlaying);
		Phone.press(Phone.FIRE);
		assertTrue(Settings.soundEnabled);
		assertTrue("the music starts", Screen.musicPlaying);

		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(1, Game.difficulty);
		Phone.press(Phone.FIRE);
		assertEquals(0, Game.difficulty);
		Phone.press(Phone.FIRE);

		// The save keeps difficulty, name and avatar
		Screen.playerName = "X";
		Game.difficulty = 0;
		Screen.avatarType = 0;
		Game.load();
		assertEquals("ANNA", Screen.playerName);
		assertEquals(1, Game.difficulty);
		assertEquals(1, Screen.avatarType);

		// unlockedLevel is set to 4 so the reset can be seen to clear it. UP from difficulty
		// reaches item 12, which resets progress and difficulty and reopens the name screen with
		// the old name offered.
		Screen.unlockedLevel = 4;
		Phone.press(Phone.UP);
		assertEquals(12, Screen.menuOptions.getSelectedId());
		Phone.press(Phone.FIRE);
		assertSame(Game.nameScreen, Phone.top());
		column = row = 0;
		assertEquals(0, Screen.unlockedLevel);
		assertEquals(0, Game.difficulty);
		assertEquals("the old name is offered", "ANNA", Screen.pendingText);
		// FIRE moves to the keyboard, and four RIGHT_SOFT presses delete ANNA before BOB is typed.
		Phone.press(Phone.FIRE);
		for (int n = 0; n < 4; n++)
			Phone.press(Phone.RIGHT_SOFT);
		assertEquals("", Screen.pendingText);
		typeName("BOB");
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("BOB", Screen.playerName);
		assertSame(Game.optionsScreen, Phone.top());
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(Game.menuScreen, Phone.top());
	}

	@Test
	public void e_pauseStopsMusicAndLoop()
	{
		// hideNotify and pauseApp pause the game, and the first also releases the sound player.
		// showNotify and startApp resume them. The last pauseApp leaves Game.paused set, which
		// keeps the game's own loop from ticking beside the test.
		Main.canvas.hideNotify();
		assertTrue(Game.paused);
		assertNull(Game.sound.player);
		Main.canvas.showNotify();
		assertFalse(Game.paused);
		assertTrue("resumes the music", Screen.musicPlaying);
		Main.instance.pauseApp();
		assertTrue(Game.paused);
		Main.instance.startApp();
		assertFalse("a second start only resumes", Game.paused);
		assertSame(Game.menuScreen, Phone.top());
		Main.instance.pauseApp();
	}

	@Test
	public void f_exitAsksThenSavesAndEnds()
	{
		// LEFT_SOFT on the menu opens the exit question, and RIGHT_SOFT cancels it. On the second
		// exit the name is changed first, so reading EXIT back after Game.load proves that exit
		// saves.
		Phone.press(Phone.LEFT_SOFT);
		assertSame(Game.infoScreen, Phone.top());
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(Game.menuScreen, Phone.top());
		Phone.press(Phone.LEFT_SOFT);
		Screen.playerName = "EXIT";
		Phone.press(Phone.LEFT_SOFT);
		Phone.tick(1);
		assertFalse(Main.running);
		Screen.playerName = "";
		Game.load();
		assertEquals("EXIT", Screen.playerName);
	}

	@Test
	public void g_aKeyWithNoValueLoadsTheRest() throws Exception
	{
		// The entries are written with writeUTF into target/test-classes, which puts them on the
		// class path as /novalue. The private loadTranslations is called through reflection. A key
		// with no value after its colon reads as an empty string, and the entry after it still
		// loads.
		java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream("target/test-classes/novalue"));
		out.writeUTF("NOVALUE_A:");
		out.writeUTF("NOVALUE_B: loaded");
		out.close();
		java.lang.reflect.Method load = AppConfig.class.getDeclaredMethod("loadTranslations", new Class[] {String.class, boolean.class});
		load.setAccessible(true);
		load.invoke(null, new Object[] {"/novalue", Boolean.TRUE});
		assertEquals("", AppConfig.getPropertyOrDefault("NOVALUE_A", "unset"));
		assertEquals("the lines after it load", "loaded", AppConfig.getPropertyOrDefault("NOVALUE_B", "unset"));
	}
}
