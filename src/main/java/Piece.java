import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A board cell holding grid position, type and kind, animated by update(); kinds 100 and above are
 * special and never change cell.
 */
public class Piece {
	// Grid position (column and row)
	public int col = 0;
	public int row = 0;
	
	// Movement state (0 idle, 1 moving, 2 being removed)
	int moveState = 0;
	
	// Piece type and kind
	int type;
	int kind;
	
	// Pixel position on the board
	private int pixelX;
	private int pixelY;
	
	// Target pixel position for animated movement
	int targetPixelX;
	int targetPixelY;
	
	// Next move destination (grid coords)
	int nextCol = 0;
	int nextRow = 0;
	
	// Animation progress
	private int progress = 0;
	
	// Flag: already joined a group in the current match search
	boolean grouped = false;
	
	// Flag: ready for the next animation step
	private boolean ready;
	
	// Shake offset
	int offsetX;
	int offsetY;
	
	// Timestamp compared against the game time
	long timestamp = 0;
	
	// Blink countdown; -1 keeps the piece hidden
	int delay = 0;
	int frame = 0;

	// Constructor — spawn a new piece at grid position (x, y) with given type and kind
	public Piece(int x, int y, int type, int kind) {
		ready = true;
		col = x;
		row = y;
		this.type = type;
		this.kind = kind;
		moveState = 0;
		offsetX = 0;
		offsetY = 0;

		// Kind 102 of type 2 starts hidden
		if (this.kind == 102 && this.type == 2) {
			delay = -1;
		}
	}

	// Place piece on the board grid without animation
	final void snapToGrid() {
		// Registers this piece in its cell before any other code reads the board; the old cell, if
		// any, is not cleared here.
		Screen.board[col][row] = this;
		// One cell is 32 pixels, so row 3 gives pixelY 96.
		pixelY = row << 5;
		pixelX = col << 5;
		nextRow = row;
		nextCol = col;
		// Target equals current position, so update() will not slide the piece.
		targetPixelY = pixelY;
		targetPixelX = pixelX;
	}
	
	// Update piece logical position in the board array
	public final void moveToTarget()  {
		// Special pieces (kind >= 100) don't move
		if (kind >= 100)
			return;
		// Runs only when nextCol or nextRow differs; the old cell is cleared before the new one is
		// filled, so a piece never occupies two cells.
		if (col != nextCol || row != nextRow) {
			Screen.board[col][row] = null;
			Screen.board[nextCol][nextRow] = this;
			col = nextCol;
			row = nextRow;
			moveState = 1;
			// New pixel targets; update() then steps toward them 8 pixels a frame.
			targetPixelX = col << 5;
			targetPixelY = row << 5;
			// Restarts the two-frame sprite cycle if the piece had been idle past it.
			if (frame > 1) {
				frame = 0;
			}
		}
	}
	
	// Update piece animation each frame
	public final void update() {
		// Kind 101 is never animated
		if (kind == 101)
			return;

		// Kind 100 animation
		if (kind == 100) {
			// Advances at most once per drawUnit() call, which sets ready back to true after
			// drawing.
			if (!ready)
				return;
			offsetX = 0;
			offsetY = 0;
			// Shake while the timestamp is later than the game time
			if (timestamp > Game.currentTime) {
				// random(3) - 1 gives an offset of -1, 0 or 1 on each axis.
				offsetX = Game.random(3) - 1;
				offsetY = Game.random(3) - 1;
				Screen.boardBusy = true;
			}
			ready = false;
			// Steps of 50 give four sprite frames (progress / 100 is 0..3) before wrapping: 0, 50,
			// ..., 350, then 400 resets to 0.
			progress += 50;
			// Reset animation cycle
			if (progress / 100 > 3) {
				progress = 0;
			}
			return;
		}

		// Counts frames for drawSprite(), which only draws while frame is 0 or 1.
		frame++;

		// Animate piece movement
		if (moveState == 1) {
			Screen.boardBusy = true;
			// Positions and targets are multiples of 32, so 8-pixel steps always land exactly on
			// the target; four frames per cell.
			if (pixelX < targetPixelX)
				pixelX += 8;
			if (pixelX > targetPixelX)
				pixelX -= 8;
			if (pixelY < targetPixelY)
				pixelY += 8;
			if (pixelY > targetPixelY)
				pixelY -= 8;
			// Arrived at destination
			if (pixelX == targetPixelX && pixelY == targetPixelY) {
				moveState = 0;
			}
			// Reset animation frame
			if (frame == 2) {
				frame = 0;
			}
		}

		// Destruction animation
		if (moveState == 2) {
			// At 25 per frame, progress / 100 reaches 4 on the sixteenth frame, when the cell is
			// cleared; drawUnit() blinks on quarters 0 and 2.
			progress += 25;
			// Remove piece when animation completes
			if (progress / 100 == 4) {
				// Clears the cell without checking that it still holds this piece.
				Screen.board[col][row] = null;
			}
			Screen.boardBusy = true;
		}

		// Shake effect — decrement offsets toward zero
		if (offsetX > 0) {
			offsetX--;
		}
		if (offsetX < 0) {
			offsetX++;
		}
		if (offsetY > 0) {
			offsetY--;
		}
		if (offsetY < 0) {
			offsetY++;
		}
	}
	
	// Draw the moving sprite layer
	public final void drawSprite(Graphics g) {
		// Only for kinds below 100, except kind 6
		if (kind >= 100 || kind == 6)
			return;
		// Two-frame animation
		if (frame < 2) {
			// offsetTable holds an x,y pair per type, so type 1 reads entries 2 and 3 (32, 8);
			// sprite index is 39 + 2*type + frame.
			Icons.draw(g, ShipBoxLayout.boardX + 1 + pixelX + GameData.offsetTable[type << 1], ShipBoxLayout.boardY + 1 + pixelY + GameData.offsetTable[(type << 1) + 1], 39 + (type << 1) + frame, 0);
			return;
		}
	}

	// Draw the piece
	public final void drawUnit(Graphics g) {
		// Kind 101 and hidden pieces are not drawn
		if (kind == 101 || delay == -1)
			return;
		// Blink countdown: skip odd delay values
		if (delay > 0) {
			delay--;
		}
		// While counting down, odd values skip drawing, so the piece blinks every other frame.
		if (delay % 2 != 0) {
			return;
		}
		switch (kind) {
			case 6:
				if (moveState == 2 && (((progress / 100 == 0 || progress / 100 == 2)))) {
					return;
				}
				Icons.draw(g, ShipBoxLayout.boardX + 1 + pixelX, ShipBoxLayout.boardY + 1 + pixelY, 93, 0);
				break;
			case 100:
				if (ready) {
					return;
				}
				int sprite;
				int inset;
				// Mode 8 uses sprites 57..60 with a 4-pixel inset, mode 9 a fixed sprite 20,
				// others 53..56.
				if (Screen.levelType == 8) {
					sprite = 57 + progress / 100;
					inset = 4;
				} else if (Screen.levelType == 9) {
					sprite = 20;
					inset = 2;
				} else {
					sprite = 53 + progress / 100;
					inset = 2;
				}
				// Draw target indicators in mode 9
				if (Screen.levelType == 9) {
					// Ten indicator boxes; the first targetsLeft are drawn in colour, the rest
					// black.
					for (int k = 0; k < 10; k++) {
						if (k >= Screen.targetsLeft) {
							g.setColor(0x0);
						} else {
							g.setColor(0xff12);
						}
						g.fillRect(ShipBoxLayout.boardX + 1 + pixelX + offsetX + GameData.indicatorRects[k][0], ShipBoxLayout.boardY + 1 + pixelY + offsetY + GameData.indicatorRects[k][1], GameData.indicatorRects[k][2], GameData.indicatorRects[k][3]);
					}
				}
				Icons.draw(g, ShipBoxLayout.boardX + pixelX + offsetX + inset, ShipBoxLayout.boardY + pixelY + offsetY + inset, sprite, 0);
				// Lets update() advance the kind-100 animation one more step.
				ready = true;
				break;
			case 102:
				if (moveState == 2 && (((progress / 100 == 0 || progress / 100 == 2)))) {
					return;
				}
				Icons.draw(g, ShipBoxLayout.boardX + 1 + pixelX + offsetX, ShipBoxLayout.boardY + 1 + pixelY + offsetY, type == 2 ? 93 : 37 + type, 0);
				break;
			default:
				if (moveState == 2 && (((progress / 100 == 0 || progress / 100 == 2)))) {
					return;
				}
				// Four sprites per kind, one per type: kind 2, type 1 draws sprite 78.
				Icons.draw(g, ShipBoxLayout.boardX + 1 + pixelX, ShipBoxLayout.boardY + 1 + pixelY, 69 + (kind << 2) + type, 0);
				break;
		}
	}

	public Piece() {}

	// Ask the user for a friend's phone number and send it the FRNDT text by SMS
	// Returns: 0 = cancelled, 1 = sent, 2 = not sent
	public static int inviteFriend() {
		int result = 0;
		Screen.musicPlaying = false;
		if (Settings.soundEnabled) {
			Game.sound.stop();
		}

		// Show text input for the friend's number
		TextPrompt prompt = new TextPrompt(AppConfig.getProperty("yes"), AppConfig.getProperty("back"), AppConfig.getIntProperty("PANAS", 0) == 0);
		String title = AppConfig.getProperty("frnd_hd");
		try {
			// Input limited to 12 characters, prefilled with "+".
			prompt.textBox = new TextBox(title, "+", 12, TextField.PHONENUMBER);
			prompt.textBox.addCommand(prompt.okCommand);
			prompt.textBox.addCommand(prompt.cancelCommand);
			prompt.textBox.setCommandListener(prompt);
			Display.getDisplay(Main.instance).setCurrent(prompt.textBox);
		} catch (Exception e) {}

		// Wait for user confirmation or cancellation
		while (true) {
			if (prompt.confirmed || prompt.cancelled) {
				break;
			}
			try {
				Thread.sleep(5L);
			} catch (Exception e) {}
		}

		if (prompt.confirmed) {
			// Send the invitation text to the entered number
			if (Shot.sendSms(prompt.input, AppConfig.getProperty("FRNDT"))) {
				result = 1;
			}
			else {
				result = 2;
			}
		}
		return result;
	}
}
