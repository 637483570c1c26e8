/*
 * Tests the survival board through the Phone helper, which presses keys, ticks the game and reads
 * or sets Screen's private fields by name. boot starts as a player and reaches the board once with
 * fire, down, fire. emptyBoard then clears the grid, flags, score and gauge before each test and
 * lets a pending drop settle. Tests place blocks with put and let the board react with settle or
 * tick. Methods run in name order, so z_noRoomAndNoPowerEndsTheGame, which ends the game, runs
 * last.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/**
 * The board's rules, on a survival board whose cells each test sets itself.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardTest
{
	/**
	 * Each test gets 60 seconds, so a wait on the game cannot hang the run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@BeforeClass
	public static void boot() throws Exception
	{
		Phone.startAsPlayer();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
	}

	@Before
	public void emptyBoard() throws Exception
	{
		// Each test must leave the board on top, or the next one fails here.
		assertSame(Game.boardScreen, Phone.top());
		Screen.board = new Piece[10][10];
		// Clearing these flags makes the board idle before the new cells are set, and canPlace
		// allows a placement.
		String[] flags = {"timerArmed", "boardBusy", "mergePending", "rotatePending"};
		for (int i = 0; i < flags.length; i++)
			Phone.setScreen(flags[i], Boolean.FALSE);
		Phone.setScreen("canPlace", Boolean.TRUE);
		Screen.powerMode = 0;
		// The next piece is 2 by 2, the size the cursor test relies on.
		Phone.setScreen("pieceW", new Integer(2));
		Phone.setScreen("pieceH", new Integer(2));
		Phone.setScreen("score", new Integer(0));
		Phone.setScreen("displayScore", new Integer(0));
		Phone.setScreen("gauge", new Integer(0));
		Phone.setScreen("comboCount", new Integer(0));
		Phone.setScreen("pendingBonus", new Integer(0));
		Screen.powerLevel = -1;
		// The drop of the test before settles on the empty board, so its placed cells stop being
		// the current piece
		Phone.setScreen("dropPending", Boolean.TRUE);
		Phone.tick(20);
	}

	private static Piece put(int col, int row, int type, int kind)
	{
		// snapToGrid places the piece at its cell, and the tests read it back from
		// Screen.board[col][row].
		Piece piece = new Piece(col, row, type, kind);
		piece.snapToGrid();
		return piece;
	}

	// Lets the board look for groups and settle
	private static void settle() throws Exception
	{
		Phone.setScreen("dropPending", Boolean.TRUE);
		// Forty ticks give the drop time to find groups, break them and update the score.
		Phone.tick(40);
	}

	@Test
	public void groupsBreakAndScoreByTheirSize() throws Exception
	{
		// Kind acts as the block's colour: two of kind 1 in a row stay, and three break for 3
		// points.
		put(0, 9, 0, 1);
		put(1, 9, 0, 1);
		settle();
		assertNotNull("two do not break", Screen.board[0][9]);
		assertEquals(0, Phone.screenInt("score"));

		put(2, 9, 0, 1);
		settle();
		assertNull("three break", Screen.board[0][9]);
		assertEquals(3, Phone.screenInt("score"));

		// The combo count is reset so the next group scores as a first break, not a combo.
		Phone.setScreen("comboCount", new Integer(0));
		for (int col = 0; col < 4; col++)
			put(col, 9, 0, 2);
		settle();
		// Four score 4 plus 4 for the one cell beyond three, 8 in all, and that extra cell adds 1
		// to the gauge.
		assertEquals("four: 4 + (4 - 3) * 4", 3 + 8, Phone.screenInt("score"));
		assertEquals("the cells beyond three fill the gauge", 1, Phone.screenInt("gauge"));

		Phone.setScreen("comboCount", new Integer(0));
		for (int col = 0; col < 4; col++)
			put(col, 9, 0, 5);
		settle();
		// Kind 5 needs five in a row to break.
		assertNotNull("four crystals do not break", Screen.board[0][9]);
		put(4, 9, 0, 5);
		settle();
		assertNull("five crystals break", Screen.board[0][9]);
	}

	@Test
	public void aSecondBreakInOneDropIsACombo() throws Exception
	{
		for (int col = 0; col < 3; col++)
			put(col, 9, 0, 1);
		settle();
		assertEquals(3, Phone.screenInt("score"));
		for (int col = 0; col < 3; col++)
			put(col, 9, 0, 3);
		settle();
		// The second group counts twice, 3 times 2 = 6, and adds its size times the combo, 3 times
		// 2 = 6, to the gauge.
		assertEquals("the second group counts twice", 3 + 6, Phone.screenInt("score"));
		assertEquals("and fills the gauge by its size times the combo", 6, Phone.screenInt("gauge"));
	}

	@Test
	public void aFullGaugeDoublesThePoints() throws Exception
	{
		// A gauge of 95 doubles a group of three from 3 to 6.
		Phone.setScreen("gauge", new Integer(95));
		for (int col = 0; col < 3; col++)
			put(col, 9, 0, 1);
		settle();
		assertEquals(6, Phone.screenInt("score"));
	}

	@Test
	public void blocksSlideAlongTheirArrowsUntilStopped() throws Exception
	{
		// Type gives the slide direction: 3 right, 0 down, 1 left and 2 up, and kind 100 is a rock
		// that stops a slide, so the left block halts beside it at column 3.
		Piece right = put(0, 0, 3, 1);
		Piece down = put(5, 2, 0, 2);
		Piece left = put(6, 5, 1, 3);
		put(2, 5, 0, 100);
		Piece up = put(8, 8, 2, 4);
		Phone.tick(60);
		assertSame(right, Screen.board[9][0]);
		assertSame(down, Screen.board[5][9]);
		assertSame("stopped by the rock", left, Screen.board[3][5]);
		assertSame(up, Screen.board[8][0]);
	}

	@Test
	public void theCursorStopsAtTheEdgesAndAPieceNeedsFourFreeCells() throws Exception
	{
		// Right, down and key 9 cannot move the cursor past 8, 8, where a 2 by 2 piece still fits;
		// key 1 then moves it to 7, 7.
		Phone.moveCursor(8, 8);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		Phone.press('9');
		assertEquals(8, Phone.screenInt("cursorX"));
		assertEquals(8, Phone.screenInt("cursorY"));
		Phone.press('1');
		assertEquals(7, Phone.screenInt("cursorX"));
		assertEquals(7, Phone.screenInt("cursorY"));

		// After right the cursor is at 8, 7, so the rock at 8, 8 lies under the piece and placing
		// is refused; at 6, 6 all four cells are free.
		put(8, 8, 0, 100);
		Phone.press(Phone.RIGHT);
		assertFalse(((Boolean) Phone.field(Screen.class, null, "canPlace")).booleanValue());
		Phone.press(Phone.FIRE);
		assertNull("refused", Screen.board[9][9]);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals("placed", 4, Phone.blocks());
	}

	@Test
	public void powersAreCycledPaidAndUsed() throws Exception
	{
		// With 40 in the gauge, '#' moves to the bomb at level 1 but wraps back to 0 instead of
		// reaching the colour power, and '*' at level 0 skips the next piece for 10.
		Phone.setScreen("gauge", new Integer(40));
		Screen.powerLevel = 0;
		Phone.press('#');
		assertEquals("the bomb is affordable", 1, Screen.powerLevel);
		Phone.press('#');
		assertEquals("the colour power is not", 0, Screen.powerLevel);

		Piece[][] next = (Piece[][]) Phone.field(Screen.class, null, "nextPiece");
		Piece nextCell = next[0][0];
		Phone.press('*');
		assertEquals("skip costs 10", 30, Phone.screenInt("gauge"));
		assertSame(nextCell, ((Piece[][]) Phone.field(Screen.class, null, "currentPiece"))[0][0]);
		Phone.tick(10);

		// Nine cells around 4, 4 are filled, the centre with kind 100, a rock, and the rest with
		// kind 101, plus one kind 101 cell outside the blast at 6, 3.
		for (int col = 3; col < 6; col++)
			for (int row = 3; row < 6; row++)
				put(col, row, 0, 100 + (col == 4 && row == 4 ? 0 : 1));
		Piece outside = put(6, 3, 0, 101);
		Screen.powerLevel = 1;
		Phone.press('*');
		assertEquals("a 3x3 cursor", 1, Screen.powerMode);
		Phone.moveCursor(3, 3);
		// Cell 3, 3 becomes a kind 2 block, so the blast has a block to break; firing the bomb
		// costs the remaining 30.
		Screen.board[3][3] = put(3, 3, 0, 2);
		Phone.press(Phone.FIRE);
		assertEquals("the bomb flies", 2, Screen.powerMode);
		assertEquals(0, Phone.screenInt("gauge"));
		// The loop ends once the bomb lands and powerMode leaves 2, bounded at 60 ticks.
		for (int n = 0; n < 60 && Screen.powerMode == 2; n++)
			Phone.tick(1);
		// The landing adds one Shot, the blast animation, which is gone 60 ticks later with
		// powerMode back at 0.
		assertEquals("the blast plays", 1, ((java.util.Vector) Phone.field(Screen.class, null, "shots")).size());
		Phone.tick(60);
		assertEquals(0, ((java.util.Vector) Phone.field(Screen.class, null, "shots")).size());
		assertEquals(0, Screen.powerMode);
		assertNull("the blast breaks blocks", Screen.board[3][3]);
		assertNotNull("but not rocks", Screen.board[4][4]);
		assertSame(outside, Screen.board[6][3]);

		// Calling emptyBoard again gives the colour power a fresh board.
		emptyBoard();
		// Kind 2 blocks at columns 0, 3, 6 and 9 with a kind 3 block at column 1; the colour power
		// costs 65, taking the gauge from 70 to 5, and fired on 3, 9 breaks every kind 2 block.
		for (int col = 0; col < 10; col += 3)
			put(col, 9, 0, 2);
		Piece other = put(1, 9, 0, 3);
		Phone.setScreen("gauge", new Integer(70));
		Screen.powerLevel = 4;
		Phone.press('*');
		assertEquals(3, Screen.powerMode);
		Phone.moveCursor(3, 9);
		Phone.press(Phone.FIRE);
		assertEquals(5, Phone.screenInt("gauge"));
		Phone.tick(30);
		for (int col = 0; col < 10; col += 3)
			assertNull("every block of the colour breaks", Screen.board[col][9]);
		assertSame(other, Screen.board[1][9]);
	}

	@Test
	public void turningThePhoneLaysTheBoardOutAgain() throws Exception
	{
		// 640 by 360 is landscape, and an area 333 pixels high is centred vertically at (360 -
		// 333) / 2 = 13.
		Main.canvas.sizeChanged(640, 360);
		// The ticks let tick see sizeDirty and lay the screens out before the asserts.
		Phone.tick(2);
		assertFalse(ShipBoxLayout.portrait);
		assertEquals((360 - 333) >> 1, ShipBoxLayout.shipAreaY);
		Phone.press(Phone.FIRE);
		assertEquals("the board still plays", 4, Phone.blocks());
		Main.canvas.sizeChanged(360, 640);
		Phone.tick(2);
		assertTrue(ShipBoxLayout.portrait);
	}

	@Test
	public void z_noRoomAndNoPowerEndsTheGame() throws Exception
	{
		// Everything except the 2 by 2 corner at 0, 0 is filled, so a piece still fits and the
		// timer stays off.
		for (int col = 0; col < 10; col++)
			for (int row = 0; row < 10; row++)
				if (col > 1 || row > 1)
					put(col, row, 0, 101);
		settle();
		assertTrue("a game with room goes on", Phone.top() == Game.boardScreen && !((Boolean) Phone.field(Screen.class, null, "timerArmed")).booleanValue());
		for (int col = 0; col < 10; col++)
			for (int row = 0; row < 10; row++)
				put(col, row, 0, 101);
		// With the board full and 29 in the gauge, one short of the bomb's 30, no move is left,
		// and the result opens after the 1.6-second wait.
		Phone.setScreen("gauge", new Integer(29));
		settle();
		Thread.sleep(1600);
		Phone.tick(2);
		assertSame(Game.resultScreen, Phone.top());
		// Right soft on the result offers the online table, and a second press leads to the scores
		// at step 1.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("the online table is offered", "Send your score to the online table?", Screen.lines.elementAt(0));
		Phone.press(Phone.RIGHT_SOFT);
		assertSame("survival's result leads to the scores", Game.scoresScreen, Phone.top());
		assertEquals(1, Game.scoresScreen.screenStep);
	}
}
