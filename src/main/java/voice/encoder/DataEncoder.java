/*
 * Turns strings into the hex digits DataDecoder reads, keeping the shortest layout found.
 * encodeSSIDWiFi converts each string to GBK bytes and writes a two-digit header. It then adds one
 * segment per string, built by encodeData. encodeData tries every TYPES entry, and pack turns the
 * chosen values into digits.
 */
package voice.encoder;

import java.io.UnsupportedEncodingException;

import voice.Util;
import voice.decoder.DataDecoder;

/**
 * Writes info as the hex digits that DataDecoder reads. Each string becomes one segment, of the
 * type that gives the fewest digits.
 */
public class DataEncoder
{
	private static final String HEX = "0123456789abcdef";
	private static final int DIGIT = 0;
	private static final int LOWER = 1;
	private static final int UPPER = 2;
	private static final int CHAR64 = 3;
	private static final int CHAR256 = 4;
	// Per kind: the characters it holds in value order (null for any byte) and the bits per value
	private static final String[] ALPHABETS = { "0123456789", "abcdefghijklmnopqrstuvwxyz", "ABCDEFGHIJKLMNOPQRSTUVWXYZ", Util.CHAR64, null };
	private static final int[] WIDTHS = { 4, 5, 5, 6, 8 };
	// Segment types of DataDecoder.decodeData with the kinds they hold; the three-element ones
	// have a first part of 1 to 32 values followed by a second part.
	private static final int[][] TYPES = { { 0, DIGIT }, { 5, LOWER }, { 7, UPPER }, { 6, CHAR64 }, { 3, CHAR256 },
			{ 1, LOWER, DIGIT }, { 2, CHAR64, DIGIT }, { 4, DIGIT, CHAR64 } };

	/**
	 * The SSID must be 1 to 32 bytes in GBK, the charset the decoder reads. The result is the
	 * ASCII hex digits of info type 1 for DataDecoder.decodeSSIDWiFi.
	 */
	public static byte[] encodeSSIDWiFi(String ssid, String pwd)
	{
		byte[] ssidBytes = string2Bytes(ssid);
		// Info type 1 in the first digit's upper three bits, then the SSID length minus one in 5 bits
		String data = header(DataDecoder.IT_SSID_WIFI, ssidBytes.length) + encodeData(ssidBytes) + encodeData(string2Bytes(pwd));
		return data.getBytes();
	}

	private static byte[] string2Bytes(String s)
	{
		try
		{
			return s.getBytes("GBK");
		}
		catch (UnsupportedEncodingException e)
		{
			// The decoder falls back to the platform charset as well
			return s.getBytes();
		}
	}

	// Two digits: the 3-bit type and a 5-bit count minus one
	private static String header(int type, int count)
	{
		// Bits 7 to 5 hold the type and bits 4 to 0 hold count minus one, so count must be 1 to
		// 32; header(5, 3) gives 162, written "a2".
		int value = type << 5 | (count - 1);
		return "" + HEX.charAt(value >> 4) + HEX.charAt(value & 15);
	}

	private static String encodeData(byte[] bytes)
	{
		int n = bytes.length;
		String best = null;
		for (int[] type : TYPES)
		{
			if (type.length == 2)
			{
				// A one-kind segment needs every byte in its alphabet and has a one-digit header,
				// the type shifted left once (type 5 gives 'a'). An empty input fits all kinds and
				// encodes as "0", from the first entry.
				if (run(bytes, 0, type[1]) == n)
					best = shorter(best, HEX.charAt(type[0] << 1) + pack(bytes, 0, n, type[1]));
			}
			else
			{
				// The cap keeps the first part within the header's 5-bit count. For "abc123" with
				// the lower-then-digit type, only k = 3 leaves an all-digit rest: "22", then four
				// digits for 15 bits, then "123".
				int first = Math.min(32, run(bytes, 0, type[1]));
				for (int k = 1; k <= first; ++k)
					if (run(bytes, k, type[2]) == n - k)
						best = shorter(best, header(type[0], k) + pack(bytes, 0, k, type[1]) + pack(bytes, k, n, type[2]));
			}
		}
		return best;
	}

	private static String shorter(String best, String data)
	{
		// Only a strictly shorter candidate wins, so on a tie the earlier TYPES entry is kept.
		if ((best == null) || (data.length() < best.length()))
			return data;
		return best;
	}

	private static int value(byte b, int kind)
	{
		if (kind == CHAR256)
			return b & 255;
		// A byte outside the alphabet gives -1, which ends a run.
		return ALPHABETS[kind].indexOf(b);
	}

	// How many bytes from the offset on are of the kind
	private static int run(byte[] bytes, int offset, int kind)
	{
		int i = offset;
		while ((i < bytes.length) && (value(bytes[i], kind) >= 0))
			++i;
		return i - offset;
	}

	// Packs the values from the most significant bit on, with zero bits up to a whole digit
	private static String pack(byte[] bytes, int from, int to, int kind)
	{
		StringBuilder out = new StringBuilder();
		int bits = 0;
		int count = 0;
		for (int i = from; i < to; ++i)
		{
			// High bits may overflow out of the int; that does no harm, since only the few lowest
			// pending bits are ever read.
			bits = bits << WIDTHS[kind] | value(bytes[i], kind);
			count += WIDTHS[kind];
			while (count >= 4)
			{
				count -= 4;
				out.append(HEX.charAt(bits >> count & 15));
			}
		}
		if (count > 0)
			out.append(HEX.charAt(bits << 4 - count & 15));
		return out.toString();
	}
}
