/*
 * Runs the name-entry keyboard. reset selects key A, loads the title and works out its panel, and
 * paint draws the typed text with a cursor mark, a 6 by 6 grid of the letters A to Z and digits 0
 * to 9, and the help lines, registering each key as a touch region. handleKey moves the selection
 * with wraparound and types, deletes or confirms. The name being typed lives in
 * Screen.pendingText, and confirming copies it to Screen.playerName and starts the player's
 * progress from zero.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The name-entry keyboard of the name screen (its step 1).
 */
final class Hitbox
{
	private static final String KEYS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final int COLUMNS = 6;
	private static final int ROWS = 6;
	static final int MAX_LENGTH = 10;

	static String title = "";
	static int titleX = 0;
	static int titleSegments = 0;
	static Image[] avatars = new Image[2];

	// The selected key
	private static int column = 0;
	private static int row = 0;

	static void reset()
	{
		column = 0;
		row = 0;
		title = AppConfig.getProperty("T8");
		// The panel is built from segments of sprite 144 that cover half the title's width,
		// rounding up past half a segment: for a 100-pixel title and 16-pixel segments, 50 / 16 is
		// 3 with 2 left over, not over 8, so 3 segments.
		titleSegments = (AppConfig.titleFont.getStringWidth(title) >> 1) / Icons.getWidth(144);
		if ((AppConfig.titleFont.getStringWidth(title) >> 1) - titleSegments * Icons.getWidth(144) > Icons.getWidth(144) >> 1)
			titleSegments++;
		// Starts left of centre by the half's segments plus one sprite 143; the count is then
		// doubled to cover both halves.
		titleX = ShipBoxLayout.centerX - titleSegments * Icons.getWidth(144) - Icons.getWidth(143);
		titleSegments <<= 1;
		if (Main.useFaceImages)
		{
			avatars[0] = AppConfig.loadImage("/res/avatar_player");
			avatars[1] = AppConfig.loadImage("/res/avatar_girl");
		}
	}

	static void paint(Graphics g)
	{
		GameView.removeRegion(-1);
		Screen.drawPanel(g, titleX, titleSegments, title, true);
		int lineHeight = AppConfig.normalFont.getLineHeight();
		int y = ShipBoxLayout.lowerPanelY;
		AppConfig.drawString(g, Screen.pendingText + "_", ShipBoxLayout.centerX, y, Graphics.TOP | Graphics.HCENTER, 2);
		y += lineHeight << 1;
		// Keys share gridWidth evenly, so any remainder of the division is left unused at the
		// right.
		int keyWidth = ShipBoxLayout.gridWidth / COLUMNS;
		int keyHeight = lineHeight + 8;
		for (int r = 0; r < ROWS; r++)
		{
			for (int c = 0; c < COLUMNS; c++)
			{
				int x = ShipBoxLayout.gridRightEdge + c * keyWidth;
				int top = y + r * keyHeight;
				boolean selected = c == column && r == row;
				if (selected)
				{
					g.setColor(0xffffff);
					g.drawRect(x + 2, top, keyWidth - 4, keyHeight - 2);
				}
				// A key's character sits at index row * 6 + column: row 4, column 2 gives index
				// 26, the digit 0.
				AppConfig.drawString(g, KEYS.substring(r * COLUMNS + c, r * COLUMNS + c + 1), x + (keyWidth >> 1), top + 4, Graphics.TOP | Graphics.HCENTER, selected ? 2 : 1);
				// Each key's region id is 2 plus its index, with its column and row attached.
				GameView.addActionRegion(2 + r * COLUMNS + c, x, top, keyWidth, keyHeight, -1, c, r);
			}
		}
		y += ROWS * keyHeight + lineHeight;
		AppConfig.drawLines(g, 8, Screen.lines, ShipBoxLayout.centerX, y, ShipBoxLayout.gridSpanX, AppConfig.smallFont.getLineHeight() - BitmapFont.shadowOffset, Graphics.TOP | Graphics.HCENTER, false, 0, Screen.lines.size(), 0);
	}

	// A touch on a key selects it; true types it
	static boolean hit(int col, int row)
	{
		column = col;
		// Qualified because the parameter row hides the field.
		Hitbox.row = row;
		return true;
	}

	// Moves over the keys and types; true once the name is confirmed
	static boolean handleKey()
	{
		// Adding COLUMNS - 1 before the modulo steps left without a negative result, so column 0
		// wraps to 5.
		if (GameView.leftPressed)
			column = (column + COLUMNS - 1) % COLUMNS;
		if (GameView.rightPressed)
			column = (column + 1) % COLUMNS;
		if (GameView.upPressed)
			row = (row + ROWS - 1) % ROWS;
		if (GameView.downPressed)
			row = (row + 1) % ROWS;
		// Fire types only while the name is under 10 characters; further presses are ignored.
		if (GameView.firePressed && Screen.pendingText.length() < MAX_LENGTH)
			Screen.pendingText += KEYS.charAt(row * COLUMNS + column);
		if (GameView.rightSoftPressed)
		{
			// Right soft deletes the last character, and on an empty name goes back to step 0 with
			// text T9.
			if (Screen.pendingText.length() > 0)
			{
				Screen.pendingText = Screen.pendingText.substring(0, Screen.pendingText.length() - 1);
			}
			else
			{
				Game.nameScreen.screenStep = 0;
				Screen.loadText("T9", 8, ShipBoxLayout.gridSpanX);
			}
		}
		// Only a non-empty name is confirmed, and it starts a fresh profile with best score,
		// levels and saved score at zero.
		if (GameView.leftSoftPressed && Screen.pendingText.length() > 0)
		{
			Screen.playerName = Screen.pendingText;
			Screen.avatarType = Screen.avatarChoice;
			Screen.bestScore = 0;
			Screen.playedLevel = 0;
			Screen.savedScore = 0;
			Screen.unlockedLevel = 0;
			Screen.loadText("O1T", 8, ShipBoxLayout.gridSpanX);
			return true;
		}
		return false;
	}
}
