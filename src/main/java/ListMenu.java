import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Vertical menu panel with a title, wraparound selection, optional scroll arrows and marquee
 * scrolling of truncated item names.
 */
final class ListMenu {
	
	// Menu panel title string
	private String title;
	
	// Whether the menu shares the screen with a text block below it
	private boolean wide;

	/**
	 * Must be set above zero before layout(), which divides by it.
	 */
	static int itemHeight;

	// Whether menu is scrollable (more items than fit on screen)
	private boolean scrollable;

	// Vertical offset for centering items
	private int topOffset;

	// Number of visible items on screen
	private int visibleCount;

	// Index of first visible item
	private int firstVisible;

	// Top-left corner of menu panel
	private int titleX;
	private int titleSegments;

	// List of menu items
	private Vector items;

	// Currently selected item index
	int selected;

	// Text scrolling for long item names
	private int textScrollOffset;

	// Countdown before text scrolling starts
	private int scrollDelay;

	// Frame counter for scroll animation
	private int scrollTick;

	// Scroll direction (1 = right, -1 = left)
	private int scrollDirection;

	private static MenuItem currentItem;
	
	public ListMenu(String label, boolean large) {
		scrollable = false;
		topOffset = 0;
		visibleCount = 0;
		titleX = 0;
		titleSegments = 0;
		scrollTick = 0;
		title = label;
		items = new Vector();
		selected = 0;
		textScrollOffset = 0;
		scrollDelay = 16;
		scrollDirection = 1;
		wide = large;
		firstVisible = 0;
	}
	
	// Add a menu item with text and action ID
	public final void addItem(String name, int id) {
		String display = name;
		boolean overflow = false;
		// Trims one character at a time until text plus "..." fits gridWidth; the full text is
		// kept for scrolling when selected.
		if (AppConfig.normalFont.getStringWidth(display) > ShipBoxLayout.gridWidth) {
			while (AppConfig.normalFont.getStringWidth(display + "...") > ShipBoxLayout.gridWidth) {
				display = display.substring(0, display.length() - 1);
			}
			display += "...";
			overflow = true;
		}
		items.addElement(new MenuItem(name, display, id, overflow));
	}

	// Calculate menu panel size and position based on content
	public final void layout() {
		// Counts half the title width in tiles of sprite 144, rounding up when the remainder
		// exceeds half a tile; titleSegments is later doubled to a whole tile count.
		titleSegments = (AppConfig.titleFont.getStringWidth(title) >> 1) / Icons.getWidth(144);
		if ((AppConfig.titleFont.getStringWidth(title) >> 1) - titleSegments * Icons.getWidth(144) > (Icons.getWidth(144) >> 1)) {
			titleSegments++;
		}
		// Centres the panel: titleX moves left by the half-width in tiles plus the width of
		// sprite 143.
		titleX = ShipBoxLayout.centerX - titleSegments * Icons.getWidth(144) - Icons.getWidth(143);
		titleSegments <<= 1;

		// Determine how many items fit on screen
		int availableHeight = ShipBoxLayout.gridHeight;
		if (wide) {
			availableHeight = ShipBoxLayout.halfGridHeight;
		}
		// Zero items means visibleCount 0 and nothing is drawn; getSelectedId() would then fail on
		// index 0.
		visibleCount = availableHeight / itemHeight;

		// If all items fit, no scrolling needed
		if (visibleCount >= items.size()) {
			scrollable = false;
			visibleCount = items.size();
			// Centres the rows in the leftover space: 100 height, 3 rows of 20 gives topOffset 20.
			topOffset = availableHeight - visibleCount * itemHeight >> 1;
		}
		// Enable scrolling with arrows
		else {
			scrollable = true;
			// Space for two arrow sprites and 4 pixels is removed before counting rows.
			visibleCount = (availableHeight - (Icons.getHeight(141) << 1) - 4) / itemHeight;
			topOffset = availableHeight - visibleCount * itemHeight >> 1;
		}
		firstVisible = 0;

		// Adjust first visible if selected is off-screen
		if (firstVisible + selected >= visibleCount) {
			firstVisible = (selected - visibleCount) + 1;
		}
	}

	// Return the action ID of the currently selected item
	public final int getSelectedId() {
		currentItem = (MenuItem) items.elementAt(selected);
		return currentItem.id;
	}

	// Draw entire menu to screen
	public final void paint(Graphics g) {
		// Clears all touch regions before this paint registers its own, starting at id 2.
		GameView.removeRegion(-1);
		int regionId = 2;

		// Draw menu panel with title
		Screen.drawPanel(g, titleX, titleSegments, title, true);
		int itemY = ShipBoxLayout.lowerPanelY + topOffset;
		int textCenterOffset = 0;
		if (AppConfig.fontSizeSetting > 0) {
			textCenterOffset = AppConfig.fontSizeSetting - AppConfig.normalFont.getLineHeight() >> 1;
		}
		int iconCenterOffset = 0;
		if (Icons.getHeight(136) > AppConfig.normalFont.getLineHeight()) {
			iconCenterOffset = Icons.getHeight(136) - AppConfig.normalFont.getLineHeight() >> 1;
		}

		// Draw each visible item
		for (int i = firstVisible; i < firstVisible + visibleCount; i++) {
			currentItem = (MenuItem) items.elementAt(i);
			// Regular (non-selected) item — single line text
			if (selected != i) {
				AppConfig.drawString(g, currentItem.displayText, ShipBoxLayout.centerX, itemY + textCenterOffset, Graphics.TOP | Graphics.HCENTER, 1);
			}
			// Selected item — highlighted with backdrop art
			else {
				Icons.draw(g, ShipBoxLayout.gridLeft - 7, (itemY - 6) + textCenterOffset - iconCenterOffset, 135, Graphics.TOP | Graphics.LEFT);
				int barX = (ShipBoxLayout.gridLeft + Icons.getWidth(135)) - 7;
				for (int j = 0; j < ShipBoxLayout.columnSpan; j++) {
					Icons.draw(g, barX, (itemY + textCenterOffset) - iconCenterOffset, 136, Graphics.TOP | Graphics.LEFT);
					barX += Icons.getWidth(136);
				}
				Icons.draw(g, (((ShipBoxLayout.rightEdge + ShipBoxLayout.gridWidth) + Icons.getWidth(130)) + 7) - Icons.getWidth(137), (itemY - 6) + textCenterOffset - iconCenterOffset, 137, Graphics.TOP | Graphics.LEFT);
				if (currentItem.truncated) {
					// Shows the full text from the marquee offset, cut to gridWidth without an
					// ellipsis.
					String scrolled = currentItem.fullText.substring(textScrollOffset);
					if (AppConfig.normalFont.getStringWidth(scrolled) > ShipBoxLayout.gridWidth) {
						while (AppConfig.normalFont.getStringWidth(scrolled) > ShipBoxLayout.gridWidth) {
							scrolled = scrolled.substring(0, scrolled.length() - 1);
						}
					}
					AppConfig.drawString(g, scrolled, ShipBoxLayout.centerX, itemY + textCenterOffset, Graphics.TOP | Graphics.HCENTER, 2);
				} else {
					AppConfig.drawString(g, currentItem.fullText, ShipBoxLayout.centerX, itemY + textCenterOffset, Graphics.TOP | Graphics.HCENTER, 2);
				}
			}
			try {
				GameView.addActionRegion(regionId++, ShipBoxLayout.rightEdge, itemY, ShipBoxLayout.gridWidth, itemHeight, -1, i, 0);
			} catch (Exception exception) { }
			itemY += itemHeight;
		}
		try {
			// Region 5 covers the area above the list, region 6 the area below it.
			GameView.addRegion(regionId++, 0, 0, GameView.screenWidth, ShipBoxLayout.lowerPanelY + topOffset, 5);
		} catch (Exception exception1) { }
		if (scrollable) {
			if (firstVisible > 0) {
				Icons.draw(g, ShipBoxLayout.centerX, ShipBoxLayout.lowerPanelY + topOffset - 2, 141, Graphics.BOTTOM | Graphics.HCENTER);
			} else {
				Icons.draw(g, ShipBoxLayout.centerX, ShipBoxLayout.lowerPanelY + topOffset - 2, 142, Graphics.BOTTOM | Graphics.HCENTER);
			}
			if (firstVisible + visibleCount < items.size()) {
				Icons.draw(g, ShipBoxLayout.centerX, itemY + 2, 123, Graphics.TOP | Graphics.HCENTER);
			} else {
				Icons.draw(g, ShipBoxLayout.centerX, itemY + 2, 124, Graphics.TOP | Graphics.HCENTER);
			}
		}

		try {
			GameView.addRegion(regionId, 0, itemY, GameView.screenWidth, GameView.screenHeight - itemY, 6);
		} catch (Exception exception2) { }

		// Draw the text lines below wide menus
		if (wide) {
			g.setColor(16777215);
			g.drawLine(ShipBoxLayout.innerLeft, ShipBoxLayout.contentTop, ShipBoxLayout.innerRight, ShipBoxLayout.contentTop);
			AppConfig.drawLines(g, 8, Screen.lines, ShipBoxLayout.centerX, ShipBoxLayout.contentMid, ShipBoxLayout.gridSpanX, AppConfig.smallFont.getLineHeight() - BitmapFont.shadowOffset, Graphics.TOP | Graphics.HCENTER, false, 0, Screen.lines.size(), 0);
		}
	}

	// Update horizontal scroll offset for long item names
	public final void scrollSelectedText() {
		currentItem = (MenuItem) items.elementAt(selected);

		if (!currentItem.truncated)
			return;

		String visibleText = currentItem.fullText.substring(textScrollOffset);
		int textWidth = AppConfig.normalFont.getStringWidth(visibleText);
		if (textWidth > ShipBoxLayout.gridWidth) {
			if (textScrollOffset == 0) {
				scrollDirection = 1;
				scrollDelay--;
				if (scrollDelay == 0) {
					scrollDelay = 16;
					textScrollOffset += scrollDirection;
					scrollTick = 0;
				}
			} else {
				scrollTick++;
				if ((scrollTick % 4) == 0) {
					textScrollOffset += scrollDirection;
					scrollTick = 0;
				}
			}
		} else {
			scrollDirection = -1;
			scrollDelay--;
			if (scrollDelay == 0) {
				scrollDelay = 16;
				textScrollOffset += scrollDirection;
				scrollTick = 0;
			}
		}
	}

	// Move selection to next item with wraparound
	public final void selectNext() {
		textScrollOffset = 0;
		scrollDelay = 16;
		scrollDirection = 1;
		selected++;

		// Wraparound to first item
		if (selected >= items.size()) {
			selected = 0;
			if (visibleCount == 1) {
				firstVisible = selected;
				return;
			}
			// Scroll view back to top
			while (selected < firstVisible + 1) {
				firstVisible--;
			}
			if (firstVisible < 0) {
				firstVisible = 0;
			}
			return;
		}

		// Single-item view
		if (visibleCount == 1) {
			firstVisible = selected;
			return;
		}

		// Scroll view down to keep selection visible
		while (selected >= (firstVisible + visibleCount) - 1) {
			firstVisible++;
		}
		if (firstVisible + visibleCount > items.size()) {
			firstVisible--;
		}
		if (firstVisible < 0) {
			firstVisible = 0;
		}
	}

	// Move selection to previous item with wraparound
	public final void selectPrevious() {
		textScrollOffset = 0;
		scrollDelay = 16;
		scrollDirection = 1;
		selected--;

		// Wraparound to last item
		if (selected < 0) {
			selected = items.size() - 1;
			if (visibleCount == 1) {
				firstVisible = selected;
				return;
			}
			// Scroll view down to show last item
			while (selected >= (firstVisible + visibleCount) - 1) {
				firstVisible++;
			}
			if (firstVisible + visibleCount > items.size()) {
				firstVisible--;
			}
			if (firstVisible < 0) {
				firstVisible = 0;
			}
			return;
		}

		// Single-item view
		if (visibleCount == 1) {
			firstVisible = selected;
			return;
		}

		// Scroll view up to keep selection visible
		while (selected < firstVisible + 1) {
			firstVisible--;
		}
		if (firstVisible < 0) {
			firstVisible = 0;
		}
	}

	// Rebuild all item display strings (re-truncate text)
	public final void refreshItems() {
		for (int i = 0; i < items.size(); i++) {
			setItemText(i, ((MenuItem) items.elementAt(i)).fullText);
		}
	}

	// Set display text for a specific item (with truncation if needed)
	public final void setItemText(int index, String text) {
		currentItem = (MenuItem) items.elementAt(index);
		String display = text;
		boolean overflow = false;
		if (AppConfig.normalFont.getStringWidth(display) > ShipBoxLayout.gridWidth) {
			while (AppConfig.normalFont.getStringWidth(display + "...") > ShipBoxLayout.gridWidth) {
				display = display.substring(0, display.length() - 1);
			}
			display += "...";
			overflow = true;
		}
		currentItem.displayText = display;
		currentItem.fullText = text;
		currentItem.truncated = overflow;
	}
}
