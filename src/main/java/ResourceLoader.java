import java.io.InputStream;

/**
 * Opens resources packed in the MIDlet jar.
 */
final class ResourceLoader
{
	static InputStream open(String path)
	{
		// Paths start with '/' from the jar root; a missing resource gives null.
		return ResourceLoader.class.getResourceAsStream(path);
	}
}
