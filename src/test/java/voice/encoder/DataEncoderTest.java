/*
 * Encodes SSID and password pairs with DataEncoder and checks that DataDecoder recognises the type
 * and returns both strings unchanged. assertRoundTrip returns the encoded digits so a test can
 * inspect them.
 */
package voice.encoder;

import static org.junit.Assert.*;

import org.junit.Test;

import voice.SSIDWiFiInfo;
import voice.decoder.DataDecoder;

public class DataEncoderTest {

	@Test
	public void ssidAndPasswordComeBackThroughTheDecoder() {
		// 32 bytes, the longest SSID, sets the low bit of the first digit
		assertRoundTrip("TP-LINK_Guest_Network_Floor_2_5G", "abc12345");
		// GBK bytes; a password of digits costs one digit each
		assertEquals("012345678", assertRoundTrip("家庭网络", "12345678").substring(19));
		// An open network has an empty password, which must also survive the round trip.
		assertRoundTrip("OpenNet", "");
	}

	private static String assertRoundTrip(String ssid, String pwd) {
		byte[] data = DataEncoder.encodeSSIDWiFi(ssid, pwd);
		// The type must be recognisable from the encoded data alone, before decodeSSIDWiFi is
		// called.
		assertEquals(DataDecoder.IT_SSID_WIFI, DataDecoder.decodeInfoType(data));
		SSIDWiFiInfo info = DataDecoder.decodeSSIDWiFi(DataDecoder.IT_SSID_WIFI, data);
		assertEquals(ssid, info.ssid);
		assertEquals(pwd, info.pwd);
		return new String(data);
	}
}
