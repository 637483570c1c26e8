/*
 * Checks the score screens and tables on one started MIDlet, with the tests run in name order and
 * sharing the MIDlet with a score server from the stub package on port 8765, which boot starts
 * before the player and stop closes after the last test. The tests open the score menu and both
 * local tables, fill the quest table directly through Profile, then end survival games to send,
 * refuse and skip the online submission, open the web table link, and finally fail a quest level.
 * Each submission ends a game with Phone.endSurvival, answers the send question with LEFT_SOFT
 * (send) or RIGHT_SOFT (skip), and reads the reply through text().
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/**
 * The score menu, the local top-ten tables and the online submission to the score server's
 * stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoresTest
{
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	private static stub.ScoreServer server;

	@BeforeClass
	public static void boot() throws Exception
	{
		server = new stub.ScoreServer();
		server.start(8765);
		Phone.startAsPlayer();
	}

	@AfterClass
	public static void stop()
	{
		server.stop();
	}

	/**
	 * Joins the shown lines with a space after each, so a one-line message compares as itself plus
	 * one trailing space.
	 */
	private static String text()
	{
		String text = "";
		for (int i = 0; i < Screen.lines.size(); i++)
			text += Screen.lines.elementAt(i) + " ";
		return text;
	}

	@Test
	public void a_recordsOpensBothTables() throws Exception
	{
		// Main menu item 0 opens the score menu, and DOWN wraps, so the loop always reaches it.
		while (Screen.currentMenu.getSelectedId() != 0)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertSame(Game.scoreMenuScreen, Phone.top());
		assertEquals("The best scores of the quest.", Screen.lines.elementAt(0));
		Phone.press(Phone.FIRE);
		assertSame(Game.scoresScreen, Phone.top());
		assertEquals("Quest", Phone.field(Screen.class, Game.scoresScreen, "title"));
		assertEquals("---", Profile.names[0]);
		// A canvas 330 pixels high shows fewer than nine rows. Scrolling stops once the tenth row
		// is the last one visible, so the offset is capped at 10 - rows; with 7 visible rows it
		// stops at 3.
		Main.canvas.sizeChanged(360, 330);
		Phone.tick(1);
		int rows = ((Integer) Phone.field(Screen.class, Game.scoresScreen, "visibleRows")).intValue();
		assertTrue("a short screen scrolls the table", rows < 9);
		Phone.press(Phone.DOWN);
		assertEquals("down scrolls one row", 1, Phone.field(Screen.class, Game.scoresScreen, "scrollOffset"));
		for (int n = 0; n < 10; n++)
			Phone.press(Phone.DOWN);
		assertEquals("the last row ends the table", 10 - rows, Phone.field(Screen.class, Game.scoresScreen, "scrollOffset"));
		// The full size is restored so that later screens lay out as they did at start.
		Main.canvas.sizeChanged(360, 640);
		Phone.tick(1);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		assertEquals("The best scores of survival.", Screen.lines.elementAt(0));
		Phone.press(Phone.FIRE);
		assertEquals("Survival", Phone.field(Screen.class, Game.scoresScreen, "title"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(Game.menuScreen, Phone.top());
	}

	@Test
	public void b_tablesKeepTheTopTenInOrder() throws Exception
	{
		// findRank returns the place of a score and also inserts it into the loaded table. After
		// the ten inserts the table runs from 100 down to 10. A 5 ranks nowhere (-1). A second 90
		// goes below the first one, at index 2, and pushes the 10 out, which leaves 20 last.
		Profile.loadScores(0);
		int[] scores = {50, 70, 60, 10, 90, 20, 30, 40, 80, 100};
		for (int i = 0; i < scores.length; i++)
			Profile.findRank(scores[i], 0);
		assertEquals("a full table", 100, Profile.scores[0]);
		assertEquals(10, Profile.scores[9]);
		assertEquals(-1, Profile.findRank(5, 0));
		assertEquals("ties go below", 2, Profile.findRank(90, 0));
		assertEquals(90, Profile.scores[2]);
		assertEquals(20, Profile.scores[9]);

		// Table 1 is survival and starts empty, so 7 ranks first. Reloading table 0 shows that the
		// inserts were stored under the player's name.
		Profile.loadScores(1);
		assertEquals("survival is its own table", "---", Profile.names[0]);
		assertEquals(0, Profile.findRank(7, 1));
		Profile.loadScores(0);
		assertEquals("stored", 100, Profile.scores[0]);
		assertEquals("ANNA", Profile.names[0]);
	}

	@Test
	public void c_aSentScoreShowsItsPlacesThenTheTable() throws Exception
	{
		// The first score sent is first in all three online tables. Its record id is kept in
		// Profile.recordIds[1], and the local table then highlights row 0.
		Phone.endSurvival(300);
		assertEquals("Send your score to the online table? ", text());
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("Score sent. Place today: 1, this week: 1, all time: 1. ", text());
		int firstId = Profile.recordIds[1];
		assertTrue(firstId > 0);
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(Game.scoresScreen, Phone.top());
		assertEquals(0, Game.highlightedRank);
		assertEquals(300, Profile.scores[0]);

		// A 200 comes second and gets a larger record id than the first score.
		Phone.endSurvival(200);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("Score sent. Place today: 2, this week: 2, all time: 2. ", text());
		assertTrue(Profile.recordIds[1] > firstId);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, Game.highlightedRank);
	}

	@Test
	public void d_noToTheQuestionGoesStraightToTheTable() throws Exception
	{
		// The survival table already holds 300, 200 and the 7 from the second test, so a score of
		// 1 lands at rank 3.
		Phone.endSurvival(1);
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(Game.scoresScreen, Phone.top());
		assertEquals(3, Game.highlightedRank);
	}

	@Test
	public void e_aRefusedOrUnreachableServer() throws Exception
	{
		// With an empty gameID the server refuses the score. The id is set back to blocks so that
		// the next submission is accepted.
		Phone.setProperty("gameID", "");
		Phone.endSurvival(5);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("The server did not take your score. ", text());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.setProperty("gameID", "blocks");

		// With the server stopped, the reply changes to the unreachable message. A new server is
		// started afterwards for the tests that follow.
		server.stop();
		Phone.endSurvival(5);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("The server cannot be reached. ", text());
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(Game.scoresScreen, Phone.top());
		server = new stub.ScoreServer();
		server.start(8765);
	}

	@Test
	public void f_theWebTableLinkCarriesTheRecordId() throws Exception
	{
		// LEFT_SOFT on the survival table opens the web table. Phone.console catches the address
		// that the emulator prints, and that address carries the last survival record id.
		assertSame(Game.scoresScreen, Phone.top());
		String out = Phone.console(new Runnable()
		{
			public void run()
			{
				Phone.press(Phone.LEFT_SOFT);
			}
		});
		assertTrue(out, out.indexOf("http://127.0.0.1:8765/top?game_id=blocks&table=survival&top_count=10&record_id=" + Profile.recordIds[1]) >= 0);
	}

	@Test
	public void g_aFailedQuestGoesToTheQuestTable() throws Exception
	{
		// Quest mode starts the selected level, its dialog is closed, and the board is filled to
		// fail the level with 95 points. Declining to send leads to the quest table (screenStep 0)
		// with 95 highlighted.
		Phone.chooseGameMode(4);
		Phone.press(Phone.FIRE);
		Phone.closeDialog();
		Phone.fillAndEnd(95);
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(Game.scoresScreen, Phone.top());
		assertEquals(0, Game.scoresScreen.screenStep);
		assertEquals(95, Profile.scores[Game.highlightedRank]);
	}
}
