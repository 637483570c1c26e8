/**
 * The signature of a signed score SMS: the 32-bit FNV-1a hash of the text's characters, in hex.
 */
final class Hash
{
	static String digest(String text)
	{
		int hash = 0x811c9dc5;
		for (int i = 0; i < text.length(); i++)
		{
			hash ^= text.charAt(i);
			// The multiply wraps at 32 bits, as FNV-1a needs.
			hash *= 0x01000193;
		}
		String hex = Integer.toHexString(hash);
		// Pads to 8 digits, so 0xabc gives "00000abc".
		while (hex.length() < 8)
			hex = "0" + hex;
		return hex;
	}
}
