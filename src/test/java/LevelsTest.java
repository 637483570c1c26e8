/*
 * Tests levels 2 to 9 through the Phone helper, with Main.cheatEnabled set so every level can be
 * opened from the list. openLevel leaves any dialog or finished level and starts a level from the
 * list, and settle lets the board check its goals. The tests set private Screen fields by name to
 * reach each goal quickly. Methods run in name order, fixed by their letter prefixes, and each
 * test picks up the screen the one before left.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/**
 * Levels 2 to 9, opened with the game's cheat setting: their dialogs, their goals, and the win
 * screen after level 9.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest
{
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@BeforeClass
	public static void boot() throws Exception
	{
		Phone.startAsPlayer();
		Main.cheatEnabled = true;
	}

	// Opens a level from the level list
	private static void openLevel(int level) throws Exception
	{
		// A dialog left open is closed before the board's state is read.
		Phone.closeDialog();
		// timerArmed shows the last level ended; waiting 1.6 seconds and ticking lets its result
		// screen open.
		if (((Boolean) Phone.field(Screen.class, null, "timerArmed")).booleanValue())
		{
			// A reached goal opens the result first, and its Next the next level
			Thread.sleep(1600);
			Phone.tick(2);
			Phone.press(Phone.RIGHT_SOFT);
			Phone.closeDialog();
		}
		// Game mode 4 opens the level list, where entry level - 1 is selected by at most nine
		// downs: level 5 needs index 4.
		Phone.chooseGameMode(4);
		for (int n = 0; n < 9 && Screen.menuLevels.selected != level - 1; n++)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(level, Screen.levelType);
	}

	// Lets the board check its goals after a drop
	private static void settle() throws Exception
	{
		Phone.setScreen("dropPending", Boolean.TRUE);
		// Thirty ticks let the drop settle and the goals be checked.
		Phone.tick(30);
	}

	@Test
	public void a_everyLevelStartsWithItsStory() throws Exception
	{
		// The opening words of each level's story, level 2 first.
		String[] first = {"Our engines are", "An asteroid blocks", "We have reached the old",
				"The crystals are the", "Charge the gauge to 80", "Stars fell on our", "This is a trap.",
				"The mothership!"};
		for (int level = 2; level <= 9; level++)
		{
			openLevel(level);
			assertSame(Game.dialogScreen, Phone.top());
			assertTrue(Screen.lines.elementAt(0) + "", ((String) Screen.lines.elementAt(0)).startsWith(first[level - 2]));
			Phone.closeDialog();
			assertSame(Game.boardScreen, Phone.top());
		}
	}

	@Test
	public void b_aLongDialogTextScrollsAndPages() throws Exception
	{
		openLevel(2);
		// visibleRows and scrollOffset are read from the dialog screen's own instance, and level
		// 2's story must be longer than the rows shown.
		int rows = ((Integer) Phone.field(Screen.class, Game.dialogScreen, "visibleRows")).intValue();
		assertTrue(Screen.lines.size() > rows);
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.field(Screen.class, Game.dialogScreen, "scrollOffset"));
		Phone.press(Phone.UP);
		Phone.tick(20);
		Phone.press(Phone.LEFT_SOFT);
		// Back at offset 0, left soft pages down without passing the last page: with 5 rows shown
		// and 7 lines the offset becomes min(5, 2) = 2.
		assertEquals("the left soft key pages first", Math.min(rows, Screen.lines.size() - rows), Phone.field(Screen.class, Game.dialogScreen, "scrollOffset"));
		// Further presses, at most five, move the level's event on to step 1.
		for (int n = 0; n < 5 && Phone.screenInt("eventStep") == 0; n++)
			Phone.press(Phone.LEFT_SOFT);
		assertEquals("then goes to the next step", 1, Phone.screenInt("eventStep"));
	}

	@Test
	public void b_rightSoftClosesADialogButNotInTheTutorial() throws Exception
	{
		// Level 1's tutorial dialog ignores right soft, and level 2's closes on it.
		openLevel(1);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.tick(20);
		assertSame(Game.dialogScreen, Phone.top());
		openLevel(2);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.tick(20);
		assertSame(Game.boardScreen, Phone.top());
	}

	@Test
	public void c_levelGoals() throws Exception
	{
		openLevel(2);
		Phone.closeDialog();
		// Level 2 is won at a gauge of 30, and 29 is not enough.
		Phone.setScreen("gauge", new Integer(29));
		settle();
		assertFalse(((Boolean) Phone.field(Screen.class, null, "goalReached")).booleanValue());
		Phone.setScreen("gauge", new Integer(30));
		settle();
		assertTrue("the gauge goal of level 2", ((Boolean) Phone.field(Screen.class, null, "goalReached")).booleanValue());

		// Levels 4 and 8 are won once no kind 102 cell is left, so the test removes them.
		for (int level = 4; level <= 8; level += 4)
		{
			openLevel(level);
			Phone.closeDialog();
			for (int col = 0; col < 10; col++)
				for (int row = 0; row < 10; row++)
					if (Screen.board[col][row] != null && Screen.board[col][row].kind == 102)
						Screen.board[col][row] = null;
			settle();
			assertTrue("no platforms left on level " + level, ((Boolean) Phone.field(Screen.class, null, "goalReached")).booleanValue());
		}

		openLevel(6);
		Phone.closeDialog();
		Phone.setScreen("gauge", new Integer(80));
		settle();
		assertTrue("the gauge goal of level 6", ((Boolean) Phone.field(Screen.class, null, "goalReached")).booleanValue());

		// Levels 5 and 7 count cleared items in their own fields, where six reaches the goal and
		// five does not.
		String[] counters = {"clearedCount5", "clearedCount7"};
		for (int i = 0; i < 2; i++)
		{
			openLevel(5 + 2 * i);
			Phone.closeDialog();
			Phone.setScreen(counters[i], new Integer(5));
			settle();
			assertFalse(((Boolean) Phone.field(Screen.class, null, "goalReached")).booleanValue());
			Phone.setScreen(counters[i], new Integer(6));
			settle();
			assertTrue("the counted goal of level " + (5 + 2 * i), ((Boolean) Phone.field(Screen.class, null, "goalReached")).booleanValue());
		}
	}

	@Test
	public void d_theBombTutorialOfLevelThree() throws Exception
	{
		openLevel(3);
		Phone.closeDialog();
		// At 20 the bomb is refused and the tutorial shows step 2; at 30 it flies, fired at 0, 0
		// it hits nothing and shows step 4, and fired at 3, 5 it hits the asteroid, shows step 1
		// and reaches the goal.
		Phone.setScreen("gauge", new Integer(20));
		Screen.powerLevel = 1;
		Phone.press('*');
		assertEquals("too little gauge", 2, Phone.screenInt("subLevel"));
		Phone.closeDialog();
		Phone.setScreen("gauge", new Integer(30));
		Phone.press('*');
		Phone.moveCursor(0, 0);
		Phone.press(Phone.FIRE);
		assertEquals("nothing to hit", 4, Phone.screenInt("subLevel"));
		Phone.closeDialog();
		Phone.moveCursor(3, 5);
		Phone.press(Phone.FIRE);
		Phone.tick(60);
		assertEquals("the asteroid is hit", 1, Phone.screenInt("subLevel"));
		Phone.closeDialog();
		assertTrue(((Boolean) Phone.field(Screen.class, null, "goalReached")).booleanValue());
	}

	@Test
	public void e_levelNineLeadsToTheWinScreen() throws Exception
	{
		openLevel(9);
		Phone.closeDialog();
		// No targets left ends level 9 and moves subLevel to 1.
		Screen.targetsLeft = 0;
		settle();
		assertEquals(1, Phone.screenInt("subLevel"));
		Phone.closeDialog();
		Thread.sleep(1600);
		Phone.tick(2);
		assertSame(Game.resultScreen, Phone.top());
		Phone.press(Phone.RIGHT_SOFT);
		// After level 9 the result's right soft opens the win screen rather than another level.
		assertSame(Game.winScreen, Phone.top());
		assertEquals("You saved the fleet. The galaxy is safe again!", Screen.lines.elementAt(0));
		// A flash time of 0 is already due, so one tick flashes and schedules the next flash after
		// currentTime.
		Phone.setScreen("nextFlashTime", new Long(0));
		Phone.tick(1);
		assertTrue("the sparkle waits for its next flash", ((Long) Phone.field(Screen.class, null, "nextFlashTime")).longValue() > Game.currentTime);
		// Two right soft presses leave the win screen for the scores at step 0, where survival's
		// result reaches step 1.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(Game.scoresScreen, Phone.top());
		assertEquals(0, Game.scoresScreen.screenStep);
	}
}
