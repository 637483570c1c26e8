/*
 * Plays every screen with pointer presses, releases and drags only, and checks the game state each
 * gesture changes. The helpers read the touch regions the game paints into a static array on
 * GameView, find one by its action or by its value, and tap its middle. After each gesture the
 * test advances the game by ticks, so the next lookup sees the regions the new screen painted. The
 * tests run in name order and share one started phone, so each test begins on the screen the
 * previous one left: intro, name, menus, board, dialog.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/**
 * Every screen played with the pointer only, through the touch regions its paint sets.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest
{
	/**
	 * Each test fails after 60 seconds instead of hanging if a gesture never leads to the expected
	 * screen.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@BeforeClass
	public static void boot() throws Exception
	{
		// The phone is started once for the whole class, because later tests depend on the screens
		// earlier ones reached.
		Phone.start();
		// One tick lets the intro screen paint, which fills the regions the first test looks up.
		Phone.tick(1);
	}

	private static int[][] regions() throws Exception
	{
		// A null instance reads the static field. Each region is {x, y, width, height, action,
		// value}, and entries may be null.
		return (int[][]) Phone.field(GameView.class, null, "touchRegions");
	}

	// The first region with this action, or the value region with this first value
	private static int[] region(int action, int value) throws Exception
	{
		// Action -1 marks value regions, such as list items and keys, which are also matched by
		// their value. Any other action returns its first region and ignores the value, so
		// region(3, 0) and region(3, 9) are the same.
		int[][] regions = regions();
		for (int i = 0; i < regions.length; i++)
			if (regions[i] != null && regions[i][4] == action && (action != -1 || regions[i][5] == value))
				return regions[i];
		// fail throws, so the return after it is never reached.
		fail("no region for action " + action + " value " + value);
		return null;
	}

	// Taps the middle of a region, then lets the game tick
	private static void tap(int[] region)
	{
		// For a region at x 10 with width 40, the tap lands at 10 + 40 / 2 = 30.
		int x = region[0] + region[2] / 2;
		int y = region[1] + region[3] / 2;
		Main.canvas.pointerPressed(x, y);
		Main.canvas.pointerReleased(x, y);
		// The tick lets the game handle the tap and repaint, so a following region() sees the new
		// screen's regions.
		Phone.tick(1);
	}

	private static void tap(int action, int value) throws Exception
	{
		tap(region(action, value));
	}

	@Test
	public void a_cornerButtonsAreTheSoftKeys() throws Exception
	{
		assertSame(Game.introScreen, Phone.top());
		tap(1, 0);
		// The two extra ticks let the intro hand over to the name screen.
		Phone.tick(2);
		assertFalse("the right button said no to sound", Settings.soundEnabled);
		assertSame(Game.nameScreen, Phone.top());
	}

	@Test
	public void b_theNameScreenByTouch() throws Exception
	{
		tap(3, 0);
		assertEquals("the arrow switches the avatar", 1, Screen.avatarChoice);
		tap(4, 0);
		assertEquals(0, Screen.avatarChoice);
		tap(2, 0);
		assertEquals("the avatar opens the keyboard", 1, Game.nameScreen.screenStep);
		// The tick paints the keyboard so its key regions exist.
		Phone.tick(1);
		tap(1, 0);
		assertEquals("no name goes back", 0, Game.nameScreen.screenStep);
		// Going back leaves a value region 0 in the array from the keyboard, and tapping it must
		// not type anything.
		tap(-1, 0);
		assertEquals("a key the keyboard left behind is not typed", "", Screen.pendingText);
		tap(2, 0);
		Phone.tick(1);
		tap(-1, 1);
		tap(-1, 4);
		assertEquals("the touched keys are typed", "BE", Screen.pendingText);
		tap(0, 0);
		assertEquals("BE", Screen.playerName);
		Phone.tick(1);
		assertSame(Game.menuScreen, Phone.top());
	}

	@Test
	public void c_menusPickThenChoose() throws Exception
	{
		// The region is kept, so the second tap on it below hits the same item after the list has
		// moved the selection.
		int[] help = region(-1, 1);
		tap(help);
		assertEquals("a tap picks", 6, Screen.currentMenu.getSelectedId());
		assertSame(Game.menuScreen, Phone.top());
		tap(5, 0);
		assertEquals("above the list moves up", 4, Screen.currentMenu.getSelectedId());
		tap(6, 0);
		assertEquals("below the list moves down", 6, Screen.currentMenu.getSelectedId());
		tap(help);
		assertSame("a tap on the picked item chooses it", Game.popupScreen, Phone.top());

		tap(6, 0);
		assertEquals("the lower arrow area scrolls", 1, Phone.field(Screen.class, Game.popupScreen, "scrollOffset"));
		tap(5, 0);
		assertEquals(0, Phone.field(Screen.class, Game.popupScreen, "scrollOffset"));
		tap(1, 0);
		assertSame(Game.menuScreen, Phone.top());

		tap(0, 0);
		assertSame("the left button asks to exit", Game.infoScreen, Phone.top());
		tap(1, 0);
		assertSame(Game.menuScreen, Phone.top());

		// The first tap picks item 0 and the second chooses it.
		tap(-1, 0);
		tap(-1, 0);
		assertSame(Game.gameMenuScreen, Phone.top());
		tap(-1, 1);
		assertEquals("the game menu shows the picked item's text", "Play as long as there is room on the board.", Screen.lines.elementAt(0));
		tap(-1, 0);
		tap(-1, 0);
		assertSame(Game.levelScreen, Phone.top());
		tap(-1, 1);
		assertEquals("a level is picked", 1, Screen.menuLevels.selected);
		tap(1, 0);
		assertSame(Game.menuScreen, Phone.top());

		tap(-1, 4);
		tap(-1, 4);
		assertSame(Game.optionsScreen, Phone.top());
		tap(-1, 1);
		assertEquals("Start again with a new name. All progress is", Screen.lines.elementAt(0));
		tap(-1, 2);
		assertEquals("Easy: powers cost less and goals are lower.", Screen.lines.elementAt(0));
		tap(1, 0);
		tap(-1, 2);
		tap(-1, 2);
		assertSame(Game.scoreMenuScreen, Phone.top());
		tap(-1, 1);
		assertEquals("The best scores of survival.", Screen.lines.elementAt(0));
		tap(1, 0);
		assertSame(Game.menuScreen, Phone.top());
	}

	@Test
	public void d_theBoardByTouch() throws Exception
	{
		// Whether one or two taps are needed depends on the item the menu already has picked, so
		// this taps until the screen changes, at most twice.
		for (int n = 0; n < 2 && Phone.top() != Game.gameMenuScreen; n++)
			tap(-1, 0);
		for (int n = 0; n < 2 && Phone.top() != Game.boardScreen; n++)
			tap(-1, 1);
		assertSame(Game.boardScreen, Phone.top());
		assertEquals(4, Phone.screenInt("cursorX"));
		tap(3, 0);
		assertEquals("right of the cursor", 5, Phone.screenInt("cursorX"));
		tap(6, 0);
		assertEquals("below the cursor", 5, Phone.screenInt("cursorY"));
		tap(11, 0);
		assertEquals("up and left", 4, Phone.screenInt("cursorX"));
		assertEquals(4, Phone.screenInt("cursorY"));

		// There is no press before the drag, yet dragging onto the region and releasing there
		// still moves the cursor.
		int[] right = region(3, 0);
		Main.canvas.pointerDragged(right[0] + right[2] / 2, right[1] + right[3] / 2);
		Main.canvas.pointerReleased(right[0] + right[2] / 2, right[1] + right[3] / 2);
		Phone.tick(1);
		assertEquals("a drag moves", 5, Phone.screenInt("cursorX"));

		int[] cursor = region(2, 0);
		int x = cursor[0] + cursor[2] / 2, y = cursor[1] + cursor[3] / 2;
		Main.canvas.pointerPressed(x, y);
		Phone.tick(1);
		// No blocks are on the board until the release, which places a piece of 4 blocks.
		assertEquals("a press alone places nothing", 0, Phone.blocks());
		Main.canvas.pointerReleased(x, y);
		Phone.tick(1);
		assertEquals("the release places the piece", 4, Phone.blocks());
		Phone.tick(60);

		// Both the gauge and its displayed value are set so that a power is affordable. The tick
		// then repaints the power regions for that gauge.
		Phone.setScreen("gauge", new Integer(40));
		Phone.setScreen("gaugeDisplay", new Integer(40));
		Screen.powerLevel = 0;
		Phone.tick(1);
		tap(-1, 1);
		assertEquals("a tap picks an affordable power", 1, Screen.powerLevel);
		tap(8, 0);
		assertEquals("a tap on the picked power uses it", 1, Screen.powerMode);
	}

	@Test
	public void e_dialogArrowsScroll() throws Exception
	{
		// The cheat and mode 4 lead to a game where two taps on value 1 open a dialog with enough
		// text to scroll.
		Main.cheatEnabled = true;
		Phone.chooseGameMode(4);
		tap(-1, 1);
		tap(-1, 1);
		assertSame(Game.dialogScreen, Phone.top());
		// These ticks let the dialog appear before its arrows are tapped.
		Phone.tick(10);
		tap(6, 0);
		assertEquals(1, Phone.field(Screen.class, Game.dialogScreen, "scrollOffset"));
		tap(5, 0);
		assertEquals(0, Phone.field(Screen.class, Game.dialogScreen, "scrollOffset"));
		tap(1, 0);
		Phone.tick(20);
		assertSame("the right button closes it", Game.boardScreen, Phone.top());
	}

	@Test
	public void f_regionRules() throws Exception
	{
		int[] button = region(1, 0);
		// The press is on the left edge of the button rather than in its middle, and it must not
		// count as a hit.
		Main.canvas.pointerPressed(button[0], button[1] + button[3] / 2);
		Phone.tick(1);
		assertSame("an edge is outside", Game.boardScreen, Phone.top());

		// A large font setting makes the targets larger. The setting is reset afterwards so it
		// does not change the size of regions the game paints later.
		AppConfig.fontSizeSetting = 30;
		Phone.tick(1);
		button = region(1, 0);
		assertEquals("large targets are a quarter of the screen wide", 91, button[2]);
		assertTrue(button[3] >= 31);
		AppConfig.fontSizeSetting = 0;
	}
}
