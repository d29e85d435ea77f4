// Stand-in for the legacy WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory: a WeChat that always grants sign-in.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {

	private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
	private static final String EXTRA_CODE = "_wxapi_sendauth_resp_code";

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		// checkSignature is ignored, while the SDK checks WeChat's signature when it is true.
		return new WXAPI(context, appId);
	}

	private static class WXAPI implements IWXAPI {

		private Context context;
		private String appId;

		WXAPI(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		/**
		 * Does nothing, while the SDK registers the app id with WeChat.
		 */
		@Override
		public void registerApp(String appId) {
		}

		/**
		 * As WeChat would: opens the app's wxapi.WXEntryActivity in a new task with a granted
		 * SendAuth.Resp, whose code is fixed per app id (one WeChat user).
		 */
		@Override
		public void sendReq(BaseReq req) {
			String packageName = context.getPackageName();
			Intent intent = new Intent();
			intent.setClassName(packageName, packageName + ".wxapi.WXEntryActivity");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
			intent.putExtra(EXTRA_CODE, "wxcode-" + appId);
			context.startActivity(intent);
		}

		/**
		 * Hands the SendAuth.Resp an intent from sendReq carries to handler.onResp; other intents
		 * carry nothing.
		 */
		@Override
		public void handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent.hasExtra(EXTRA_CODE)) {
				SendAuth.Resp resp = new SendAuth.Resp();
				resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
				resp.code = intent.getStringExtra(EXTRA_CODE);
				handler.onResp(resp);
			}
		}
	}
}
