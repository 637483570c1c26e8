/**
 * One row of a ListMenu: its full text, the text shown (cut to fit) and its action id.
 */
final class MenuItem
{
	String fullText;
	String displayText;
	int id;
	/**
	 * Set when displayText is cut from fullText.
	 */
	boolean truncated;

	MenuItem(String fullText, String displayText, int id, boolean truncated)
	{
		this.fullText = fullText;
		this.displayText = displayText;
		this.id = id;
		this.truncated = truncated;
	}
}
