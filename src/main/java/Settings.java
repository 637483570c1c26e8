/**
 * Player settings shared by the screens.
 */
final class Settings
{
	// Music and effects play only while this is set; the intro asks for it
	static boolean soundEnabled = true;
}
