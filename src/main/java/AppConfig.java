import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppConfig
{
	public static long userId = -1L;	
	
    private static Hashtable properties = new Hashtable();
 
    public static BitmapFont normalFont;       // list items
    private static BitmapFont selectedFont;     // highlighted/alt items
    public static BitmapFont titleFont;        // headers
    public static BitmapFont smallFont;        // smaller text
    private static BitmapFont smallSelectedFont; // small text highlight color

	public static int fontSizeSetting = 0; // 0 = use the normal font height
	public static boolean talkEnabled = false;
    private static boolean noSpaceSplit = false;
	
    public static void initialize()
    {
  	
        // load fonts - 5 different color schemes/surfaces
        normalFont   = BitmapFont.load("/fonts/" + GameData.fontFolder + "nosel/font_", 0, 3);
        selectedFont = BitmapFont.load("/fonts/" + GameData.fontFolder + "sel/font_", 0, 3);
        titleFont    = BitmapFont.load("/fonts/" + GameData.fontFolder + "zagol/font_", 0, 3);
        smallFont    = BitmapFont.load("/fonts/" + GameData.fontFolder + "small/font_", 0, 3);
        smallSelectedFont = BitmapFont.load("/fonts/" + GameData.fontFolder + "smallzel/font_", 0, 3);
        // load menu strings etc from properties
        try {
            loadTranslations("/translate", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    
        // some configuration should be done right after loading properties,
        // for example enable or disable specific fonts
        BitmapFont.useSystemFont = getIntProperty("defaultFont", 0) == 1;
        noSpaceSplit             = getIntProperty("notSpace", 0) == 1;
    
        // system font in use: no shadow, recolor all fonts
        if (BitmapFont.useSystemFont)
        {
        	BitmapFont.shadowOffset = 0;
            normalFont.colorText = BitmapFont.colorMagenta;
            normalFont.colorBorder = BitmapFont.colorDark;
            selectedFont.colorText = BitmapFont.colorGreen;
            selectedFont.colorBorder = BitmapFont.colorDark;
            titleFont.colorText = BitmapFont.colorYellow;
            titleFont.colorBorder = BitmapFont.colorLight;
            smallFont.colorText = BitmapFont.colorMagenta;
            smallFont.colorBorder = BitmapFont.colorDark;
            smallSelectedFont.colorText = BitmapFont.colorGreen;
            smallSelectedFont.colorBorder = BitmapFont.colorDark;
        }
    
    	
		// SFF overrides the list row height. It is capped at 40 (SFF=55 gives 40), and 0 or a
		// missing key falls back to the normal font's line height.
		fontSizeSetting = AppConfig.getIntProperty("SFF", 0);
		talkEnabled     = AppConfig.getIntProperty("TALK1", 0) == 1;
    	if (fontSizeSetting > 0) { 
    		ListMenu.itemHeight = fontSizeSetting > 40 ? 40 : fontSizeSetting;
    	}
    	else {
    		ListMenu.itemHeight = normalFont.getLineHeight();
    	}

    	Icons.init();
    	System.gc();
    	ShipBoxLayout.init(); 

        readUserIdentity();
        
        // load key code properties 
        GameView.leftSoftKeyCode     = AppConfig.getIntProperty("LSK1", -6);
        GameView.leftSoftKeyAltCode  = AppConfig.getIntProperty("LSK2", 0);
        
        GameView.rightSoftKeyCode    = AppConfig.getIntProperty("RSK1", -7);
        GameView.rightSoftKeyAltCode = AppConfig.getIntProperty("RSK2", 0);
        
        // The CMLDR block below reassigns the soft key fields after this call, so with CMLDR=1 the
        // stored codes end up -6/-7 whatever LSK1/RSK1 said.
        GameView.setSoftKeyCodes(GameView.leftSoftKeyCode, GameView.rightSoftKeyCode);
        
        // with commandListener tag - add commands to the view for soft keys mapping    	
    	if (AppConfig.getIntProperty("CMLDR", 0) == 1) {
    		GameView.softKeysSwapped = (AppConfig.getIntProperty("INV_CMLDR", 0) == 1);
    		GameView.leftSoftKeyCode =  -6;
    		GameView.rightSoftKeyCode = -7;
    		Main.canvas.addCommand(GameView.leftSoftCommand);
    		Main.canvas.addCommand(GameView.rightSoftCommand);
    		Main.canvas.setCommandListener(Main.canvas);
   		}
    
        Settings.soundEnabled = AppConfig.getIntProperty("SE", 1) == 1;
    
        // global scores are only possible when WJ is 1
        if (AppConfig.getPropertyOrDefault("WJ", "WJ").equals("1"))
        {
            // Global high scores enabled ?
            String dmgu = AppConfig.getPropertyOrDefault("DMGU", "DMGU");
            if (dmgu.startsWith("http://"))
            {
                // the address itself specified
                Main.dmguAvailable = true;
            }
            else
            {
                try
                {
                    // try to retrieve from application properties
                    dmgu = Main.instance.getAppProperty(dmgu);
                    properties.put("DMGU", dmgu);
                    Main.dmguAvailable = true;
                }
                catch (Exception e)
                {
                    Main.dmguAvailable = false;
                }
            }
            Main.globalScoresEnabled = true;
        
            String temp = AppConfig.getPropertyOrDefault("GLOBSCRURL", "GLOBSCRURL");
            if ((temp == null) || (temp.length() == 0) || ("GLOBSCRURL".equals(temp)))
            {
                Main.globalScoresEnabled = false;
            }
            temp = AppConfig.getPropertyOrDefault("GLOBSCRQSTN", "GLOBSCRQSTN");
            if ((temp == null) || (temp.length() == 0) || ("GLOBSCRQSTN".equals(temp)))
            {
                Main.globalScoresEnabled = false;
            }
        }
        else
        {
            Main.globalScoresEnabled = false;
        }
    
        // SMS messaging can be disabled by setting FRNDT to empty value
        String smstext = AppConfig.getPropertyOrDefault("FRNDT", "FRNDT");
        if (AppConfig.getIntProperty("SMS", 0) != 0 && (smstext != null) && (smstext.length() > 0) && !"FRNDT".equals(smstext))
            Main.smsEnabled = true;
    
        // compute postfix for sms messages used with global scores
        String suffix = "", signature = null;
        // A non-null HC-MP-suffix is appended to score SMS texts, separated by a space.
        if ((signature = Main.instance.getAppProperty("HC-MP-suffix")) != null)
            suffix = " " + signature;
    
        // initialize sms parameters
        configureSms("SCR_SMS_NUM", "SCR_SMS_MSG", "SCR_SMS_PR", suffix);
    
        // global scores need SMS enabled and a score SMS number
        if ((AppConfig.getIntProperty("SMS", 0) == 0) ||
            	(AppConfig.getPropertyOrDefault("SCR_SMS_NUM", "").length() <= 0) || 
                (Main.globalScoresEnabled == false))
        {
        	Main.globalScoresEnabled = false;
        }
    
        // iFree integration
        Main.ifreeSmsEnabled = (AppConfig.getIntProperty("IFREESMS_ENABLED", 0) == 1);
        if (Main.ifreeSmsEnabled) {
            Main.ifreeSmsId = AppConfig.getPropertyOrDefault("IFREESMS_ID", "IFREESMS_ID");
        }
    
        Main.drawEnabled = (AppConfig.getIntProperty("NOTDRAW", 0) != 1);
		Main.ffrEnabled = (AppConfig.getIntProperty("FFR", 0) == 1); 
		Main.cheatEnabled = AppConfig.getIntProperty("CHEAT", 0) == 1;
		
        // build main menu
        Screen.menuNormal = new ListMenu(AppConfig.getPropertyOrDefault("MZ", "MZ"), false);
        // The second argument is the action code for each entry. The M6 and M7 entries appear only
        // when their features are enabled, so the positions of later items shift.
        Screen.menuNormal.addItem(AppConfig.getPropertyOrDefault("M0", "M0"), 4);
   
		if (Main.dmguAvailable) {
			Screen.menuNormal.addItem(AppConfig.getPropertyOrDefault("M6", "M6"), 15);
		}
	Screen.menuNormal.addItem(AppConfig.getPropertyOrDefault("M1", "M1"), 6);
    	Screen.menuNormal.addItem(AppConfig.getPropertyOrDefault("M2", "M2"), 0);
		if (Main.smsEnabled) {
    		Screen.menuNormal.addItem(AppConfig.getPropertyOrDefault("M7", "M7"), 16);
		}	
    	Screen.menuNormal.addItem(AppConfig.getPropertyOrDefault("M3", "M3"), 3);
    	Screen.menuNormal.addItem(AppConfig.getPropertyOrDefault("M4", "M4"), 5);
    
        // build second kind of menu
        Screen.menuAlt = new ListMenu(AppConfig.getPropertyOrDefault("MZ", "MZ"), false);
		Screen.menuAlt.addItem(AppConfig.getPropertyOrDefault("M5", "M5"), 8);
		Screen.menuAlt.addItem(AppConfig.getPropertyOrDefault("M0", "M0"), 4);

		if (Main.dmguAvailable) {
			Screen.menuAlt.addItem(AppConfig.getPropertyOrDefault("M6", "M6"), 15);
		}
	Screen.menuAlt.addItem(AppConfig.getPropertyOrDefault("M1", "M1"), 6);
    	Screen.menuAlt.addItem(AppConfig.getPropertyOrDefault("M2", "M2"), 0);
		if (Main.smsEnabled) {
			Screen.menuAlt.addItem(AppConfig.getPropertyOrDefault("M7", "M7"), 16);
		}	
    	Screen.menuAlt.addItem(AppConfig.getPropertyOrDefault("M3", "M3"), 3);
    	Screen.menuAlt.addItem(AppConfig.getPropertyOrDefault("M4", "M4"), 5);
    }
 
    /**
     * The lowest set bit of font chooses the face: 1 normal, 2 selected, 4 title, 8 small. Any
     * value without those bits, such as 16 or 0, uses the small selected face.
     */
    public static int getStringWidth(String s, int font)
    {
        if ((font & 1) != 0) { return normalFont.getStringWidth(s); }
        if ((font & 2) != 0) { return selectedFont.getStringWidth(s); }
        if ((font & 4) != 0) { return titleFont.getStringWidth(s); }
        if ((font & 8) != 0) { return smallFont.getStringWidth(s); }
        return smallSelectedFont.getStringWidth(s); /* small selected text */
    }
 
    /**
     * Font selection follows the same bit rule as getStringWidth.
     */
    public static int getFontHeight(int font)
    {
        if ((font & 1) != 0) { return normalFont.getLineHeight(); }
        if ((font & 2) != 0) { return selectedFont.getLineHeight(); }
        if ((font & 4) != 0) { return titleFont.getLineHeight(); }
        if ((font & 8) != 0) { return smallFont.getLineHeight(); }
        return smallSelectedFont.getLineHeight();
    }
 
    /**
     * Font selection follows the same bit rule as getStringWidth.
     */
    public static void drawString(Graphics g, String text, int x, int y, int anchor, int font)
    {
        if ((font & 1) != 0) { normalFont.drawText(g, text, x, y, anchor); return; } /* normal text */
        if ((font & 2) != 0) { selectedFont.drawText(g, text, x, y, anchor); return; } /* selected text */
        if ((font & 4) != 0) { titleFont.drawText(g, text, x, y, anchor); return; } /* title text */
        if ((font & 8) != 0) { smallFont.drawText(g, text, x, y, anchor); return; } /* small text */
        smallSelectedFont.drawText(g, text, x, y, anchor); /* small selected text */
    }
 
    /**
     * Greedy word wrap on spaces. A "~" marks a place where an over-wide word may be broken. A "^"
     * marks a break that becomes a hyphen: it is rewritten to "`" in text, and a trailing "`" is
     * shown as "-".
     */
    public static void wrapText(Vector output, String text, int font, int width)
    {
        /* break text to lines */
        String line = "";
        boolean lastLine = false;
        int start = 0, end = 0, strWidth = 0, newWidth = 0;
        while (!lastLine)
        {
            end = text.indexOf(' ', start);
			// With notSpace=1 the whole text is treated as one word, so only over-width breaking
			// applies.
			if (noSpaceSplit) {
				end = -1; /* !!!fix to bad space using */
			}
            if (end == -1)
            {
                end = text.length();
                lastLine = true;
            }
            String word = text.substring(start, end);
            if (strWidth == 0)
            {
                newWidth = strWidth + getStringWidth(word, font);
            }
            else
            {
                newWidth = strWidth + getStringWidth(' ' + word, font);
            }
            if (newWidth > width)
            {
                if (getStringWidth(line, font) > 0)
                {
                    if (line.endsWith("`"))
                        line = line.substring(0, line.length() - 1) + "-";
                    output.addElement(line);
                }              
				int wordWidth = getStringWidth(word, font);
				if (wordWidth > width) {
					// This shortens an over-wide word to its last "~" or "^", or else by one
					// character per pass, until it fits the width.
					while (wordWidth > width) {
						String tmp = text.substring(start, end);
						if (tmp.startsWith("~") || tmp.startsWith("^"))
						{
							start++;
							tmp = text.substring(start, end);
						}
						
						if (tmp.lastIndexOf('~') != -1)
						{
							end = start + tmp.lastIndexOf('~');
						}
						else if (tmp.lastIndexOf('^') != -1)
						{
							int pos = start + tmp.lastIndexOf('^');
							text = text.substring(0, pos) + "`" + text.substring(pos+1);
							end = pos + 1;
						}
						else
							end = end - 1;
						
						word = text.substring(start, end);
						wordWidth = getStringWidth(word, font);
						// The word was cut short, so more text remains and the loop must continue.
						lastLine = false;
					}
					// This offsets the "start = end + 1" below, so the next pass resumes right at
					// the cut instead of skipping a character.
					end = end - 1;
				}
                line = word;
                strWidth = getStringWidth(word, font);
            }
            else
            {
                if (strWidth != 0)
                {
                    line += new String(new char[] {' '});
                }
                line += word;
                strWidth = newWidth;
            }
            if (lastLine)
            {
                if (line.endsWith("`"))
                    line = line.substring(0, line.length() - 1) + "-";
                output.addElement(line);
            }               
            start = end + 1;
        }
    }
 
    /**
     * Fills Screen.rowIndices with the indexes of lines that begin inside a "{...}" span opened on
     * an earlier line. The list ends at the first -1, which drawLines relies on to stop
     * scanning.
     */
    public static void markBracedLines(Vector lines)
    {
        int braceLine = 0;
        int braceStarted = 0;
        int i = 0;
        String tmp = "";
    
        for (i = 0; i < Screen.rowIndices.length; i++)
        {
            Screen.rowIndices[i] = -1;
        }
        for (i = 0; i < lines.size(); i++)
        {
            tmp = (String) lines.elementAt(i);
            if (braceStarted != 0)
            {
                // The line starts inside an open brace. Text up to its "}" belongs to the span; if
                // there is no "}", j is -1 and the whole line is kept.
                Screen.rowIndices[braceLine++] = i;
                int j = tmp.indexOf("}");
                if (j != -1) { braceStarted = 0; }
                tmp = tmp.substring(j + 1);
            }
            // Spans that open and close on the same line are consumed here. Only an unclosed "{"
            // carries over to the next line.
            for (int k = tmp.indexOf("{"); k != -1; k = tmp.indexOf("{"))
            {
                braceStarted = 1;
                tmp = tmp.substring(k + 1);
                int l = tmp.indexOf("}");
                if (l != -1) { braceStarted = 0; tmp = tmp.substring(l + 1); }
            }
        }
    }
 
    /* mark some rows which will changed font from normal to special(small) and
       vice-versa. row may specify whole line or parts of it - both cases handled.
       start number of needed lines. numItems - total line count. */
    public static void drawLines(Graphics g, int font, Vector lines, int x, int y, int width,
        int height, int anchor, boolean showArrows, int start, int numItems, int regionStartCode)
    {
        int offset = y;
        /* specify special font used in parts of parent menu item */
        int fontSpecial = font;
        // Braced text in small font (8) is drawn with code 16, which falls to the small selected
        // face; every other font uses the selected face (2).
        if (fontSpecial == 8)
            fontSpecial = 16;
        else
            fontSpecial = 2;
        /* walk through lines */
        for (int i = start; i < (start + numItems); i++)
        {
            String text = (String) lines.elementAt(i);
            /*
            * check if this line need to draw by small font - we need interross all
            * markers to handle properly small text that spread over two or more rows
            */
            boolean needSmall = false;
            for (int k = 0; k < Screen.rowIndices.length; k++)
            {
                if (Screen.rowIndices[k] == i)
                {
                    needSmall = true;
                    break;
                }
                if (Screen.rowIndices[k] == -1) break;
            }
            /* normal font draw, rest processed only for special cases */
            drawString(g, text, x, offset, anchor, font);
            if (text.indexOf("{") != -1 || text.indexOf("}") != -1 ||
                needSmall)
            {
                int lineWidth = getStringWidth(text, font);
                int xoff = x;
                // With HCENTER the segments are laid out from the left edge of the centred line,
                // because the pieces are drawn with LEFT anchoring.
                if ((anchor & 1) != 0) { xoff = x - (lineWidth >> 1); }
                // The line continues a span from the line above, so text up to the first "}" uses
                // the special font.
                if (needSmall)
                {
                    int braceClose = text.indexOf("}");
                    String tmp = (braceClose != -1 ? text.substring(0, braceClose) : text);
                    lineWidth = getStringWidth(tmp, font);
                    drawString(g, tmp, xoff, offset, Graphics.TOP | Graphics.LEFT, fontSpecial);
                    xoff += lineWidth;
                    text = (braceClose != -1 ? text.substring(braceClose + 1) : "");
                }
                for (int braceOpen = text.indexOf("{"); braceOpen != -1; braceOpen = text.indexOf("{"))
                {
                    String tmp = text.substring(0, braceOpen);
                    lineWidth = getStringWidth(tmp, font);
                    drawString(g, tmp, xoff, offset, Graphics.TOP | Graphics.LEFT, font);
                    xoff += lineWidth;
                    text = text.substring(braceOpen + 1);
                    int braceClose = text.indexOf("}");
                    tmp = (braceClose != -1 ? text.substring(0, braceClose) : text);
                    lineWidth = getStringWidth(tmp, font);
                    drawString(g, tmp, xoff, offset, Graphics.TOP | Graphics.LEFT, fontSpecial);
                    xoff += lineWidth;
                    text = (braceClose != -1 ? text.substring(braceClose + 1) : "");
                }
                drawString(g, text, xoff, offset, Graphics.TOP | Graphics.LEFT, font);
            }
            offset += height;
        }
        
		if (showArrows)
        {
	        if (start > 0)
	        {
	            Icons.draw(g, x + (width >> 1), y, 141, Graphics.BOTTOM | Graphics.HCENTER);
	            try { 
	            	if (fontSizeSetting > 0) {
	            		// The up-arrow tap region runs down to the midpoint between y and the
	            		// bottom of the last row. For example, with y=10, three rows of height 20
	            		// (offset 70) and font height 16, the bottom is 66 and the region height
	            		// is 10 + 28 = 38.
	            		GameView.addRegion(regionStartCode++, 0, 0, GameView.screenWidth, y + ((offset - height + getFontHeight(font) - y) >> 1), 5);
	            	}
	            	else {
	            		GameView.addRegion(regionStartCode++, 0, 0, GameView.screenWidth, y, 5);
	            	}
	            } catch (Exception ex) {}
	        }
	        else
	        {
	            Icons.draw(g, x + (width >> 1), y, 142, Graphics.BOTTOM | Graphics.HCENTER);
	        }
	        if ((start + numItems) < lines.size())
	        {
	            Icons.draw(g, x + (width >> 1), offset - height + getFontHeight(font), 123, Graphics.TOP | Graphics.HCENTER);
	            try {
	    			if (fontSizeSetting > 0) {
	    				// The down-arrow region starts at that same midpoint (66 - 28 = 38 in the
	    				// example above) and reaches the screen bottom.
	    				int regionOffset = (offset - height + getFontHeight(font)) - ((offset - height + getFontHeight(font) - y) >> 1);
	    				GameView.addRegion(regionStartCode, 0, regionOffset, GameView.screenWidth, GameView.screenHeight - regionOffset, 6);
	    			}
	    			else {
	    				GameView.addRegion(regionStartCode, 0, (offset - height + getFontHeight(font)), GameView.screenWidth, GameView.screenHeight - (offset - height + getFontHeight(font)), 6);
	    			}
	                
	            } catch (Exception ex) {}
	        }
	        else
	        {
	            Icons.draw(g, x + (width >> 1), offset - height + getFontHeight(font), 124,
	                Graphics.TOP | Graphics.HCENTER);
	        }
        }
    }
 
    /* load image files resources: png or jpg format */
    public static final Image loadImage(String path)
    {
        Image img = null;
        try
        {
            // PNG is tried first and JPG second. The result is null if neither resource loads.
            img = Image.createImage(path + ".png");
        }
        catch(Exception e)
        {
            try
            {
                img = Image.createImage(path + ".jpg");
            }
            catch (Exception ex) {}
        }
        return img;
    }

    /*
     * Configure SMS-related properties
     */
    
    private static void configureSms(String phoneKey, String textKey, String priceKey, String postfix)
    {
        // Without an SMSC list, only the postfix is applied; numbers and prices are left as
        // loaded.
        String smscList = getPropertyOrDefault("SMSC", null);
    
        /* no SMSC list: only append the postfix to the message text */
        if (smscList == null)
        {
            String text = getPropertyOrDefault(textKey, null);
            if (text != null)
                properties.put(textKey, text + postfix);
            return;
        }
    
        String smsCenter = null;
    
        /* try a system property first */
        try
        {
            smsCenter = System.getProperty(new String(new byte[] {0x77, 0x69, 0x72, 0x65, 0x6c, 0x65, 0x73, 0x73, 0x2e, 0x6d,
            0x65, 0x73, 0x73, 0x61, 0x67, 0x69, 0x6e, 0x67, 0x2e, 0x73, 0x6d, 0x73, 0x2e, 0x73, 0x6d, 0x73, 0x63}));
        }
        catch (Throwable thr) { }
    
        /* if we not get properties, check for manual settings or ignore SMS sending */
        if (smsCenter == null)
        {
            smsCenter = getPropertyOrDefault("SMSDC", null);
            if (smsCenter == null)
            {
                // An empty number disables SMS use; the globalScoresEnabled check relies on its
                // length being zero.
                properties.put(phoneKey, "");
                return;
            }
        }
    
        /* wipe out leading '+' symbol, if exist */
        if (smsCenter.startsWith("+"))
            smsCenter = smsCenter.substring(1);
    
        /* validate config */
        String _number = getPropertyOrDefault(phoneKey, "");
        if (_number.length() == 0)
            return;
    
        // The number, text, price and SMSC lists are parallel '|' lists. The index of the first
        // SMSC prefix that matches picks one entry from each list, so all of them need at least
        // index+1 entries.
        String[] number = splitString(getPropertyOrDefault(phoneKey, ""), '|');
        String[] text = splitString(getPropertyOrDefault(textKey, ""), '|');
        String[] smscArr = splitString(smscList, '|');
        String[] price = splitString(getPropertyOrDefault(priceKey, ""), '|');
    
        /* check if such SMS center is supported for this application */
        int index = -1;
        boolean found = false;
        for (int i = 0; i < smscArr.length; i++)
        {
            if (smsCenter.startsWith(smscArr[i]))
            {
                found = true;
                index = i;
                break;
            }
        }
    
        /* try to get and check overriden sms dc */
        String overridenDC = null;
        // The SMSDC setting is tried as a second chance when the detected centre matched no entry
        // in the list.
        if (found == false && (overridenDC = getPropertyOrDefault("SMSDC", null)) != null)
        {
            for (int i = 0; i < smscArr.length; i++)
            {
                if (overridenDC.startsWith(smscArr[i]))
                {
                    found = true;
                    index = i;
                    break;
                }
            }
        }
    
        if (found)
        {
            /* construct numbers and number+text pairs for supported smsc codes */
            properties.put(phoneKey, number[index]);
            properties.put(textKey, text[index] + postfix);
            properties.put(priceKey, price[index]);
        }
        else
        {
            /* no valid option found. disable SMS functions */
            properties.put(phoneKey, "");
        }
    }
    
    /*
     * Decodes a property value: each byte is XORed with the previous encoded byte
     */
    private static byte[] decodeBytes(String input)
    {
        // Each output byte is the input byte XORed with the previous encoded input byte, seeded
        // with 0x31. For example, encoded bytes 0x31, 0x35 decode to 0x00 (0x31^0x31), then 0x04
        // (0x31^0x35).
        byte[] _in = Codec.decode(input);
        byte[] _out = new byte[_in.length];
        byte prev = 0x31;
    
        for (int i = 0; i < _in.length; i++)
        {
            _out[i] = (byte) (prev ^ _in[i]);
            // The chain uses the encoded byte, not the decoded one, so each byte can be decoded
            // from its raw neighbour alone.
            prev = _in[i];
        }
    
        return _out;
    }
 
    /* extract user identifier (if any) from jar/jad when loading */
    private static void readUserIdentity()
    {
        String pr = Main.instance.getAppProperty("HC-P");
        
        if (pr == null) { return; }
        
        // obtain data bytes
        DataInputStream din = new DataInputStream(new ByteArrayInputStream(decodeBytes(pr)));
        
        try
        {
            // The data is a sequence of (name, value) UTF pairs. Reading stops at "HC-uid", or
            // when readUTF runs out of data and throws, which the outer catch swallows.
            while (true)
            {
                String name = din.readUTF();
                String value = din.readUTF();
 
                if ("HC-uid".equals(name))
                {
                    try
                    {
                        userId = Long.parseLong(value);
                        // The status is set only after the id parsed; a malformed id leaves userId
                        // at -1 and the status unchanged.
                        Profile.status = 5;
                    }
                    catch (Exception ex)
                    {
                        // ignore malformed identifier
                    }
                    // The loop stops at the first "HC-uid" pair even when its value did not parse,
                    // so a later pair with the same name is never read.
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            // ignore absent identifier
        }
    }
 
 
    /* Return property by given key. If key not exists in parameters table - it (parameter) returns itself */
    public static final String getProperty(String key)
    {
        return getPropertyOrDefault(key, key);
    }
 
    /* Return property by given key or default string if key not found */
    public static final String getPropertyOrDefault(String key, String def)
    {
        String res = (String) properties.get(key);
        if (res == null)
        {
            System.out.println("Property not found: " + key);
            return def;
        }
        return res;
    }
 
    /* Return int property by given key or default value if key not found */
    public static final int getIntProperty(String key, int def)
    {
        int res = def;
        String _res = (String) properties.get(key);
        if (_res != null)
        {
            try {
                res = Integer.parseInt(_res);
            } catch (Exception ex) {}
        }
        else
        {
            System.out.println("Property not found: " + key);
        }
        return res;
    }
 
    /* Splits string to subparts by separator specified and returns array of parts */
    public static final String[] splitString(String input, char sep)
    {
        // There is one part per separator plus one. For example, "a|b|" gives {"a","b",""}, and an
        // empty input gives {""}.
        int parts = 1;
        for (int i = 0; i < input.length(); i++)
        {
            if (input.charAt(i) == sep)
                parts++;
        }
 
        String[] result = new String[parts];
        int i = parts - 1;
        // Parts are filled from the end, cutting the string at its last separator each time.
        while (i > 0)
        {
            int idx = input.lastIndexOf(sep);
            result[i] = input.substring(idx + 1);
            input = input.substring(0, input.lastIndexOf(sep));
            i--;
        }
        result[0] = input;
        return result;
    }
 
    /* Loads application parameters and text resources from the resource specified. Every
       line is read as a UTF string; lines in format "key: value" are stored in the property
       table, other lines are ignored.
     */
    private static void loadTranslations(String dataName, boolean useUtf) throws IOException
    {
        InputStream is = ResourceLoader.open(dataName);
        DataInputStream dis = new DataInputStream(is);
 
        while (true)
        {
            try
            // read lines one by one from input
            {
                String line  = null;
                
                // With utf=true, end of data shows up as an EOFException, which ends the loop
                // below.
                if ((line = readLine(dis, true)) == null)
                    break;
 
                // check if line looks like resource
                int sep  = line.indexOf(':');
                // The split is at the first ':', so values may contain colons. The value starts
                // two characters later, skipping ": ", and is empty when nothing follows.
                if (sep > -1)
                {
                    // store property in table
                    String _key  = line.substring(0, sep);
                    String _value = line.substring(Math.min(sep + 2, line.length()), line.length());
                    properties.put(_key, _value);
                }
 
            }
            catch (EOFException eof) { break; }
            catch (IOException e) { dis.close(); throw e; }
        }
        dis.close();
 
        // give GC an advise to clean unreferenced string literals in heap
        System.gc();
    }
    
    /* Reads a UTF string, or 8-bit bytes up to a CR (the following byte is skipped) */
    private static String readLine(DataInputStream dis, boolean utf) throws IOException
    {
        if (utf)
        {
            return dis.readUTF();
        }
        else
        {
            StringBuffer sb = new StringBuffer();
            
            try
            {
 
                byte _b;            
 
                do
                {
                    _b = dis.readByte();
 
                    // In byte mode CR ends the line and the byte after it is dropped. An empty
                    // result, including one at end of stream, returns null.
                    if (_b != 0xD)
                        sb.append((char) _b);
                    else
                        dis.readByte(); //skip 0xA
                }
                while (_b != 0xD);
            }
            catch (Exception ex) {}
            
            return (sb.length() > 0) ? sb.toString() : null;
        }
    }
}
