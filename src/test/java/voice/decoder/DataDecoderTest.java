/*
 * Tests DataDecoder on ASCII digit strings. It covers decodeData for each segment type, the
 * info-type check, and the phone, Wi-Fi and string decoders.
 */
package voice.decoder;

import static org.junit.Assert.*;

import org.junit.Test;

import voice.PhoneInfo;
import voice.WiFiInfo;

public class DataDecoderTest {

	@Test
	public void decodeDataReadsEverySegmentType() {
		// With maxCount -1 every case expects the whole input consumed. The final case sets
		// maxCount to 2 and expects the segment to stop after 5 of its 7 digits, having produced
		// only "Hi".
		assertSegment("0123", -1, "123", 4); // 0: digits as they are
		assertSegment("2100412", -1, "ab12", 7); // 1: 2 lower letters, then digits
		assertSegment("40ec9", -1, "X9", 5); // 2: 1 char64, then digits
		assertSegment("64869", -1, "Hi", 5); // 3: bytes
		assertSegment("807f8", -1, "7_", 5); // 4: 1 digit, then char64
		assertSegment("a0044", -1, "abc", 5); // 5: 5-bit lower letters
		assertSegment("c2bdf8", -1, "aZ_", 6); // 6: 6-bit char64
		assertSegment("e0044", -1, "ABC", 5); // 7: 5-bit upper letters
		// maxCount ends the segment before the data does
		assertSegment("6486921", 2, "Hi", 5);
	}

	@Test
	public void decodesPhoneWiFiAndStringInfo() {
		byte[] phone = "4e086123456789012364d69".getBytes();
		// decodeInfoType picks the type from the same bytes, and the matching decoder is then
		// called with that type.
		assertEquals(DataDecoder.IT_PHONE, DataDecoder.decodeInfoType(phone));
		PhoneInfo p = DataDecoder.decodePhone(DataDecoder.IT_PHONE, phone);
		assertEquals("861234567890123", p.imei);
		assertEquals("Mi", p.phoneName);

		byte[] wifi = "056a0b1c2d3e4f5012345678".getBytes();
		assertEquals(DataDecoder.IT_WIFI, DataDecoder.decodeInfoType(wifi));
		WiFiInfo w = DataDecoder.decodeWiFi(DataDecoder.IT_WIFI, wifi);
		// The MAC comes back as six raw bytes, not as text.
		assertArrayEquals(new byte[] { (byte) 0xa0, (byte) 0xb1, (byte) 0xc2, (byte) 0xd3, (byte) 0xe4, (byte) 0xf5 }, w.mac);
		assertEquals("12345678", w.pwd);

		// GBK bytes of 你好
		assertEquals("你好", DataDecoder.decodeString(DataDecoder.IT_STRING, "66c4e3bac3".getBytes()));
	}

	/**
	 * decodeData writes decoded bytes into out and reports how many input bytes it used in
	 * consumed[0]. Both are checked, and the input string names the failure message.
	 */
	private static void assertSegment(String data, int maxCount, String expected, int expectedConsumed) {
		byte[] out = new byte[16];
		int[] consumed = new int[1];
		int count = DataDecoder.decodeData(data.getBytes(), 0, data.length(), consumed, out, 0, maxCount);
		assertEquals(expected, new String(out, 0, count));
		assertEquals(data, expectedConsumed, consumed[0]);
	}
}
