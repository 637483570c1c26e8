/*
 * Hosts the game on a full-screen GameCanvas: render draws through Game.paint and flushes, while
 * key, command and pointer callbacks set static pressed flags. Touches are matched against
 * rectangles registered by index. An action of 0 or more indexes actionKeyCodes to fake a key
 * press, and -1 marks a value region whose meaning depends on the stateId of the screen on top of
 * Game.screenStack. The drawReady and inputBusy flags make pointer handling wait for a paint to
 * finish and make render wait for pointer handling. pointerState lets screen 4 act on release
 * instead of press.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements CommandListener
{
	public static Graphics graphics = null;
	
	/**
	 * drawReady is false only while Game.paint runs, and inputBusy is true while a pointer
	 * callback matches regions; each side waits in 10 ms sleeps for the other.
	 */
	private static boolean drawReady = true;
	private static boolean inputBusy = false;
	
	public static int screenWidth = 500;
	public static int screenHeight = 500;
	/**
	 * Set by sizeChanged when the reported size differs; nothing in this class clears it.
	 */
	public static boolean sizeDirty = false;
	
	// Pointer States
	private static int pointerState = 0;
	
	// Soft Key Listeners
	public static Command leftSoftCommand = new Command(" ", Command.OK, 1);
	public static Command rightSoftCommand = new Command(" ", Command.SCREEN, 2);
	
	// Misc.
	static boolean softKeysSwapped = false;
	
	/**
	 * keyPressed treats either the main or the alternate code as that soft key.
	 */
	public static int leftSoftKeyCode = -6;
	public static int leftSoftKeyAltCode = 21;
	public static int rightSoftKeyCode = -7;
	public static int rightSoftKeyAltCode = 22;
	
	// Game key update
	public static boolean leftPressed, rightPressed, upPressed, firePressed, downPressed;
	public static boolean zeroPressed, threePressed, onePressed, ninePressed, sevenPressed;
	public static boolean hashPressed, starPressed;
	public static boolean leftSoftPressed, rightSoftPressed;

	/**
	 * A region's action indexes this table: 0 and 1 soft keys, 2 fire, 3 to 6 right, left, up,
	 * down, 7 #, 8 *. The first two entries copy the soft key codes when the class loads, and only
	 * setSoftKeyCodes changes them later.
	 */
	private static int[] actionKeyCodes = {
                         GameView.leftSoftKeyCode,
                         GameView.rightSoftKeyCode,
                         Canvas.KEY_NUM5, // Fire
                         Canvas.KEY_NUM6, // Right
                         Canvas.KEY_NUM4, // Left
                         Canvas.KEY_NUM2, // Up
                         Canvas.KEY_NUM8, // Down
                         Canvas.KEY_POUND, // #
                         Canvas.KEY_STAR, // *
                         Canvas.KEY_NUM0, // 0
                         Canvas.KEY_NUM7, // 7
                         Canvas.KEY_NUM1, // 1
                         Canvas.KEY_NUM3, // 3
                         Canvas.KEY_NUM9, // 9
                         0
                        };
	
	/**
	 * Up to 150 regions; each is x, y, width, height, action, plus value1 and value2 for value
	 * regions. Hit tests use strict comparisons, so a region at x 10 with width 20 takes x 11 to
	 * 29.
	 */
	private static int[][] touchRegions = new int[150][];

	public GameView()
	{
		// Passing false keeps key events flowing to keyPressed instead of suppressing them.
		super(false);
			
		// Set up the display and canvas
		graphics = getGraphics();		
		
		// The 500 by 500 size stays until updateSize or sizeChanged reports the real one.
		screenWidth = 500;
		screenHeight = 500;
		setFullScreenMode(true);
	}

	public final void render()
	{
		// Waits until no pointer handler is running, so a paint does not start while a touch is
		// being matched.
		while (inputBusy)
			Main.sleep(10);

		drawReady = false;
		// The canvas may replace its buffer once shown, so the graphics are fetched each frame.
		graphics = getGraphics();
		Game.paint(graphics);
		drawReady = true;
		
		// Leaves the shared graphics field with a full-screen clip once the frame is drawn.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		flushGraphics();
	}
	
	public final void updateSize()
	{
		screenHeight = getHeight();
		screenWidth = getWidth();
	}
	
	/**
	 * Flags are only ever set here; keyReleased is empty and nothing in this class resets them.
	 */
	protected final void keyPressed(int keyCode)
	{		
		// Soft keys are checked first; then explicit number keys win over game actions, and arrow
		// keys are caught by their game action, so both 2 and an up arrow set upPressed.
		if (keyCode == leftSoftKeyCode || keyCode == leftSoftKeyAltCode)
			leftSoftPressed = true;
		else if (keyCode == rightSoftKeyCode || keyCode == rightSoftKeyAltCode)
			rightSoftPressed = true;
		else
		{
			int gameAction = getGameAction(keyCode);
			
			if (keyCode == Canvas.KEY_NUM2) upPressed = true;
			else if (keyCode == Canvas.KEY_NUM4) leftPressed = true;
			else if (keyCode == Canvas.KEY_NUM6) rightPressed = true;
			else if (keyCode == Canvas.KEY_NUM0) zeroPressed = true;
			else if (keyCode == Canvas.KEY_NUM8) downPressed = true;
			else if (keyCode == Canvas.KEY_NUM5) firePressed = true;
			else if (keyCode == Canvas.KEY_NUM3) threePressed = true;
			else if (keyCode == Canvas.KEY_NUM1) onePressed = true;
			else if (keyCode == Canvas.KEY_NUM7) sevenPressed = true;
			else if (keyCode == Canvas.KEY_NUM9) ninePressed = true;
			else if (keyCode == Canvas.KEY_POUND) hashPressed = true;
			else if (keyCode == Canvas.KEY_STAR) starPressed = true;
			
			else if (gameAction == Canvas.UP) upPressed = true;
			else if (gameAction == Canvas.LEFT) leftPressed = true;
			else if (gameAction == Canvas.RIGHT) rightPressed = true;
			else if (gameAction == Canvas.DOWN) downPressed = true;
			else if (gameAction == Canvas.FIRE) firePressed = true;
		}
	}

	protected final void keyReleased(int keyCode)
	{
	}

	/**
	 * Soft commands stand in for raw soft keys: OK normally means left and SCREEN right, and
	 * softKeysSwapped reverses them.
	 */
	public final void commandAction(Command c, Displayable d)
	{
		if (c.getCommandType() == Command.OK)
		{
			if (!softKeysSwapped)
				keyPressed(leftSoftKeyCode);
			else
				keyPressed(rightSoftKeyCode);
		}
		else if (c.getCommandType() == Command.SCREEN)
		{
			if (!softKeysSwapped)
				keyPressed(rightSoftKeyCode);
			else
				keyPressed(leftSoftKeyCode);
		}
	}

	/**
	 * Pauses the game when the canvas is hidden; showNotify resumes it but does not touch
	 * Game.paused.
	 */
	protected final void hideNotify()
	{	
		Game.pause();	
		Game.paused = true;
	}

	protected final void showNotify()
	{
		Game.resume();
	}

	/**
	 * Returns platformRequest's result, which in MIDP is true when the MIDlet must exit before the
	 * request can be handled, so true does not mean the URL opened; any exception gives false.
	 */
	public static boolean openUrl(String url)
	{
		boolean ok;
		
		try
		{
			ok = Main.instance.platformRequest(url);
		}
		catch (Exception se)
		{
			ok = false;
		}
		
		return ok;
	}
	
	public final void sizeChanged(int newWidth, int newHeight)
	{
		if (screenWidth != newWidth || screenHeight != newHeight)
		{
			screenWidth = newWidth;
			screenHeight = newHeight;
			
			sizeDirty = true;
		}
	}
	
	public static void setSoftKeyCodes(int left, int right)
	{
		actionKeyCodes[0] = left;
		actionKeyCodes[1] = right;
	}
	
	/**
	 * Stores action -1 whatever action is passed, making this a value region, with value1 and
	 * value2 in slots 5 and 6.
	 */
	public static void addActionRegion(int index, int x, int y, int w, int h, int action, int value1, int value2)
	{
		// A slot is reused if already allocated with room for the two values.
		if (touchRegions[index] == null || touchRegions[index].length < 7)
			touchRegions[index] = new int[7];
		
		touchRegions[index][0] = x;
		touchRegions[index][1] = y;
		touchRegions[index][2] = w;
		touchRegions[index][3] = h;
		touchRegions[index][4] = -1;
		touchRegions[index][5] = value1;
		touchRegions[index][6] = value2;
	}
	
	/**
	 * Keeps an existing array, so a slot that held a value region keeps its length and old values
	 * and only position, size and action change; index must lie in 0 to 149.
	 */
	public static void addRegion(int index, int x, int y, int w, int h, int action)
	{
		if (touchRegions[index] == null)
			touchRegions[index] = new int[5];
		
		touchRegions[index][0] = x;
		touchRegions[index][1] = y;
		touchRegions[index][2] = w;
		touchRegions[index][3] = h;
		touchRegions[index][4] = action;
	}
	
	/**
	 * Passing -1 clears every slot; any other index clears just that one.
	 */
	public static void removeRegion(int index)
	{
		if (index == -1)
		{
			for (int i = 0; i < touchRegions.length; i++)
				touchRegions[i] = null;
		}
		else
			touchRegions[index] = null;
	}
	
	/**
	 * Only screen 4 reacts: a drag counts as a fresh press unless the first region under the
	 * pointer has action 0, the left soft key, so sliding across direction regions keeps pressing
	 * them.
	 */
	protected final void pointerDragged(int x, int y)
	{
		int scrType = 0;
		int scrCount = Game.screenStack.size() - 1;
		
		if (scrCount >= 0)
			scrType = ((Screen)Game.screenStack.elementAt(scrCount)).stateId;
		
		switch (scrType)
		{
			case 4:
				boolean canMove = true;
				
				// Only the first region under the pointer decides
				for (int i = 0; i < touchRegions.length; i++)
				{
					if (touchRegions[i] != null)
					{
						if (x > touchRegions[i][0] &&
								x < touchRegions[i][0] + touchRegions[i][2] &&
								y > touchRegions[i][1] &&
								y < touchRegions[i][1] + touchRegions[i][3])
						{
							if (touchRegions[i][4] == 0)
								canMove = false;
							break;
						}
					}
				}
				
				if (canMove)
					pointerPressed(x, y);
				
				break;
		}
	}
	
	/**
	 * On screen 4 only a press that armed the pointer acts, using the first region under the
	 * release point; any other state just resets to 0.
	 */
	protected final void pointerReleased(int x, int y)
	{
		int scrType = 0;
		int scrCount = Game.screenStack.size() - 1;
		
		if (scrCount >= 0)
			scrType = ((Screen)Game.screenStack.elementAt(scrCount)).stateId;
		
		switch (scrType)
		{
			case 4:
				// State 1 was set by a press on fire, star or a value region; state 2 follows a
				// direction press and is ignored here.
				if (pointerState == 1)
				{
					// Waits for any paint to finish, then holds inputBusy so render waits in turn.
					while (!drawReady)
						Main.sleep(10);
												
					inputBusy = true;
					
					// Fire and star were only armed by the press and their key is sent here, so a
					// finger lifted outside every region sends nothing.
					for (int i = 0; i < touchRegions.length; i++)
					{
						if (touchRegions[i] != null)
						{
							if (x > touchRegions[i][0] &&
									x < touchRegions[i][0] + touchRegions[i][2] &&
									y > touchRegions[i][1] &&
									y < touchRegions[i][1] + touchRegions[i][3])
							{
								// actionKeyCodes[2] is fire.
								if (touchRegions[i][4] == 2)
								{
									keyPressed(actionKeyCodes[touchRegions[i][4]]);
								}
								// actionKeyCodes[8] is *.
								else if (touchRegions[i][4] == 8)
								{
									keyPressed(actionKeyCodes[touchRegions[i][4]]);
								}
								else if (touchRegions[i][4] == -1)
								{
									// A value region sets the power level from value1 only when
									// power is enabled and no power mode is on; the sound plays
									// only when the level changes.
									if (Screen.powerLevel != -1 && Screen.powerMode == 0)
									{
										if (Screen.powerLevel != touchRegions[i][5])
											Screen.playSound(6, 1);
										Screen.powerLevel = touchRegions[i][5];
									}
								}
								
								// The busy flag must be cleared on this early return or render
								// would wait forever, and a release over another region disarms.
								pointerState = 0;
								inputBusy = false;
								return;
							}
						}
					}
					
					inputBusy = false;
				}
				break;
		}
		
		pointerState = 0;
	}
	
	/**
	 * Acts on the first region containing the point, in index order, by the top screen's stateId
	 * (0 when the stack is empty); a point in no region does nothing.
	 */
	protected final void pointerPressed(int x, int y)
	{
		while (!drawReady)
			Main.sleep(10);
		
		inputBusy = true;
		
		int topScreen = 0;
		int topStep = 0;
		
		int scrCount = Game.screenStack.size() - 1;
		
		if (scrCount >= 0)
		{
			topScreen = ((Screen)Game.screenStack.elementAt(scrCount)).stateId;
			topStep = ((Screen)Game.screenStack.elementAt(scrCount)).screenStep;
		}
		
		for (int i = 0; i < touchRegions.length; i++)
		{
			if (touchRegions[i] != null)
			{
				if (x > touchRegions[i][0] &&
						x < touchRegions[i][0] + touchRegions[i][2] &&
						y > touchRegions[i][1] &&
						y < touchRegions[i][1] + touchRegions[i][3])
				{
					switch (topScreen)
					{                        
						case 0:
						case 5:
						case 7:
						case 10:
						case 12:
							// On menu screens a value region holds an item index in value1:
							// tapping the selected item sends fire (KEY_NUM5), tapping another
							// only selects it, and screens 5, 10 and 12 also load that item's
							// text.
							if (touchRegions[i][4] >= 0)
								keyPressed(actionKeyCodes[touchRegions[i][4]]);
							else if (touchRegions[i][4] == -1)
							{
								if (topScreen == 0)
								{
									if (touchRegions[i][5] == Screen.currentMenu.selected)
										keyPressed(Canvas.KEY_NUM5);
									else
										Screen.currentMenu.selected = touchRegions[i][5];
								}
								else if (topScreen == 5)
								{
									if (touchRegions[i][5] == Screen.menuGame.selected)
										keyPressed(Canvas.KEY_NUM5);
									else
									{
										Screen.menuGame.selected = touchRegions[i][5];
										Screen.loadText("G" + Screen.menuGame.selected + "T", 8, ShipBoxLayout.gridSpanX);
									}
								}
								else if (topScreen == 7)
								{
									if (touchRegions[i][5] == Screen.menuLevels.selected)
										keyPressed(Canvas.KEY_NUM5);
									else
										Screen.menuLevels.selected = touchRegions[i][5];
								}
								else if (topScreen == 10)
								{
									if (touchRegions[i][5] == Screen.menuPrompt.selected)
										keyPressed(Canvas.KEY_NUM5);
									else
									{
										Screen.menuPrompt.selected = touchRegions[i][5];
										Screen.loadText("R" + Screen.menuPrompt.selected + "T", 8, ShipBoxLayout.gridSpanX);
									}
								}
								else if (topScreen == 12)
								{
									if (touchRegions[i][5] == Screen.menuOptions.selected)
										keyPressed(Canvas.KEY_NUM5);
									else
									{
										Screen.menuOptions.selected = touchRegions[i][5];
										// Options 12, 13 and 14 each load their own text, option
										// 14 choosing it by Game.difficulty; other ids load none.
										switch (Screen.menuOptions.getSelectedId())
										{
											case 12: Screen.loadText("O1T", 8, ShipBoxLayout.gridSpanX); break;
											case 13: Screen.loadText("O0T", 8, ShipBoxLayout.gridSpanX); break;
											case 14: Screen.loadText("D" + Game.difficulty + "T", 8, ShipBoxLayout.gridSpanX); break;
										}
									}
								}
							}
							break;
						case 4:
							// Fire, star and value regions only arm here so pointerReleased can
							// act; directions 3 to 6 press at once and set state 2, so their
							// release does nothing.
							if (touchRegions[i][4] >= 0)
							{
								if (touchRegions[i][4] == 2)
								{
									if (pointerState == 0)
										pointerState = 1;
								}
								else if (touchRegions[i][4] == 8)
								{
									if (pointerState == 0)
										pointerState = 1;
								}
								else if (touchRegions[i][4] >= 3 && touchRegions[i][4] <= 6)
								{
									pointerState = 2;
									keyPressed(actionKeyCodes[touchRegions[i][4]]);
								}
								else
									keyPressed(actionKeyCodes[touchRegions[i][4]]);
							}
							else if (touchRegions[i][4] == -1)
							{
								if (pointerState == 0)
									pointerState = 1;
							}
							break;
						case 8:
							// value1 and value2 go to Hitbox.hit, and a true result sends fire.
							if (touchRegions[i][4] >= 0)
							{
								keyPressed(actionKeyCodes[touchRegions[i][4]]);
							}
							// When screenStep is 0 the keyboard is not shown, so a value region
							// its last frame left does nothing.
							else if (topStep != 0)
							{
								if (Hitbox.hit(touchRegions[i][5], touchRegions[i][6]))
									keyPressed(Canvas.KEY_NUM5);
							}
							break;
						// Other screens honour only key regions; value regions are ignored.
						default:
							if (touchRegions[i][4] >= 0)
								keyPressed(actionKeyCodes[touchRegions[i][4]]);
							break;
					}
					
					// The busy flag is cleared before the early return so render can go on.
					inputBusy = false;
					return;
				}
			}
		}
		
		inputBusy = false;
	}
}
