/*
 * Converts between symbol characters and values: hex digits to 0 to 15, and 6-bit values to their
 * CHAR64 character.
 */
package voice;

/**
 * Symbol conversions shared by the decoder and the encoder.
 */
public class Util
{
	/** The 64 characters of the 6-bit segment types, in value order. */
	public static final String CHAR64 = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-";

	/** '0'-'9' and 'a'-'f' (or 'A'-'F') give 0 to 15. */
	public static int hexChar2Int(byte c)
	{
		// Any other byte, including a negative one, gives -1.
		return Character.digit(c, 16);
	}

	public static byte int2Char64(int value)
	{
		// The value must be 0 to 63, or charAt throws.
		return (byte)CHAR64.charAt(value);
	}
}
