// Stand-in for the QQ SDK's com.tencent.connect.auth.QQToken: the openid and access token of a QQ session.
package com.tencent.connect.auth;

public class QQToken {

	private String openId;
	private String accessToken;

	public QQToken(String openId, String accessToken) {
		this.openId = openId;
		this.accessToken = accessToken;
	}

	public String getOpenId() {
		return openId;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
