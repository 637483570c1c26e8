/*
 * Loads the sprite sheet and its region table from /res/sprites and then draws and measures
 * sprites by id, an id being a line's index in that table. One sheet is held, so every line's
 * sheet number must be 0 for draw to find it.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws the game's sprites: regions of the sprite sheets, listed in /res/sprites one line an id
 * as "left top right bottom sheet".
 */
final class Icons
{
	private static FrameRegion[] regions = new FrameRegion[0];
	private static Image[] sheets = new Image[1];

	static void init()
	{
		sheets[0] = AppConfig.loadImage("/res/sprites");
		try
		{
			InputStream in = ResourceLoader.open("/res/sprites");
			StringBuffer text = new StringBuffer();
			int c;
			// Each byte is taken as one character, so the table is read as plain ASCII.
			while ((c = in.read()) != -1)
				text.append((char) c);
			in.close();
			String[] lines = AppConfig.splitString(text.toString().trim(), '\n');
			regions = new FrameRegion[lines.length];
			for (int id = 0; id < lines.length; id++)
			{
				String[] values = AppConfig.splitString(lines[id].trim(), ' ');
				regions[id] = new FrameRegion();
				regions[id].left = Short.parseShort(values[0]);
				regions[id].top = Short.parseShort(values[1]);
				regions[id].right = Short.parseShort(values[2]);
				regions[id].bottom = Short.parseShort(values[3]);
				regions[id].frame = Short.parseShort(values[4]);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	static void draw(Graphics g, int x, int y, int id, int anchor)
	{
		FrameRegion r = regions[id];
		Image sheet = sheets[r.frame];
		// A sheet that failed to load leaves the sprite undrawn, and an anchor of 0 means
		// top-left.
		if (sheet != null)
			g.drawRegion(sheet, r.left, r.top, r.right - r.left, r.bottom - r.top, Sprite.TRANS_NONE, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	static int getWidth(int id)
	{
		// Width is right minus left, so a region 0 0 16 16 is 16 pixels wide.
		return regions[id].right - regions[id].left;
	}

	static int getHeight(int id)
	{
		return regions[id].bottom - regions[id].top;
	}
}
