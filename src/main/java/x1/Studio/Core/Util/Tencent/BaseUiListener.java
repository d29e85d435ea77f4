/*
 * Adapts the Tencent IUiListener so a subclass only implements doComplete. onComplete casts the
 * response to JSONObject, so a response of any other type throws ClassCastException there.
 */
package x1.Studio.Core.Util.Tencent;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * QQ 授权的回调：onComplete 的结果交给 doComplete；出错与取消不做事
 */
public abstract class BaseUiListener implements IUiListener {

	@Override
	public void onComplete(Object response) {
		doComplete((JSONObject) response);
	}

	protected abstract void doComplete(JSONObject values);

	@Override
	public void onError(UiError e) {
	}

	@Override
	public void onCancel() {
	}
}
