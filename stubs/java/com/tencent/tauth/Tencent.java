// Stand-in for the QQ SDK's com.tencent.tauth.Tencent (QQ sign-in): login completes at once with an openid and token fixed per app id.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public class Tencent {

	private static HashMap<String, Tencent> instances = new HashMap<String, Tencent>();

	private String appId;
	private QQToken token;

	private Tencent(String appId) {
		this.appId = appId;
	}

	/**
	 * One instance per app id, so a session lasts from one call to the next.
	 */
	public static synchronized Tencent createInstance(String appId, Context context) {
		Tencent tencent = instances.get(appId);
		if (tencent == null) {
			tencent = new Tencent(appId);
			instances.put(appId, tencent);
		}
		return tencent;
	}

	/**
	 * The user always authorizes: on the main thread the session starts and the listener gets
	 * openid, access_token and expires_in.
	 */
	public void login(Activity activity, String scope, final IUiListener listener) {
		// Neither QQ nor a web page is shown and scope is ignored; in the QQ SDK the user
		// authorizes in QQ and the result comes back through onActivityResult.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				token = new QQToken(stableId("openid:" + appId), stableId("token:" + appId));
				HashMap<String, Object> values = new HashMap<String, Object>();
				values.put("ret", 0);
				values.put("openid", token.getOpenId());
				values.put("access_token", token.getAccessToken());
				values.put("expires_in", 7776000);
				listener.onComplete(new JSONObject(values));
			}
		});
	}

	public void logout(Context context) {
		token = null;
	}

	public boolean isSessionValid() {
		return token != null;
	}

	public QQToken getQQToken() {
		return token;
	}

	/**
	 * login has already answered, so the forwarded result carries nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private static String stableId(String seed) {
		return UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "").toUpperCase();
	}
}
