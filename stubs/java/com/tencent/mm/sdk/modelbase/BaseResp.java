// Stand-in for the legacy WeChat SDK's com.tencent.mm.sdk.modelbase.BaseResp: WeChat's answer with its error code.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

	/**
	 * Only ERR_OK here; the SDK also defines negative codes, such as ERR_USER_CANCEL -2 and
	 * ERR_AUTH_DENIED -4.
	 */
	public interface ErrCode {
		int ERR_OK = 0;
	}

	public int errCode;
}
