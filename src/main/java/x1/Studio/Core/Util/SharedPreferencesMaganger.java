/*
 * Reads and writes fixed keys in one private preferences file. Each getter returns a default when
 * its key was never written. Each setter uses commit, which writes synchronously, so the value is
 * on disk when the call returns.
 */
package x1.Studio.Core.Util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存在 "user" 里的登录名、密码、服务器与广告日期（WXEntryActivity_ 读同一文件的 username、password）
 */
public class SharedPreferencesMaganger {

	private static final String NAME = "user";
	/**
	 * getServer returns this value until a "server" entry exists, and none of the setters here
	 * write that key.
	 */
	private static final String DEFAULT_SERVER = "cloud.example";

	private static SharedPreferences get(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static String getUser(Context context) {
		return get(context).getString("username", "");
	}

	public static void setUser(Context context, String user) {
		get(context).edit().putString("username", user).commit();
	}

	public static String getLoginPwd(Context context) {
		return get(context).getString("password", "");
	}

	public static void setLoginPwd(Context context, String pwd) {
		get(context).edit().putString("password", pwd).commit();
	}

	// 摄像头服务登录用的服务器
	public static String getServer(Context context) {
		return get(context).getString("server", DEFAULT_SERVER);
	}

	// 广告图上次显示的日期 yyyy-MM-dd
	public static String getAdDate(Context context) {
		return get(context).getString("ad_date", "");
	}

	public static void setAdDate(Context context, String date) {
		get(context).edit().putString("ad_date", date).commit();
	}
}
