/*
 * Hashes a string with MD5 and writes the 16 digest bytes as hex. The two checked exceptions
 * cannot occur for the standard MD5 and UTF-8 names, so they are rethrown unchecked.
 */
package x1.Studio.Core.Util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

	/**
	 * MD5 of the UTF-8 bytes of inStr, as 32 lowercase hex digits.
	 */
	public static String string2MD5(String inStr) {
		try {
			byte[] md5Bytes = MessageDigest.getInstance("MD5").digest(inStr.getBytes("UTF-8"));
			StringBuffer hexValue = new StringBuffer();
			for (byte b : md5Bytes) {
				// Masking turns a negative byte such as -1 into 255, so toHexString gives "ff"
				// rather than "ffffffff".
				int val = b & 0xff;
				// Pads single-digit values, for example 10 becomes "0a", so every byte takes
				// exactly two characters.
				if (val < 16)
					hexValue.append("0");
				hexValue.append(Integer.toHexString(val));
			}
			return hexValue.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
