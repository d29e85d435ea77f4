// Stand-in for the legacy WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPI: the app's line to WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	/**
	 * These return nothing here; in the SDK registerApp, sendReq and handleIntent each return a
	 * boolean.
	 */
	void registerApp(String appId);

	void sendReq(BaseReq req);

	void handleIntent(Intent intent, IWXAPIEventHandler handler);
}
