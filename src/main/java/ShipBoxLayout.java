/*
 * Computes the on-screen layout once from the screen size and icon dimensions, stores it in static
 * fields that other code reads, and renders two off-screen images: a tiled background with the
 * game picture, and a bevelled box holding three ship pictures. init must run before any field or
 * image is used. It picks a portrait branch, which places the ships in a row below a 352×333 game
 * area, or a landscape branch, which stacks them in a column beside it. It then optionally shifts
 * the portrait box and calls drawBackground and drawShipBox, which read the fields it has just
 * set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShipBoxLayout extends GameData
{
	static int boardX = 6;
	static int boardY = 6;
	
	public static Image portraitBackground = null;
	public static Image landscapeBackground = null;
	public static Image portraitBox = null;
	public static Image landscapeBox = null;
	
	static int boxOriginX = 0;
	static int boxOriginY = 0;
	
	public static boolean portrait;
	
	static int rightEdge = 0;
	static int titleY = 0;
	static int dialogRows = 0;
	static int topBarY = 0;
	static int bottomBarY = 0;
	static int topBarInner = 0;
	static int columnSpan = 0;
	static int rowCount = 0;
	static int gridLeft = 0;
	static int gridTop = 0;
	static int gridWidth = 0;
	static int gridHeight = 0;
	static int halfGridHeight = 0;
	static int centerX = 0;
	static int gridRightEdge = 0;
	static int lowerPanelY = 0;
	static int footerY = 0;
	static int gridSpanX = 0;
	static int panelLeft = 0;
	static int innerLeft = 0;
	static int innerRight = 0;
	static int contentTop = 0;
	static int contentMid = 0;
	static int shipAreaX = 0;
	static int shipAreaY = 0;
	
	static int leftPanelX = 0;
	static int leftPanelY = 0;
	static int detailX = 0;
	static int levelTextY = 0;
	static int scoreTextY = 0;
	static int iconX = 0;
	static int iconY = 0;
	static int cellGap = 0;
	static int shipOneX = 0;
	static int shipOneY = 0;
	static int shipTwoX = 0;
	static int shipTwoY = 0;
	static int shipThreeX = 0;
	static int shipThreeY = 0;
	
	static int boxBaseX = 0;
	static int boxBaseY = 0;
	
	static int boxInnerWidth = 0;
	static int boxInnerHeight = 0;
	static int badgeX = 0;
	static int badgeY = 0;
	static int badgeHeight = 0;
	static int badgeWidth = 0;
	static int rowPitch = 0;
	
	private static int landscapeBaseX = 0;
	private static int landscapeBaseY = 0;
	/**
	 * Padding around the ship box; init starts each at 4, lowers it until the layout fits, and
	 * never leaves it below 1.
	 */
	private static int padY = 4;
	private static int padX = 4;
	
	public static void init()
	{
		// A square screen counts as portrait.
		if(GameView.screenWidth > GameView.screenHeight) portrait = false;
		else portrait = true;
		rightEdge = GameView.screenWidth - (Icons.getWidth(107));
		dialogRows = 124/(Icons.getHeight(107));
		//To jest poziom gdzie rosna cyfry.
		topBarY = 124 + (Icons.getHeight(108));
		topBarInner = topBarY -2;
		//To jest napis z caloscia.
		titleY = 124 + (Icons.getHeight(108)) - 9;
		//To jest dol.
		bottomBarY = 124 + (Icons.getHeight(108));
		// For example, screen width 240 with icon 129 width 20 and icon 132 width 16 gives
		// (120-20-10)/16 = 5 columns per half, gridLeft = 120-20-80 = 20, and then 10 columns once
		// doubled.
		columnSpan = (((GameView.screenWidth>>1) - (Icons.getWidth(129)) - 10)/(Icons.getWidth(132)));
		gridLeft = (GameView.screenWidth>>1) - (Icons.getWidth(129)) - columnSpan*(Icons.getWidth(132));
		columnSpan = columnSpan << 1;
		rowCount = (GameView.screenHeight-27-30 - (Icons.getHeight(133)) - (Icons.getHeight(128)))/(Icons.getHeight(130));
		// The leftover height is halved here with only 27 removed, so the 30 excluded from
		// rowCount is split above and below the rows.
		gridTop = 27 + (GameView.screenHeight-27 - (Icons.getHeight(133)) - (Icons.getHeight(128)) - rowCount*(Icons.getHeight(130)))/2;
		gridWidth = columnSpan*(Icons.getWidth(132));
		gridSpanX = gridWidth + 14;
		gridHeight = rowCount*(Icons.getHeight(130)) + 56;
		halfGridHeight = gridHeight >> 1;
		centerX = GameView.screenWidth >> 1;
		gridRightEdge = gridLeft + (Icons.getWidth(129));
		panelLeft = gridRightEdge - 7;
		lowerPanelY = gridTop + (Icons.getHeight(133)) - 28;
		footerY = gridTop -27 + ((Icons.getHeight(144)) >> 1) -2;
		innerLeft = panelLeft + 3;
		innerRight = panelLeft + gridSpanX - 3;
		contentTop = lowerPanelY + halfGridHeight;
		contentMid = contentTop + 1;
		badgeHeight = Icons.getHeight(47);
		badgeWidth = Icons.getWidth(47)/8;
		
		if(portrait)
		{
			shipAreaX = (GameView.screenWidth - 352)>>1;
			padY = 4;
			// a is the strip height under the game area: the larger of icon 94's height and the
			// 73-pixel ship height plus padding above and below.
			int a = ((Icons.getHeight(94)) > 73 + (padY << 1))
				? (Icons.getHeight(94))
				: 73 + (padY << 1);
			int b = 333;
			// padY is decremented only while the screen is too short, because && short-circuits;
			// the loop stops at padY 0.
			while(GameView.screenHeight < a + b && --padY!=0) 
				a = ((Icons.getHeight(94)) > 73 + (padY << 1))
					? (Icons.getHeight(94))
					: 73 + (padY << 1);
			// Even at the smallest padding the strip does not fit, so the game area goes to the
			// top and the strip is pinned to the bottom edge with padding 1.
			if(padY == 0)
			{
				shipAreaY = 0;
				padY = 1;
				landscapeBaseY = GameView.screenHeight 
					- ((Icons.getHeight(94)) > 73 + (padY << 1)
					? (Icons.getHeight(94))
					: 73 + (padY << 1));
			}
			else
			{
				// Spare height is split in thirds. With screen height 480 and a = 81: shipAreaY =
				// (480-81-333)/3 = 22 and landscapeBaseY = 355.
				shipAreaY = (GameView.screenHeight - a - b)/3;
				landscapeBaseY = b + shipAreaY;
			}
			padX = 4;
			b = 205;
			// a is the row width: icon 94, padding on both sides, and 205 pixels of ships.
			a = b + (padX << 1) + (Icons.getWidth(94));
			while(GameView.screenWidth < a && --padX!=0) 
				a = b + (padX << 1) + (Icons.getWidth(94));
			if(padX == 0) padX = 1;
			// With width 360 and a = 273, cellGap = 87/5 = 17. That gives leftPanelX =
			// (360-273-51)>>1 = 18, and ships at x 99, 179 and 265.
			cellGap = (GameView.screenWidth - a)/5;
			if(cellGap == 0) cellGap = (GameView.screenWidth - a)/3;
			
			leftPanelX = (GameView.screenWidth - a - cellGap*3)>>1;
			leftPanelY = landscapeBaseY + ((GameView.screenHeight - landscapeBaseY - (Icons.getHeight(94))) >> 1);
			
			b=73;
			// The third ship is centred vertically in the strip; the other two sit 5 and 2 pixels
			// lower.
			shipThreeY = landscapeBaseY + ((GameView.screenHeight - landscapeBaseY - b) >> 1);
			shipOneY = shipThreeY + 5;
			shipTwoY = shipThreeY + 2;
			shipOneX = leftPanelX + (Icons.getWidth(94))+cellGap + padX;

			shipTwoX = shipOneX + 63+cellGap;
			shipThreeX = shipTwoX + 69+cellGap;
			boxBaseX = shipOneX;
			boxBaseY = shipThreeY;
			// From shipOneX to shipThreeX+73 is 63+cellGap+69+cellGap+73, which equals 205 plus
			// two gaps.
			boxInnerWidth = 205 + (cellGap << 1);
			boxInnerHeight = b;
		}
		else
		{
			// The landscape branch mirrors the portrait one with axes swapped: the strip is beside
			// the game area and the ships are stacked vertically.
			shipAreaY = (GameView.screenHeight - 333)>>1;
			padX = 4;
			
			int a = (Icons.getWidth(94)) > 73 + (padX << 1)
				? (Icons.getWidth(94))
				: 73 + (padX << 1);
			int b = 352;
			while(GameView.screenWidth < a + b && --padX!=0) 
				a = (Icons.getWidth(94))> 73 + (padX << 1)?
					(Icons.getWidth(94)):
					73 + (padX << 1);
			if(padX == 0)
			{
				shipAreaX = 0;
				landscapeBaseX = 352;
				padX = 1;
			}
			else
			{
				shipAreaX = (GameView.screenWidth - a - b)/3;
				// The shift binds more loosely than the subtractions, so the whole leftover width
				// is halved before it is added.
				landscapeBaseX = b + shipAreaX + (GameView.screenWidth - shipAreaX - b - a>>1);
			}
			padY = 4;
			b = 205;
			int boxHeight = b + (padY << 1) + (Icons.getHeight(94));
			while(GameView.screenHeight < boxHeight && --padY!=0) 
				boxHeight = b + (padY << 1) + (Icons.getHeight(94));
			if(padY == 0) padY = 1;
			cellGap = (GameView.screenHeight - boxHeight)/5;
			// Falls back to thirds only when fifths truncate to zero.
			if(cellGap == 0) cellGap = (GameView.screenHeight - boxHeight)/3;

			leftPanelY = (GameView.screenHeight - boxHeight - cellGap*3)>>1;
			leftPanelX = landscapeBaseX + ((a - (Icons.getWidth(94))) >> 1);
			
			int shipSize = 73;
			int shipRowLength = 205;
			shipThreeX = landscapeBaseX + ((a - shipSize) >> 1);
			shipOneX = shipThreeX + 5;
			shipTwoX = shipThreeX + 2;
			shipOneY = leftPanelY + (Icons.getHeight(94))+cellGap + padY;
			shipTwoY = shipOneY + 63+cellGap;
			shipThreeY = shipTwoY + 69+cellGap;
			boxBaseY = shipOneY;
			boxBaseX = shipThreeX;
			boxInnerWidth = shipSize;
			boxInnerHeight = shipRowLength + (cellGap << 1);
		}
		// rightEdge becomes the smaller of its icon-based value and the game area's left offset.
		if(shipAreaX < rightEdge) rightEdge = shipAreaX;
		
		iconX = leftPanelX + ((Icons.getWidth(94)) >> 1);
		iconY = leftPanelY + ((Icons.getHeight(94)) >> 1);
		rowPitch = (cellGap + 63);
		// As above, the subtraction runs before >> 1, centring the badge inside the 73-pixel ship
		// square.
		badgeX = shipThreeX + (73 - badgeWidth >> 1);
		badgeY = shipThreeY + (73 - badgeHeight >> 1);
		boardX = 6+shipAreaX;
		boardY = 6+shipAreaY;
		detailX = leftPanelX + ((Icons.getWidth(94)) >> 1);
		scoreTextY = leftPanelY + 10;
		levelTextY = leftPanelY + (Icons.getHeight(94)) - 12;
		
		// The box image is drawn at this origin, so it sits one padding above and left of the
		// first ship.
		boxOriginX = boxBaseX - padX;
		boxOriginY = boxBaseY - padY; 

		// Pull the ship box down so it sits just above the bottom of the game area
		if(portrait && shipAreaY + 333 - boxOriginY > 14)
		{
			// For example, with screen height 380 and a = 81, padY reaches 0, so shipAreaY = 0 and
			// boxOriginY = 305. Since 0+333-305 = 28 > 14, shipAreaY becomes -5 and translation =
			// 320-305 = 15, moving every box-related y down 15.
			shipAreaY = shipAreaY - 5;
			int translation = (shipAreaY + 333 - 8) - boxOriginY;	
			
			boxOriginY += translation;
			boxBaseY += translation;
			leftPanelY += translation;
			shipThreeY += translation;
			shipTwoY += translation;
			shipOneY += translation;
			badgeY += translation;
			levelTextY += translation;
			scoreTextY += translation;
			iconY += translation;
			// boardY is recomputed because shipAreaY changed; the background is drawn after this,
			// so it also uses the shifted value.
			boardY = 6+shipAreaY;
		}
		
		if(portrait)
		{
			// Each orientation's image is created and drawn only while its field is null, and is
			// kept for later calls.
			if(portraitBackground == null) 
			{
				portraitBackground = Image.createImage(GameView.screenWidth, GameView.screenHeight);
				drawBackground(portraitBackground.getGraphics());
			}
		}
		else
		{
			if(landscapeBackground == null) 
			{
				landscapeBackground = Image.createImage(GameView.screenWidth, GameView.screenHeight);
				drawBackground(landscapeBackground.getGraphics());
			}
		}
		
		if(portrait)
		{
			if(portraitBox == null) 
			{
				// The image is the inner box plus padding on each side, matching the clip that
				// drawShipBox sets.
				portraitBox = Image.createImage(boxInnerWidth + (padX<<1), boxInnerHeight + (padY<<1));
				drawShipBox(portraitBox.getGraphics());
			}
		}
		else
		{
			if(landscapeBox == null) 
			{
				landscapeBox = Image.createImage(boxInnerWidth + (padX<<1), boxInnerHeight + (padY<<1));
				drawShipBox(landscapeBox.getGraphics());
			}
		}
		
		System.gc();		
		Main.sleep(500L);
	}
	
	private static void drawBackground(Graphics g)
	{
		Image image = null;
		
		try
		{
			// A load failure is swallowed, which leaves image null and selects the solid fill
			// below.
			image = AppConfig.loadImage("/res/"+GameData.imageFolder+"tile1");
		}
		catch(Exception e){}
	
		g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
		if(image != null)
		{
			int x, y;
			int rows, columns;
			
			// One extra tile per axis plus the <= loops cover the screen after the negative
			// centring offset.
			rows = GameView.screenHeight/image.getHeight() + 1;
			columns = GameView.screenWidth/image.getWidth() + 1;
			
			// Unary minus applies before the shift, so the offset is half the overhang, negative.
			// Tile width 32 on a 240-wide screen: 8 columns, 256-240 = 16, x = -16>>1 = -8.
			x = -(image.getWidth()*columns - GameView.screenWidth) >> 1;
			y = -(image.getHeight()*rows - GameView.screenHeight) >> 1;
			
			int startX = x;
			for(int j = 0; j <= rows; j++)
			{
				x = startX;
				for(int k = 0; k <= columns; k++)
				{
					g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
					x += image.getWidth();
				}
				y += image.getHeight();
			}
		}
		else
		{
			g.setColor(0x941740);
			g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);	
		}
		
		try
		{
			// The game picture is drawn at the game area's offset; if it fails to load it is
			// simply not drawn.
			g.drawImage(AppConfig.loadImage("/res/"+GameData.imageFolder+"game"), shipAreaX, shipAreaY, Graphics.TOP | Graphics.LEFT);
		}
		catch(Exception e){}

		System.gc();
	}
	
	private static void drawShipBox(Graphics g)
	{
		int xf, yf;
		
		// Full box size, the same dimensions init used to create the image.
		xf = boxInnerWidth + (padX << 1);
		yf = boxInnerHeight + (padY << 1);
		
		g.setClip(0,0,xf,yf);
		g.setColor(0x941740);
		g.fillRect(0,0,xf,yf);
		// Light lines on the top and left and dark lines on the bottom and right give a bevel, two
		// pixels wide where the padding allows.
		g.setColor(0xCC6633);
		g.drawLine(0, 0, 0, yf-2);
		g.drawLine(0, 0, xf-2, 0);
		if(padX > 1) g.drawLine(1, 0, 1, yf-3);
		if(padY > 1) g.drawLine(0, 1, xf-3, 1);
		g.setColor(0x660033);
		g.drawLine(xf-1, 0, xf-1, yf-1);
		g.drawLine(0, yf-1, xf-1, yf-1);
		if(padX > 1) g.drawLine(xf-2, 1, xf-2, yf-1);
		if(padY > 1) g.drawLine(1, yf-2, xf-1, yf-2);
		
		try
		{
			// Ship coordinates are screen positions, so subtracting the box origin makes them
			// relative to this image. Each load failure skips only that ship.
			g.drawImage(AppConfig.loadImage("/res/"+GameData.imageFolder+"box_ship_3"), shipOneX - boxOriginX, shipOneY - boxOriginY, Graphics.TOP | Graphics.LEFT);
		}
		catch(Exception e){}
		try
		{
			g.drawImage(AppConfig.loadImage("/res/"+GameData.imageFolder+"box_ship_2"), shipTwoX - boxOriginX, shipTwoY - boxOriginY, Graphics.TOP | Graphics.LEFT);
		}
		catch(Exception e){}
		try
		{
			g.drawImage(AppConfig.loadImage("/res/"+GameData.imageFolder+"box_ship_1"), shipThreeX - boxOriginX, shipThreeY - boxOriginY, Graphics.TOP | Graphics.LEFT);
		}
		catch(Exception e){}

		System.gc();
	}
}
