// Stand-in for the QQ SDK (com.tencent.tauth), which can't be had: only the members the app calls.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
