/*
 * Plays the quest through one started MIDlet, with the tests run in name order so that each begins
 * on the screen the one before it left. Once Phone.startAsPlayer has reached the main menu, the
 * tests walk the game menu and the level list, play the tutorial level stage by stage up to its
 * result, take Next into level two, leave to the menu and Continue, and then reopen the level list
 * to resume the last level with its saved score. All state lives in static fields of Game and
 * Screen, so the order of the tests matters.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/**
 * The quest as a player meets it: the game menu, the level list, the tutorial level, the next
 * level, the menu's Continue and the resume of the last played level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
	/**
	 * A key loop that never reaches its screen fails after sixty seconds instead of hanging the
	 * whole run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@BeforeClass
	public static void boot() throws Exception
	{
		// Phone.start returns at once if the emulator is already up, so this class shares the
		// MIDlet with any class that ran before it in the same class loader.
		Phone.startAsPlayer();
	}

	@Test
	public void a_gameMenuAndLockedLevels()
	{
		// The main menu opens on item 4, Play. The line under the game menu describes the selected
		// mode: item 4 is the quest and item 9 is survival.
		Phone.press(Phone.FIRE);
		assertSame(Game.gameMenuScreen, Phone.top());
		assertEquals("Nine levels of story. Each level has its own goal.", Screen.lines.elementAt(0));
		Phone.press(Phone.DOWN);
		assertEquals(9, Screen.menuGame.getSelectedId());
		assertEquals("Play as long as there is room on the board.", Screen.lines.elementAt(0));
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertSame(Game.levelScreen, Phone.top());
		// The level list opens on the first level, id 4. The entry below it reports id 0, which is
		// how a locked level shows, and FIRE on it leaves the level list on top. UP returns to the
		// first level so the next test starts it.
		assertEquals(4, Screen.menuLevels.getSelectedId());
		Phone.press(Phone.DOWN);
		assertEquals("a locked level", 0, Screen.menuLevels.getSelectedId());
		Phone.press(Phone.FIRE);
		assertSame(Game.levelScreen, Phone.top());
		Phone.press(Phone.UP);
	}

	@Test
	public void b_tutorialLevelToItsResult() throws Exception
	{
		// Level type 1 is the tutorial, and its hint dialog comes first; closeDialog pages through
		// the dialog and waits until it has slid away.
		Phone.press(Phone.FIRE);
		assertSame(Game.dialogScreen, Phone.top());
		assertEquals(1, Screen.levelType);
		Phone.closeDialog();
		assertSame(Game.boardScreen, Phone.top());
		assertEquals(2, Phone.screenInt("turns"));

		// A piece dropped at (5, 6) is not on a hinted spot, so the same hint comes back and
		// subLevel stays at 1.
		Phone.moveCursor(5, 6);
		Phone.press(Phone.FIRE);
		assertSame("a misplaced piece replays the hint", Game.dialogScreen, Phone.top());
		assertEquals(1, Phone.screenInt("subLevel"));
		Phone.closeDialog();

		// Each hinted spot moves subLevel up by one, from 2 to 5. The 80 ticks let the next
		// stage's dialog open before it is checked. A LEFT_SOFT press comes before the third spot.
		int[][] spots = {{7, 6}, {3, 6}, {6, 6}, {4, 6}};
		for (int i = 0; i < spots.length; i++)
		{
			if (i == 2)
				Phone.press(Phone.LEFT_SOFT);
			Phone.moveCursor(spots[i][0], spots[i][1]);
			Phone.press(Phone.FIRE);
			Phone.tick(80);
			assertSame(Game.dialogScreen, Phone.top());
			assertEquals(i + 2, Phone.screenInt("subLevel"));
			Phone.closeDialog();
		}
		assertEquals("four broke at once", 5, Phone.screenInt("turns"));
		// The '*' key is passed as its character code and leads to stage 6.
		Phone.press('*');
		Phone.tick(80);
		assertEquals(6, Phone.screenInt("subLevel"));
		Phone.closeDialog();
		assertEquals(7, Phone.screenInt("turns"));

		// Score 50 and gauge 0 are set through reflection. The loop then drops pieces on row 0 at
		// columns 0, 2, 4, 6 and 8, twice over, for at most ten drops, and stops as soon as
		// another screen covers the board.
		Phone.setScreen("score", new Integer(50));
		Phone.setScreen("gauge", new Integer(0));
		for (int i = 0; i < 10 && Phone.top() == Game.boardScreen; i++)
		{
			Phone.moveCursor(2 * (i % 5), 0);
			Phone.press(Phone.FIRE);
			Phone.tick(80);
		}
		assertEquals("the goal's stage", 8, Phone.screenInt("subLevel"));
		Phone.closeDialog();
		// A real 1.6 s sleep followed by ticks, the same wait that Phone.fillAndEnd uses, comes
		// before the result screen is checked.
		Thread.sleep(1600);
		Phone.tick(2);
		assertSame(Game.resultScreen, Phone.top());
		assertTrue(Screen.lines.contains("Score"));
		assertTrue(Screen.lines.contains("Bonus"));
		assertTrue(Screen.lines.contains("Best chain"));
	}

	@Test
	public void c_nextStartsLevelTwoAndUnlocksIt() throws Exception
	{
		// RIGHT_SOFT on the result screen starts level type 2. unlockedLevel and playedLevel both
		// read 1 for it, one below its levelType.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.tick(2);
		assertEquals(2, Screen.levelType);
		assertSame(Game.dialogScreen, Phone.top());
		assertTrue(((String) Screen.lines.elementAt(0)).startsWith("Our engines are cold."));
		assertEquals(1, Screen.unlockedLevel);
		assertEquals(1, Screen.playedLevel);
		Phone.closeDialog();
	}

	@Test
	public void d_menuContinuesTheSameBoard() throws Exception
	{
		// The board array is kept so that assertSame can prove Continue returns to the same board
		// object.
		Piece[][] board = Screen.board;
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(Game.menuScreen, Phone.top());
		// While a game is under way, the menu's selection starts on Continue, id 8.
		assertEquals("Continue comes first", 8, Screen.currentMenu.getSelectedId());
		Phone.press(Phone.FIRE);
		assertSame(Game.boardScreen, Phone.top());
		assertSame(board, Screen.board);
		assertEquals(2, Screen.levelType);
	}

	@Test
	public void e_lastPlayedLevelResumesWithItsScore() throws Exception
	{
		// Back to the menu, down from Continue to Play, then the quest item opens the level list
		// on the last played level.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertSame(Game.levelScreen, Phone.top());
		assertEquals("the last played level is picked", 1, Screen.menuLevels.selected);
		// savedScore holds the points of the interrupted level, and starting that same level again
		// puts them back into score.
		int saved = Screen.savedScore;
		assertTrue(saved > 0);
		Phone.press(Phone.FIRE);
		assertEquals(saved, Phone.screenInt("score"));
		Phone.closeDialog();

		// The second pass moves up to level type 1. A level other than the saved one starts at 0
		// and clears savedScore.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(1, Screen.levelType);
		assertEquals("another level starts from zero", 0, Phone.screenInt("score"));
		assertEquals(0, Screen.savedScore);
	}
}
