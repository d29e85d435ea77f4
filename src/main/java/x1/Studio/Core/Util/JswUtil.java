/*
 * Holds the values shared by cloud requests: the app id, a per-request timestamp and random state,
 * the unhashed sign string and the language code. It also holds app-wide flags as plain static
 * fields, which any screen may read or change. comp shrinks pictures while keeping their aspect
 * ratio.
 */
package x1.Studio.Core.Util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.util.UUID;

/**
 * 云端请求的公共参数与全局状态
 */
public class JswUtil {

	public static final String appid = "x.jsw.cam";

	// 是否已登录云端
	public static boolean isLogin = false;
	// 是否连在设备的 AP 上（网关 192.168.100.2）
	public static boolean isAp = false;
	// 刚绑定、等它上线的设备 id
	public static String bindedDevice = null;

	// The largest side, in pixels, of a picture passed in an Intent.
	private static final int COMP_SIZE = 240;

	/**
	 * Seconds since the epoch.
	 */
	public static String getTimestamp() {
		// Integer division drops the milliseconds. For example, 12345678 ms gives "12345".
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/**
	 * A random string for each request.
	 */
	public static String getState() {
		// The result is 32 hex characters: a UUID's 36-character form with its four dashes
		// removed.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * The string whose MD5 is the request's sign: appid and the arguments, in order.
	 */
	public static String getSign(String timestamp, String username, String password, String mobile, String state) {
		// The values are joined with no separators, so the order of the arguments is part of the
		// sign, and a null argument becomes the text "null".
		return appid + timestamp + username + password + mobile + state;
	}

	/**
	 * The request's lan value: the literal "zh-cn" for Chinese (callers compare it with ==), "en" otherwise.
	 */
	public static String isZh(Context context) {
		if (context.getResources().getConfiguration().locale.getLanguage().equals("zh"))
			return "zh-cn";
		return "en";
	}

	public static void CheckDir(String path) {
		File dir = new File(path);
		if (!dir.exists())
			dir.mkdirs();
	}

	/**
	 * The picture scaled down so its larger side is at most COMP_SIZE; null stays null (a logo
	 * that could not be fetched).
	 */
	public static Bitmap comp(Bitmap image) {
		if (image == null)
			return null;
		int max = Math.max(image.getWidth(), image.getHeight());
		if (max <= COMP_SIZE)
			return image;
		// Both sides are scaled by COMP_SIZE / max, with integer division rounding down. For
		// example, 480x320 has max 480 and becomes 240x160.
		return Bitmap.createScaledBitmap(image, image.getWidth() * COMP_SIZE / max,
				image.getHeight() * COMP_SIZE / max, true);
	}
}
