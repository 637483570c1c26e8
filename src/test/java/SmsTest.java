/*
 * Runs the features that depend on JAD properties, on the MIDlet started with
 * src/test/resources/phone.jad, with the tests run in name order and sharing its state. Text entry
 * goes through the phone's text box: answer fills or cancels each box from a second thread, which
 * the test starts before pressing the key that opens the box and joins afterwards. reconfigure
 * edits the loaded property table, reruns AppConfig.initialize and lays out the normal menu again,
 * so a test can switch features on or off without another JAD. Sent messages are read from the
 * SENT vector of the emulator's SMS connection, and opened addresses from the console.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/**
 * Tell a friend, the SMS score mode, more games, the About link, command soft keys and the JAD
 * identity, on a JAD with an info URL, a UA, an SMS suffix and an HC-P identity.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest
{
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@BeforeClass
	public static void boot() throws Exception
	{
		Phone.startAsPlayer("src/test/resources/phone.jad");
	}

	// Answers the phone's text box from another thread, as its user would: each entry is typed
	// and confirmed with OK, or null presses Cancel
	private static Displayable lastBox;

	/**
	 * For each entry the thread waits up to 10 s for a TextBox to be current. For the first entry
	 * that box must also differ from the last one answered, so a box left over from an earlier
	 * call is not answered again. Later entries in the same call may reuse the same box.
	 */
	private static Thread answer(final String[] entries)
	{
		Thread user = new Thread()
		{
			public void run()
			{
				try
				{
					for (int i = 0; i < entries.length; i++)
					{
						// A new prompt's box, shown once the last one has gone
						Displayable shown = null;
						for (int n = 0; n < 1000 && (!((shown = Display.getDisplay(Main.instance).getCurrent()) instanceof TextBox) || (i == 0 && shown == lastBox)); n++)
							Thread.sleep(10);
						lastBox = shown;
						// The box's command listener is read from the private listener field of
						// Displayable. Calling its commandAction with okCommand or cancelCommand
						// acts as the user's soft key would.
						TextPrompt prompt = (TextPrompt) Phone.field(Displayable.class, shown, "listener");
						if (entries[i] == null)
						{
							prompt.commandAction(prompt.cancelCommand, shown);
						}
						else
						{
							((TextBox) shown).setString(entries[i]);
							prompt.commandAction(prompt.okCommand, shown);
						}
						// A short pause lets the prompt handle the command before the next entry
						// is looked for.
						Thread.sleep(50);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		user.start();
		return user;
	}

	/**
	 * Selects main menu item 16, confirms its question and answers the boxes. Afterwards it waits
	 * up to 10 s for the game canvas to be shown again.
	 */
	private static void tellAFriend(String[] entries) throws Exception
	{
		while (Screen.currentMenu.getSelectedId() != 16)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals("Send the game to a friend?", Screen.lines.elementAt(0));
		Thread user = answer(entries);
		Phone.press(Phone.LEFT_SOFT);
		user.join();
		for (int n = 0; n < 1000 && !Main.canvas.isShown(); n++)
			Thread.sleep(10);
	}

	/**
	 * A null value removes the key. The menu is then laid out again so that its items follow the
	 * new settings.
	 */
	private static void reconfigure(String[][] settings) throws Exception
	{
		for (int i = 0; i < settings.length; i++)
		{
			if (settings[i][1] == null)
				((java.util.Hashtable) Phone.field(AppConfig.class, null, "properties")).remove(settings[i][0]);
			else
				Phone.setProperty(settings[i][0], settings[i][1]);
		}
		AppConfig.initialize();
		Screen.currentMenu = Screen.menuNormal;
		Screen.currentMenu.layout();
	}

	@Test
	public void a_theJadIdentityIsRead()
	{
		// The identity in phone.jad gives user id 4242 and status 5. The malformed JAD leaves -1
		// and 0.
		assertEquals(4242L, AppConfig.userId);
		assertEquals(5, Profile.status);
	}

	@Test
	public void b_tellAFriendTextsTheNumber() throws Exception
	{
		// The size of SENT is taken first, so that only messages added by this test are checked.
		// Each entry reads as the number, a colon and the text.
		java.util.Vector sent = org.microemu.cldc.sms.Connection.SENT;
		int count = sent.size();
		tellAFriend(new String[] {"+79001234567"});
		assertEquals("The message was sent.", Screen.lines.elementAt(0));
		assertEquals("+79001234567: Try Blocks, a block puzzle for your phone.", sent.elementAt(count));
		assertTrue("the menu music resumes", Screen.musicPlaying);
		Phone.press(Phone.RIGHT_SOFT);

		// The blank entry keeps the box open. The second entry, "+", is a number the phone
		// refuses, so the send fails.
		tellAFriend(new String[] {"  ", "+"});
		assertEquals("a blank entry keeps the box, a number the phone refuses fails", "The message could not be sent.", Screen.lines.elementAt(0));
		Phone.press(Phone.RIGHT_SOFT);

		// Cancel goes back to the menu with nothing sent. SENT is one above its start because only
		// the first send worked.
		tellAFriend(new String[] {null});
		assertSame(Game.menuScreen, Phone.top());
		assertEquals("nothing more was sent", count + 1, sent.size());

		// With PANAS set to 1 the first OK does not send, so the number is entered twice and the
		// second OK sends.
		Phone.setProperty("PANAS", "1");
		tellAFriend(new String[] {"+123", "+123"});
		assertEquals("the first press only arms the box", "The message was sent.", Screen.lines.elementAt(0));
		assertEquals("+123: Try Blocks, a block puzzle for your phone.", sent.lastElement());
		Phone.press(Phone.RIGHT_SOFT);
	}

	@Test
	public void c_aboutOpensTheInfoUrl() throws Exception
	{
		// Item 5 opens the About popup, and LEFT_SOFT there opens the info URL, which the emulator
		// prints.
		assertTrue(Main.aboutLinkEnabled);
		while (Screen.currentMenu.getSelectedId() != 5)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		String out = Phone.console(new Runnable()
		{
			public void run()
			{
				Phone.press(Phone.LEFT_SOFT);
			}
		});
		assertTrue(out, out.indexOf("http://127.0.0.1/about") >= 0);
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(Game.menuScreen, Phone.top());
	}

	@Test
	public void d_theSmsScoreMode() throws Exception
	{
		// After initialize, SCR_SMS_MSG reads with " SIG" appended, and the global score URL
		// enables the online score question.
		reconfigure(new String[][] {{"WJ", "1"}, {"GLOBSCRURL", "http://127.0.0.1/scores"}, {"GLOBSCRQSTN", "Open the online score table?"},
				{"IFREESMS_ENABLED", "1"}, {"IFREESMS_ID", "77"}, {"DMGU", "MORE-URL"}, {"SCR_SMS_NUM", "5555"}, {"SCR_SMS_MSG", "SCORE"}});
		assertTrue(Main.globalScoresEnabled);
		assertEquals("SCORE SIG", AppConfig.getProperty("SCR_SMS_MSG"));

		while (Screen.currentMenu.getSelectedId() != 0)
			Phone.press(Phone.DOWN);
		// With the global score URL set, item 0 asks to open the online table instead of the score
		// menu, and LEFT_SOFT opens that URL.
		Phone.press(Phone.FIRE);
		assertEquals("Open the online score table?", Screen.lines.elementAt(0));
		String out = Phone.console(new Runnable()
		{
			public void run()
			{
				Phone.press(Phone.LEFT_SOFT);
			}
		});
		assertTrue(out, out.indexOf("http://127.0.0.1/scores") >= 0);

		// In this mode Play goes straight to the level list. After the level starts, score 50, 7
		// turns and a pending drop are forced, and the ticks finish the level.
		while (Screen.currentMenu.getSelectedId() != 4)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertSame("play goes straight to the levels", Game.levelScreen, Phone.top());
		Phone.press(Phone.FIRE);
		Phone.closeDialog();
		Screen.unlockedLevel = 1;
		Phone.setScreen("score", new Integer(50));
		Phone.setScreen("turns", new Integer(7));
		Phone.setScreen("dropPending", Boolean.TRUE);
		Phone.tick(10);
		Phone.closeDialog();
		Thread.sleep(1600);
		Phone.tick(30);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("Send your score by SMS?", Screen.lines.elementAt(0));
		int sent = org.microemu.cldc.sms.Connection.SENT.size();
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("The message was sent.", Screen.lines.elementAt(0));
		// The message is the signed body followed by "+" and Hash.digest of that body, sent to the
		// SCR_SMS_NUM of 5555.
		String signed = "SCORE SIG 77 50+S ANNA TestPhone";
		assertEquals("5555: " + signed + "+" + Hash.digest(signed), org.microemu.cldc.sms.Connection.SENT.elementAt(sent));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("the next level starts", 2, Screen.levelType);
		assertSame(Game.dialogScreen, Phone.top());
		Phone.closeDialog();

		// A number the phone refuses makes the send fail. A failed level still asks, and
		// RIGHT_SOFT then goes to the menu.
		Phone.setProperty("SCR_SMS_NUM", "no number");
		Phone.fillAndEnd(10);
		assertEquals("a failed level asks too", "Send your score by SMS?", Screen.lines.elementAt(0));
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("The message could not be sent.", Screen.lines.elementAt(0));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.tick(2);
		assertSame("then the menu", Game.menuScreen, Phone.top());
	}

	@Test
	public void e_moreGamesOpensTheJadAddress() throws Exception
	{
		// Item 15 is reached without pressing FIRE. FIRE opens the address, which the console
		// catches.
		assertTrue(Main.dmguAvailable);
		while (Screen.currentMenu.getSelectedId() != 15)
			Phone.press(Phone.DOWN);
		String out = Phone.console(new Runnable()
		{
			public void run()
			{
				Phone.press(Phone.FIRE);
			}
		});
		assertTrue(out, out.indexOf("http://127.0.0.1/more") >= 0);
	}

	@Test
	public void f_theSmsCentrePicksNumberTextAndPrice() throws Exception
	{
		// With SMSDC +8123, each pipe-separated list gives its second value: number 222, text B
		// with the suffix, and price 2. The global scores stay on.
		reconfigure(new String[][] {{"SMSC", "7|8"}, {"SMSDC", "+8123"}, {"SCR_SMS_NUM", "111|222"}, {"SCR_SMS_MSG", "A|B"}, {"SCR_SMS_PR", "1|2"}});
		assertEquals("222", AppConfig.getProperty("SCR_SMS_NUM"));
		assertEquals("B SIG", AppConfig.getProperty("SCR_SMS_MSG"));
		assertEquals("2", AppConfig.getProperty("SCR_SMS_PR"));
		assertTrue(Main.globalScoresEnabled);

		// An SMSDC of +9 matches no entry, which leaves an empty number and turns the global
		// scores off. With SMSDC removed, the result is the same.
		reconfigure(new String[][] {{"SMSDC", "+9"}, {"SCR_SMS_NUM", "111|222"}});
		assertEquals("an unknown centre leaves no number", "", AppConfig.getProperty("SCR_SMS_NUM"));
		assertFalse(Main.globalScoresEnabled);

		reconfigure(new String[][] {{"SMSDC", null}, {"SCR_SMS_NUM", "111|222"}});
		assertEquals("no centre at all leaves no number", "", AppConfig.getProperty("SCR_SMS_NUM"));
		assertFalse(Main.globalScoresEnabled);
	}

	@Test
	public void g_commandsActAsSoftKeys() throws Exception
	{
		// With CMLDR set, the canvas carries two commands, read through the private getCommands of
		// Displayable. The left command acts as the left soft key, and with INV_CMLDR also set it
		// acts as the right one. clearKeys releases the key after each check.
		reconfigure(new String[][] {{"SMSC", null}, {"CMLDR", "1"}});
		java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		assertEquals(2, ((java.util.Vector) commands.invoke(Main.canvas)).size());
		Main.canvas.commandAction(GameView.leftSoftCommand, Main.canvas);
		assertTrue(GameView.leftSoftPressed);
		Screen.clearKeys();
		reconfigure(new String[][] {{"INV_CMLDR", "1"}});
		Main.canvas.commandAction(GameView.leftSoftCommand, Main.canvas);
		assertTrue("swapped", GameView.rightSoftPressed);
		Screen.clearKeys();
	}
}
