/*
 * Decodes payloads carried as a byte array of hex digit characters into phone, SSID/Wi-Fi and
 * string records. An outer header digit pair gives the info type and, for the record decoders, the
 * length of the first field. decodeData then reads an inner type digit that picks how the
 * following digits are packed: raw digits, full bytes, 6-bit characters, 5-bit letters, or a
 * prefixed pair of these. The character decoders share one contract: they read at most length
 * digits from offset, write to out at outOffset, store the digits used in consumed[0] and return
 * the count written, and a negative maxCount means no limit.
 */
package voice.decoder;

import java.io.UnsupportedEncodingException;

import voice.PhoneInfo;
import voice.SSIDWiFiInfo;
import voice.Util;
import voice.WiFiInfo;

public class DataDecoder
{
	/**
	 * Values decodeInfoType can return. They are separate from the packing type codes 0 to 7 that
	 * hex2Type reads for decodeData.
	 */
	public static final int IT_PHONE = 2;
	public static final int IT_SSID_WIFI = 1;
	public static final int IT_STRING = 3;
	public static final int IT_WIFI = 0;

	// Returns the bits [startBit, endBit) of a byte, counted from the most significant bit
	static byte bitGet(byte value, int startBit, int endBit)
	{
		// Dropping the low 8 - endBit bits moves the field to the bottom; any sign bits an
		// arithmetic shift brings in are cleared by the width mask. Example: 0xB6 (10110110) with
		// bits 2 to 5 shifts by 3 and masks with 255 >> 5 = 7, giving 110 = 6.
		if (endBit < 8)
			value = (byte)(value >> 8 - endBit);
		return (byte)((byte)(255 >> 8 - (endBit - startBit)) & value);
	}

	/**
	 * Reads bits [startBit, endBit) of the array, taken as one MSB-first bit stream from
	 * bytes[offset]. Example: a 6-bit field at bits 6 to 12 joins the low 2 bits of byte 0,
	 * shifted left 4, with the top 4 bits of byte 1. When endBit lands on a byte boundary, the
	 * second part is empty and adds 0.
	 */
	static byte bitsGet(byte[] bytes, int offset, int startBit, int endBit)
	{
		int startByte = startBit / 8;
		int endByte = endBit / 8;
		if (startByte == endByte)
			return bitGet(bytes[(offset + startByte)], startBit % 8, endBit % 8);
		// A field of at most 8 bits spans no more than two bytes, so this holds for the 5- and
		// 6-bit callers; it is checked only when assertions are enabled.
		assert (endByte == 1 + startByte);
		int endBits = endBit % 8;
		return (byte)(bitGet(bytes[(offset + startByte)], startBit % 8, 8) << endBits | bitGet(bytes[(offset + endByte)], 0, endBits));
	}

	static String bytes2String(byte[] bytes, int offset, int length)
	{
		String str = null;
		try
		{
			str = new String(bytes, offset, length, "GBK");
		}
		catch (UnsupportedEncodingException e)
		{
		}
		// Fall back to the platform charset when GBK is unavailable
		if (str == null)
			str = new String(bytes, offset, length);
		return str;
	}

	/**
	 * consumed[0] ends as the total digits used, header included, and the return value is the
	 * number of bytes written to out. An unrecognised type writes nothing and returns 0, having
	 * consumed only the header.
	 */
	public static int decodeData(byte[] data, int offset, int length, int[] consumed, byte[] out, int outOffset, int maxCount)
	{
		int result = 0;
		int[] prefixLength = new int[1];
		prefixLength[0] = maxCount;
		int[] partConsumed = new int[1];
		byte[] type = new byte[1];
		consumed[0] = 0;
		hex2Type(data, offset, length, consumed, type, prefixLength);
		// A prefix longer than the caller's limit is cut to it. Example: maxCount 10 with a header
		// prefix of 4 decodes 4 letters, then at most 10 - 4 = 6 digits.
		if ((maxCount >= 0) && (prefixLength[0] > maxCount))
			prefixLength[0] = maxCount;
		// Type 1: the prefix count of 5-bit lowercase letters, then raw digits.
		if (type[0] == 1)
		{
			int first = hex2Lower(data, offset + consumed[0], length - consumed[0], partConsumed, out, outOffset, prefixLength[0]);
			consumed[0] += partConsumed[0];
			int nextOffset = consumed[0];
			int remaining = length - consumed[0];
			// A negative maxCount stays negative, so the second part is unlimited; otherwise both
			// parts together never exceed maxCount.
			if (maxCount >= 0)
				maxCount -= first;
			int second = hex2Digit(data, offset + nextOffset, remaining, partConsumed, out, outOffset + first, maxCount);
			consumed[0] += partConsumed[0];
			result = first + second;
		}
		else if (type[0] == 2)
		{
			// Type 2: the prefix count of 6-bit characters, then raw digits.
			int first = hex2Char64(data, offset + consumed[0], length - consumed[0], partConsumed, out, outOffset, prefixLength[0]);
			consumed[0] += partConsumed[0];
			int nextOffset = consumed[0];
			int remaining = length - consumed[0];
			if (maxCount >= 0)
				maxCount -= first;
			int second = hex2Digit(data, offset + nextOffset, remaining, partConsumed, out, outOffset + first, maxCount);
			consumed[0] += partConsumed[0];
			result = first + second;
		}
		else if (type[0] == 4)
		{
			// Type 4 reverses type 2: the prefix count of raw digits first, then 6-bit characters.
			int first = hex2Digit(data, offset + consumed[0], length - consumed[0], partConsumed, out, outOffset, prefixLength[0]);
			consumed[0] += partConsumed[0];
			int nextOffset = consumed[0];
			int remaining = length - consumed[0];
			if (maxCount >= 0)
				maxCount -= first;
			int second = hex2Char64(data, offset + nextOffset, remaining, partConsumed, out, outOffset + first, maxCount);
			consumed[0] += partConsumed[0];
			result = first + second;
		}
		else if (type[0] == 0)
		{
			// Type 0 copies digits only. Types 3, 5, 6 and 7 below each use one helper with the
			// caller's limit: full bytes, 'a' letters, 6-bit characters and 'A' letters
			// respectively.
			int count = hex2Digit(data, offset + consumed[0], length - consumed[0], partConsumed, out, outOffset, maxCount);
			consumed[0] += partConsumed[0];
			result = count;
		}
		else if (type[0] == 3)
		{
			int count = hex2Char256(data, offset + consumed[0], length - consumed[0], partConsumed, out, outOffset, maxCount);
			consumed[0] += partConsumed[0];
			result = count;
		}
		else if (type[0] == 5)
		{
			int count = hex2Lower(data, offset + consumed[0], length - consumed[0], partConsumed, out, outOffset, maxCount);
			consumed[0] += partConsumed[0];
			result = count;
		}
		else if (type[0] == 6)
		{
			int count = hex2Char64(data, offset + consumed[0], length - consumed[0], partConsumed, out, outOffset, maxCount);
			consumed[0] += partConsumed[0];
			result = count;
		}
		else if (type[0] == 7)
		{
			int count = hex2Upper(data, offset + consumed[0], length - consumed[0], partConsumed, out, outOffset, maxCount);
			consumed[0] += partConsumed[0];
			result = count;
		}
		return result;
	}

	public static int decodeInfoType(byte[] data)
	{
		// The low bit dropped here belongs to the length field that the record decoders read.
		return Util.hexChar2Int(data[0]) >> 1;
	}

	public static PhoneInfo decodePhone(int infoType, byte[] data)
	{
		// The length is the first digit's low bit placed above the second digit, plus one, so for
		// digit values 0 to 15 it ranges from 1 to 32. Example: if hexChar2Int yields 5 and 3, the
		// info type is 2 (IT_PHONE) and the length is (1 << 4 | 3) + 1 = 20.
		int prefixLength = ((Util.hexChar2Int(data[0]) & 1) << 4 | Util.hexChar2Int(data[1])) + 1;
		int[] position = new int[1];
		position[0] = 2;
		int[] consumed = new int[1];
		// Every decoded byte uses at least one input digit, so data.length bytes suffice; 80 is
		// only a lower bound on the size.
		byte[] imeiBytes = new byte[Math.max(80, data.length)];
		byte[] nameBytes = new byte[Math.max(80, data.length)];
		int imeiLength = decodeData(data, position[0], data.length - position[0], consumed, imeiBytes, 0, prefixLength);
		// Checked only when assertions are enabled; otherwise a short first field just gives a
		// shorter imei.
		assert (imeiLength == prefixLength);
		PhoneInfo info = new PhoneInfo();
		info.imei = bytes2String(imeiBytes, 0, imeiLength);
		// Skip the whole first segment, its inner header included, so the second decodeData reads
		// its own type digit; -1 lets it run to the end of data.
		position[0] += consumed[0];
		info.phoneName = bytes2String(nameBytes, 0, decodeData(data, position[0], data.length - position[0], consumed, nameBytes, 0, -1));
		return info;
	}

	public static SSIDWiFiInfo decodeSSIDWiFi(int infoType, byte[] data)
	{
		// Same layout as decodePhone: the header length caps the SSID segment, and the password
		// takes everything after it.
		int prefixLength = ((Util.hexChar2Int(data[0]) & 1) << 4 | Util.hexChar2Int(data[1])) + 1;
		int[] position = new int[1];
		position[0] = 2;
		int[] consumed = new int[1];
		byte[] ssidBytes = new byte[Math.max(80, data.length)];
		byte[] pwdBytes = new byte[Math.max(80, data.length)];
		int ssidLength = decodeData(data, position[0], data.length - position[0], consumed, ssidBytes, 0, prefixLength);
		assert (ssidLength == prefixLength);
		SSIDWiFiInfo info = new SSIDWiFiInfo();
		info.ssid = bytes2String(ssidBytes, 0, ssidLength);
		position[0] += consumed[0];
		info.pwd = bytes2String(pwdBytes, 0, decodeData(data, position[0], data.length - position[0], consumed, pwdBytes, 0, -1));
		return info;
	}

	public static String decodeString(int infoType, byte[] data)
	{
		byte[] textBytes = new byte[data.length];
		int[] consumed = new int[1];
		assert (decodeInfoType(data) == IT_STRING);
		// There is no length header here: only the info-type digit at index 0 is skipped, and the
		// rest is decoded as one unlimited segment.
		return bytes2String(textBytes, 0, decodeData(data, 1, data.length - 1, consumed, textBytes, 0, -1));
	}

	public static WiFiInfo decodeWiFi(int infoType, byte[] data)
	{
		int prefixLength = ((Util.hexChar2Int(data[0]) & 1) << 4 | Util.hexChar2Int(data[1])) + 1;
		int[] position = new int[1];
		position[0] = 2;
		int[] consumed = new int[1];
		WiFiInfo info = new WiFiInfo();
		// The MAC stays as raw decoded bytes rather than a string, in an array exactly the header
		// length long, which the maxCount cap fits.
		info.mac = new byte[prefixLength];
		byte[] pwdBytes = new byte[Math.max(80, data.length)];
		int macLength = decodeData(data, position[0], data.length - position[0], consumed, info.mac, 0, prefixLength);
		assert (macLength == prefixLength);
		position[0] += consumed[0];
		info.pwd = bytes2String(pwdBytes, 0, decodeData(data, position[0], data.length - position[0], consumed, pwdBytes, 0, -1));
		return info;
	}

	static int hex2Char256(byte[] data, int offset, int length, int[] consumed, byte[] out, int outOffset, int maxCount)
	{
		// Each output byte is 8 bits, or two digits. A non-positive maxCount passes through, so -1
		// reads all digits and 0 reads none. Example: maxCount 3 becomes 24 bits, six digits,
		// three bytes.
		if (maxCount > 0)
			maxCount *= 8;
		return hex2Chars(data, offset, length, consumed, out, outOffset, maxCount);
	}

	// Decodes 6-bit characters packed into the hex digits
	static int hex2Char64(byte[] data, int offset, int length, int[] consumed, byte[] out, int outOffset, int maxCount)
	{
		// One byte per digit pair, plus one for an odd trailing digit, holds everything hex2Chars
		// can unpack from length digits.
		byte[] packed = new byte[1 + length / 2];
		int bitCount;
		if (maxCount > 0)
			bitCount = maxCount * 6;
		else
			bitCount = maxCount;
		hex2Chars(data, offset, length, consumed, packed, 0, bitCount);
		int count;
		for (count = 0; (maxCount < 0) || (count < maxCount); ++count)
		{
			// Stops at the limit or when the next 6-bit field would pass the length * 4 bits
			// available. consumed[0] is the number of digits the emitted bits touch, rounded up:
			// two characters end at bit 12 and use 3 digits, three end at bit 18 and use 5. If no
			// character fits, consumed keeps the count hex2Chars set.
			int endBit = 6 * (count + 1);
			if (endBit > length * 4)
				break;
			out[(count + outOffset)] = Util.int2Char64(bitsGet(packed, 0, 6 * count, endBit));
			consumed[0] = ((3 + endBit) / 4);
		}
		return count;
	}

	// Packs pairs of hex digits into bytes; bitCount < 0 means all input
	public static int hex2Chars(byte[] data, int offset, int length, int[] consumed, byte[] out, int outOffset, int bitCount)
	{
		int nibbles;
		if (bitCount < 0)
			nibbles = length;
		else
			nibbles = (bitCount + 3) / 4;
		// The read never goes past length digits, so a short input yields fewer bytes than
		// bitCount asks for.
		if (nibbles > length)
			nibbles = length;
		int byteCount = 0;
		while (byteCount < nibbles / 2)
		{
			out[(byteCount + outOffset)] = ((byte)(Util.hexChar2Int(data[(offset + byteCount * 2)]) << 4 | Util.hexChar2Int(data[(offset + byteCount * 2 + 1)])));
			++byteCount;
		}
		consumed[0] = (byteCount * 2);
		int result = byteCount;
		// An odd digit count leaves one digit, stored in the high half of an extra byte so that
		// MSB-first bit reads find it in place. Example: bitCount 10 needs (10 + 3) / 4 = 3
		// digits, giving one full byte and a half byte; consumed is 3 and 2 is returned.
		if (nibbles % 2 > 0)
		{
			consumed[0] = (1 + byteCount * 2);
			out[(byteCount + outOffset)] = ((byte)(Util.hexChar2Int(data[(offset + byteCount * 2)]) << 4));
			result = byteCount + 1;
		}
		return result;
	}

	/**
	 * Copies digit characters unchanged, one byte each, until length runs out or maxCount is
	 * reached.
	 */
	public static int hex2Digit(byte[] data, int offset, int length, int[] consumed, byte[] out, int outOffset, int maxCount)
	{
		int i;
		for (i = 0; (i < length) && ((maxCount < 0) || (i < maxCount)); ++i)
			out[(outOffset + i)] = data[(offset + i)];
		consumed[0] = i;
		return i;
	}

	// Decodes 5-bit values packed into the hex digits as 'a'-based letters
	public static int hex2Lower(byte[] data, int offset, int length, int[] consumed, byte[] out, int outOffset, int maxCount)
	{
		byte[] packed = new byte[1 + length / 2];
		int bitCount;
		if (maxCount > 0)
			bitCount = maxCount * 5;
		else
			bitCount = maxCount;
		hex2Chars(data, offset, length, consumed, packed, 0, bitCount);
		int count;
		for (count = 0; (maxCount < 0) || (count < maxCount); ++count)
		{
			// This is the same bit walk as hex2Char64 at 5 bits per letter. Example: three letters
			// end at bit 15, so consumed is (3 + 15) / 4 = 4 digits.
			int endBit = 5 * (count + 1);
			if (endBit > length * 4)
				break;
			// 97 is 'a', so a field value of 0 gives 'a'.
			out[(count + outOffset)] = ((byte)(97 + bitsGet(packed, 0, 5 * count, endBit)));
			consumed[0] = ((3 + endBit) / 4);
		}
		return count;
	}

	// Reads the type nibble and, for types 1, 2 and 4, the length prefix; returns the header size
	public static int hex2Type(byte[] data, int offset, int length, int[] consumed, byte[] type, int[] prefixLength)
	{
		int headerLength = 1;
		type[0] = ((byte)(Util.hexChar2Int(data[offset]) >> 1));
		consumed[0] = 1;
		if ((type[0] == 1) || (type[0] == 2) || (type[0] == 4))
		{
			// The 5-bit prefix takes the first digit's low bit, below the type bits, and all of
			// the second digit; adding one lets it express 1 to 32.
			prefixLength[0] = ((Util.hexChar2Int(data[offset]) & 1) << 4 | Util.hexChar2Int(data[(offset + 1)]));
			prefixLength[0]++;
			headerLength = 2;
			consumed[0] = 2;
		}
		return headerLength;
	}

	// Decodes 5-bit values packed into the hex digits as 'A'-based letters
	public static int hex2Upper(byte[] data, int offset, int length, int[] consumed, byte[] out, int outOffset, int maxCount)
	{
		byte[] packed = new byte[1 + length / 2];
		int bitCount;
		if (maxCount > 0)
			bitCount = maxCount * 5;
		else
			bitCount = maxCount;
		hex2Chars(data, offset, length, consumed, packed, 0, bitCount);
		int count;
		for (count = 0; (maxCount < 0) || (count < maxCount); ++count)
		{
			int endBit = 5 * (count + 1);
			if (endBit > length * 4)
				break;
			// 65 is 'A'; otherwise this matches hex2Lower, including its consumed rounding.
			out[(count + outOffset)] = ((byte)(65 + bitsGet(packed, 0, 5 * count, endBit)));
			consumed[0] = ((3 + endBit) / 4);
		}
		return count;
	}
}
