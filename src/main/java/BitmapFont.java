/*
 * Draws and measures text either with the device's default font or with glyphs cut from three
 * strip images, each paired with a data file listing its characters and pixel widths. load reads
 * each strip into parallel per-set tables of characters, widths and running x offsets. drawText
 * and getStringWidth walk a string with the same advance rules, so alignment shifts match what is
 * drawn. The static useSystemFont switch picks the path for every instance, and when it is on at
 * load time the per-set tables stay empty.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	/**
	 * One strip per glyph set; a glyph occupies x from its charOffsets entry to that plus its
	 * charWidths entry.
	 */
	private Image[] images;
	/**
	 * Characters of each set in strip order; a character's position here indexes the width and
	 * offset tables, and a null set is skipped by every lookup.
	 */
	private String[] charSets;
	/**
	 * Running left edge of each glyph in its strip: widths 5 and 3 give offsets 0, 5, 8, the extra
	 * last entry being the strip's used width.
	 */
	private int[][] charOffsets;
	private byte[][] charWidths;
	private int maxCharWidth = 0;
	
	// Space added after every glyph
	private int charSpacing = 0;
	// Extra spacing read from the font data, added after every glyph and space
	private int wordSpacing = 0;
		
	/**
	 * Read by every method; it must be set before load, since load skips reading glyph data while
	 * it is true.
	 */
	public static boolean useSystemFont = false;

	static int colorDark = 137992;
	static int colorLight = 14231311;
	// FF00
	static int colorGreen = 65280;
        static int colorMagenta = 16711935;
	static int colorYellow = 16766495;
	
	/**
	 * Used only by the system-font path: four copies offset by one pixel in colorBorder, then the
	 * text in colorText on top.
	 */
	int colorText = 65280;
	int colorBorder = 137992;
	
	static int shadowOffset = 2;
	
	private BitmapFont()
	{ }

	/**
	 * Each set i reads image path+i+".png" and data path+i: a count byte, a spacing byte kept only
	 * from set 0 as wordSpacing, then count pairs of a UTF string and a width byte.
	 */
	public static BitmapFont load(String path, int lineWidth, int lineHeight)
	{
		BitmapFont font = new BitmapFont();
		font.charSpacing = 0;
		
		if (!useSystemFont)
		{
			try
			{
				font.charSets = new String[3];
				font.images = new Image[3];

				font.charOffsets = new int[3][];
				font.charWidths = new byte[3][];

				for (int i = 0; i < 3; i++)
				{
					// An image failure is outside the inner try, so it ends the whole loop in the
					// outer catch and later sets stay null.
					font.images[i] = Image.createImage(path + i + ".png");

					StringBuffer str = new StringBuffer();
					DataInputStream in = new DataInputStream(ResourceLoader.open(path + i));

					// A data failure leaves only this set's characters null, so lookups skip it
					// while earlier sets keep working.
					try
					{
						int count = in.readByte();
													
						if (i == 0)
							font.wordSpacing = in.readByte();
						else
							in.readByte();

						font.charOffsets[i] = new int[count + 1];
						font.charWidths[i] = new byte[count + 1];
						
						for (int j = 0; j < count; j++)
						{
							str.append(in.readUTF());
							font.charWidths[i][j] = in.readByte();

							if (font.maxCharWidth < font.charWidths[i][j])
								font.maxCharWidth = font.charWidths[i][j];

							// Offsets are a running sum, so each glyph starts where the previous
							// one ends.
							font.charOffsets[i][j + 1] = font.charOffsets[i][j] + font.charWidths[i][j];
						}

						in.close();

						font.charSets[i] = str.toString();
					}
					catch (Exception e)
					{
					}
				}
			}
			catch (Exception e)
			{
				// Only a missing first strip makes load return null; the first set also supplies
				// the line height and the space width.
				if (font.images == null || font.images[0] == null)
					font = null;
			}
		}
		
		return font;
	}

	/**
	 * Alignment shifts the top-left point: HCENTER subtracts half the measured width (a 40-pixel
	 * string at x 100 starts at 80), BASELINE and VCENTER both lift by half a line, BOTTOM by a
	 * full line.
	 */
	public final void drawText(Graphics g, String s, int x, int y, int alignment)
	{
		if (useSystemFont)
		{
			try
			{
				// The characters {, }, ^, ~ and ` are removed and _ becomes a space before
				// drawing, the same stripping getStringWidth does, so alignment and outline use
				// the same text.
				s = replaceChar(s, '{', "");
				s = replaceChar(s, '}', "");
				s = replaceChar(s, '_', " ");
				s = replaceChar(s, '^', "");
				s = replaceChar(s, '~', "");
				s = replaceChar(s, '`', "");
			
				if ((alignment & Graphics.HCENTER) == Graphics.HCENTER)
					x -= getStringWidth(s) >> 1;
				if ((alignment & Graphics.RIGHT) == Graphics.RIGHT)
					x -= getStringWidth(s);
				if ((alignment & Graphics.BASELINE) == Graphics.BASELINE || (alignment & Graphics.VCENTER) == Graphics.VCENTER)
					y -= getLineHeight() >> 1;
				if ((alignment & Graphics.BOTTOM) == Graphics.BOTTOM)
					y -= getLineHeight();

				g.setColor(colorBorder);
				g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
				g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
				g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
				g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
			
				g.setColor(colorText);
				g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			// The caller's clip is saved because each glyph narrows it, and it is restored after
			// every character.
			int sx = g.getClipX(), sy = g.getClipY(), sw = g.getClipWidth(), sh = g.getClipHeight();
			int setIndex = -1;	
			
			if ((alignment & Graphics.HCENTER) == Graphics.HCENTER)
				x -= getStringWidth(s) >> 1;
			if ((alignment & Graphics.RIGHT) == Graphics.RIGHT)
				x -= getStringWidth(s);
			if ((alignment & Graphics.BASELINE) == Graphics.BASELINE || (alignment & Graphics.VCENTER) == Graphics.VCENTER)
	                        y -= getLineHeight() >> 1;
			if ((alignment & Graphics.BOTTOM) == Graphics.BOTTOM)
				y -= getLineHeight();
			
			int tmpX = x; 
			
			for (int i = 0; i < s.length(); i++)
			{
		  		// Space and _ advance by half the first glyph of set 0 plus wordSpacing; a first
		  		// glyph 6 wide gives 3 + wordSpacing.
		  		if (s.charAt(i) == ' ' || s.charAt(i) == '_')
			    	tmpX += (charWidths[0][0] >> 1) + wordSpacing;
	 			else
	 			{
	 				// Sets are searched in order and the first that holds the character wins.
	 				for (int j = 0; j < charSets.length; j++)
	 				{
	 					if (charSets[j] != null)
	 					{
		 					if ((setIndex = charSets[j].indexOf(s.charAt(i))) != -1)
		 					{
		 						// Clips to one glyph cell within the caller's clip so only that
		 						// slice of the strip image is drawn.
		 						g.clipRect(tmpX, y, charWidths[j][setIndex], images[j].getHeight());
		 			  			// Shifting the strip left by the glyph's offset puts that glyph at
		 			  			// tmpX; the rest of the strip falls outside the clip.
		 			  			g.drawImage(images[j], tmpX - charOffsets[j][setIndex], y, Graphics.TOP | Graphics.LEFT);
		 			  			tmpX += charWidths[j][setIndex] + charSpacing;
		 			  			tmpX += wordSpacing;
		 			  			break;
		 					}
	 					}
	 				}
	 				
	 				g.setClip(sx, sy, sw, sh);
	 				
	 				// A character found in no set adds no width; it is logged when setIndex ends
	 				// at -1, unless it is one of the markup characters.
	 				if (setIndex == -1 && s.charAt(i) != '{' && s.charAt(i) != '}' && s.charAt(i) != '~' && s.charAt(i) != '^' && s.charAt(i) != '`')
	 					System.out.println("Not_found: " + s.charAt(i));
	 			}
		 	}
		}
	}

	/**
	 * Bitmap line height is the height of the first strip; the other strips' heights only size
	 * their own glyph clips.
	 */
	public final int getLineHeight()
	{
		if (useSystemFont)
			return Font.getDefaultFont().getHeight();
		else
			return images[0].getHeight();
	}

	/**
	 * Rebuilds the string once per occurrence, searching again from the start each time:
	 * replaceChar("a_b_", '_', " ") gives "a b ", and an empty replacement deletes the character.
	 */
	private static String replaceChar(String s, char c, String str)
	{
		String tmp = s;
		int strIndex = s.indexOf(c);
		
		while (strIndex != -1)
		{
			tmp = new StringBuffer().append(tmp.substring(0, strIndex)).append(str).append(tmp.substring(strIndex + 1)).toString();
			strIndex = tmp.indexOf(c);
		}
		
		return tmp;
	}
	
	/**
	 * Uses the advances drawText uses, so charSpacing and wordSpacing after the last glyph are
	 * included: with charSpacing 0 and wordSpacing 1, glyphs 5 and 3 wide measure 10.
	 */
	public final int getStringWidth(String s)
	{
		if (useSystemFont)
		{
			s = replaceChar(s, '{', "");
			s = replaceChar(s, '}', "");
			s = replaceChar(s, '_', " ");
			s = replaceChar(s, '^', "");
			s = replaceChar(s, '~', "");
			s = replaceChar(s, '`', "");
		
			return Font.getDefaultFont().stringWidth(s);
		}
		else
		{
			int setIndex = 0;
			int width = 0;
			
			for (int i = 0; i < s.length(); i++)
			{
			  	if (s.charAt(i) == ' ' || s.charAt(i) == '_')
			    	width += (charWidths[0][0] >> 1) + wordSpacing;
	 			else
	 			{
	 				for (int j = 0; j < charSets.length; j++)
	 				{		
	 					if (charSets[j] != null && (setIndex = charSets[j].indexOf(s.charAt(i))) != -1)
	 					{
	 			  			width += charWidths[j][setIndex] + charSpacing;
	 			  			width += wordSpacing;
	 			  			break;
	 					}
	 				}
		 					 				
	 				if (setIndex == -1 && s.charAt(i) != '{' && s.charAt(i) != '}' && s.charAt(i) != '~' && s.charAt(i) != '^' && s.charAt(i) != '`')
	 					System.out.println("Not_found: '" + s + "', i = " + i + ", s.charAt(i) = " + (int)s.charAt(i));
	 			}
		 	}
			
			return width;
		}
	}
	
	/**
	 * Returns the bare glyph width from the first set holding c, without charSpacing or
	 * wordSpacing, and 0 when no set holds it.
	 */
	public final int getCharWidth(char c)
	{
		if (useSystemFont)
			return Font.getDefaultFont().charWidth(c);
		else
		{
			int index = -1;
			
			for (int i = 0; i < charSets.length; i++)
			{
				if (charSets[i] != null && (index = charSets[i].indexOf(c)) != -1)
					return charWidths[i][index];
			}
		}
		
		return 0;
	}
}
