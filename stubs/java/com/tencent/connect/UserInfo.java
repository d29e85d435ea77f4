// Stand-in for the QQ SDK's com.tencent.connect.UserInfo: answers the signed-in QQ user's nickname and picture URL.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import java.util.HashMap;

import org.json.JSONObject;

public class UserInfo {

	private QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	/**
	 * On the main thread the listener gets nickname, figureurl and figureurl_qq_2, made from the
	 * openid; the picture is at www.vendor.example/headimg/, which the cloud stand-in serves.
	 */
	public void getUserInfo(final IUiListener listener) {
		// Answers from the openid alone, unlike the QQ SDK, which fetches the profile from QQ's
		// server.
		final String openId = token.getOpenId();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String picture = "http://www.vendor.example/headimg/" + openId + ".png";
				HashMap<String, Object> values = new HashMap<String, Object>();
				values.put("ret", 0);
				values.put("nickname", "QQ" + openId.substring(0, 6));
				values.put("figureurl", picture);
				values.put("figureurl_qq_2", picture);
				listener.onComplete(new JSONObject(values));
			}
		});
	}
}
