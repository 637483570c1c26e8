/**
 * Base64, the encoding of the JAD's HC-P property.
 */
final class Codec
{
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	// Characters outside the alphabet, such as line breaks, are skipped; '=' ends the data
	static byte[] decode(String text)
	{
		// Four characters carry 24 bits, three bytes, so this bounds the output; skipped
		// characters only leave room unused.
		byte[] out = new byte[text.length() * 3 / 4];
		int length = 0;
		int bits = 0;
		int count = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '=')
				break;
			int value = ALPHABET.indexOf(c);
			if (value < 0)
				continue;
			bits = (bits << 6) | value;
			count += 6;
			if (count >= 8)
			{
				count -= 8;
				// Bits shifted past the int's top are lost, but the byte needs only the 8 just
				// above the count leftover bits.
				out[length++] = (byte) (bits >> count);
			}
		}
		byte[] result = new byte[length];
		System.arraycopy(out, 0, result, 0, length);
		return result;
	}
}
