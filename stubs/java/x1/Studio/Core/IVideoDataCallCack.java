// Stand-in for the camera SDK: the callback interface of x1.Studio.Core.OnlineService (see OnlineService.java).
package x1.Studio.Core;

import java.nio.ByteBuffer;

/**
 * What the cameras send back. OnlineService calls the one set last with setCallBackData, from its
 * own thread.
 */
public interface IVideoDataCallCack {
	/**
	 * Server answers: 0 login (Reserved1 0 = logged in); 107 battery over WAN (Reserved1 106..108,
	 * Reserved2 105); 119 a device's state, AttachValue "devid=..;pwd=..;status=1|0;devtype=..;audiotype=..".
	 */
	public void OnCallbackFunForComData(int iDataType, int Reserved1, int Reserved2, String AttachValue);

	/** A decoded video frame: RGB565 pixels of Width x Height in data. */
	public void OnCallbackFunForDataServer(String CallID, ByteBuffer data, int Width, int Height, int Type,
			int ReigonID);

	public void OnCallbackFunForGetItem(byte[] data, int bufSize);

	/**
	 * LAN answers. A camera found on the LAN: (devid, video type, hkid, channel, flag, audio type).
	 * "301": Wi-Fi scan in VideoType, "ssid;entype;satype" entries joined by ':'. "302": battery,
	 * iHKID 106..108 and iChannal 105. "305": alarm e-mail record in AudioType.
	 */
	public void OnCallbackFunForLanDate(String AttachValue, String VideoType, int iHKID, int iChannal, int Flag,
			String AudioType);

	public void OnCallbackFunForRegionMonServer(int iReigon);

	public void OnCallbackFunForUnDecodeDataServer(String CallID, byte[] data, int Type, int Width, int Height,
			int DateLen, int ReigonID);
}
