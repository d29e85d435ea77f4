/*
 * Runs the sign-in screen. A password login posts the typed username and a signed parameter string
 * from a background task; on result "200" it stores the account and opens MainActivity. QQ and
 * WeChat sign-ins first get an openid and profile through their SDKs, then give openid, nickname
 * and avatar URL to LoginSsoTask, which posts them to the SSO endpoint and also ends in goMain.
 * While the user signs in, the OnlineService callback collects devices found on the LAN into
 * lanDevList, and goMain hands that list to MainActivity. Each attempt opens the shared progress
 * dialog first, and the task that finishes the attempt closes it.
 */
package x.jsw.cam.wxapi;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import x.jsw.cam.Bean.DevInfo;
import x.jsw.cam.Bean.UserJson;
import x.jsw.cam.DataBase.Account;
import x.jsw.cam.DataBase.Device;
import x.jsw.cam.MainActivity;
import x.jsw.cam.MainRegisterActivity;
import x.jsw.cam.MyApplication;
import x.jsw.cam.R;
import x.jsw.cam.SendVerifyActivity;
import x.jsw.cam.UI.Global;
import x.jsw.cam.UI.xProgressDialog;
import x.jsw.cam.UI.xToast;

import x1.Studio.Core.IVideoDataCallCack;
import x1.Studio.Core.OnlineService;
import x1.Studio.Core.Util.HttpUtils;
import x1.Studio.Core.Util.JswUtil;
import x1.Studio.Core.Util.MD5Util;
import x1.Studio.Core.Util.SharedPreferencesMaganger;
import x1.Studio.Core.Util.Tencent.BaseUiListener;

/**
 * Serves as the WeChat SDK event handler (onReq/onResp) and as the OnlineService data callback; of
 * the OnlineService callbacks only the LAN one does any work.
 */
public class WXEntryActivity extends Activity implements IVideoDataCallCack, IWXAPIEventHandler {

	/**
	 * Both edit fields are read again in LoginTask.onPostExecute, so their text at that moment is
	 * what gets stored as the saved credentials.
	 */
	private EditText userEdit;
	private EditText pwdEdit;
	private Button loginBtn;
	/**
	 * Created in loginQQ; onActivityResult forwards to it, so a QQ login must have started before
	 * a result arrives.
	 */
	private Tencent mTencent;
	private IWXAPI wxAPI;
	private String tag = this.getClass().getName();
	private OnlineService ons;
	/**
	 * Filled by OnCallbackFunForLanDate after onCreate calls ons.refreshLan; nothing in this class
	 * clears it, so each reported device is appended again on every callback.
	 */
	private ArrayList<DevInfo> lanDevList = new ArrayList<DevInfo>();
	private String host;
	private Device device;
	private String userId;
	/**
	 * Taken from the "pwd" intent extra when present, otherwise from the saved login password, and
	 * used to prefill the password field.
	 */
	private String password;
	private String userName;
	boolean isTimeout = true;

	/**
	 * True only during the two seconds after a first back press; exitBy2Click reads it to decide
	 * whether to quit.
	 */
	private Boolean isExit = false;
	private UserInfo mInfo;
	public static int LOGIN_CODE=2;


	// login qq
	IUiListener loginListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			Log.d("SDKQQAgentPref", "AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());

			// Concatenating with "" turns the JSONObject into its JSON text so Gson can parse it.
			UserJson user = new Gson().fromJson(values + "", UserJson.class);
			SharedPreferencesMaganger.setUser(WXEntryActivity.this,user.getOpenid());
			getQQUserInfo(user.getOpenid());
		}
	};

	/**
	 * The first back press arms isExit and shows a hint, and a Timer disarms it after 2000 ms. A
	 * second press inside that window shuts down OnlineService, finishes every tracked activity
	 * and ends the process. Example: presses at 0 s and 1.5 s exit; presses at 0 s and 2.5 s only
	 * show the hint twice.
	 */
	private void exitBy2Click() {
		if (!isExit) {
			isExit = true;
			xToast.makeText(WXEntryActivity.this, R.string.app_exit_again).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {

				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);
		} else {
			ons.quitSysm();
			MyApplication.getInstance().finishAllActivity();
			System.exit(0);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * The sign is built from the raw username and password, plus timestamp, an empty field and
	 * state, and is then MD5-hashed. The body sends the URL-encoded username and password, so the
	 * server must decode them before checking the sign.
	 */
	private String getRequestParams() {
		String username, pwd;
		username = userEdit.getText().toString();
		pwd = pwdEdit.getText().toString();
		String timestamp = JswUtil.getTimestamp();
		String state = JswUtil.getState();
		String sign = JswUtil.getSign(timestamp, username, pwd, "", state);
		StringBuffer sb = new StringBuffer();
		sb.append("username=" + HttpUtils.encode(username) + "&");
		sb.append("password=" + HttpUtils.encode(pwd) + "&");
		sb.append("timestamp=" + timestamp + "&");
		sb.append("appid=" + JswUtil.appid + "&");
		sb.append("lan=" + JswUtil.isZh(this) + "&");
		sb.append("sign=" + MD5Util.string2MD5(sign) + "&");
		sb.append("state=" + state);
		return sb.toString();
	}

	/**
	 * Does nothing unless the QQ session is valid. On a profile reply it starts LoginSsoTask with
	 * source "QQ" and records the openid locally with empty name and password.
	 */
	private void getQQUserInfo(final String openid) {
		if (mTencent != null && mTencent.isSessionValid()) {

			IUiListener listener = new IUiListener() {

				@Override
				public void onCancel() {

				}

				@Override
				public void onComplete(Object response) {
					JSONObject json = (JSONObject) response;

					String nickname = "";
					String url = "";
					try {
						if (json.has("nickname")) {

							nickname = json.getString("nickname");
						}
						if (json.has("figureurl")) {

							url = json.getString("figureurl_qq_2");
						}
						new LoginSsoTask(openid, nickname, url, "QQ").execute();
						Account account=new Account(WXEntryActivity.this);
						// Third-party accounts are stored with flag "1"; password logins in
						// LoginTask use "0".
						account.insert(openid, "", "","1");
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onError(UiError e) {
				}
			};
			mInfo = new UserInfo(this, mTencent.getQQToken());
			mInfo.getUserInfo(listener);
		}
	}

	/**
	 * Only openid, timestamp and state go into the sign. Nickname and logo URL are URL-encoded
	 * because they can hold spaces, non-ASCII text or '&'.
	 */
	private String getSsoParams(String openid, String nickname, String logourl, String source) {
		String timestamp = JswUtil.getTimestamp();
		String state = JswUtil.getState();
		String sign = JswUtil.getSign(timestamp, openid, "", "", state);
		StringBuffer sb = new StringBuffer();
		sb.append("openid=" + openid + "&");
		sb.append("timestamp=" + timestamp + "&");
		sb.append("appid=" + JswUtil.appid + "&");
		sb.append("state=" + state + "&");
		sb.append("source=" + source + "&");
		sb.append("nickname=" + HttpUtils.encode(nickname) + "&");
		sb.append("logourl=" + HttpUtils.encode(logourl) + "&");
		sb.append("sign=" + MD5Util.string2MD5(sign) + "&");
		sb.append("lan=" + JswUtil.isZh(this));
		System.out.println(sb.toString());
		return sb.toString();
	}

	/**
	 * Passes the raw server JSON and the LAN devices (as an Object array) to MainActivity, then
	 * finishes so that back from MainActivity does not return here.
	 */
	private void goMain(String jsonData) {
		isTimeout = false;
		Intent intent = new Intent();
		intent.putExtra("jsonData", jsonData);
		intent.putExtra("lanDevList", lanDevList.toArray());
		intent.setClass(WXEntryActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	private void goMainForSso(String url, String nickName) {
		Intent intent = new Intent();
		setResult(LOGIN_CODE, intent);
		intent.putExtra("nickname", nickName);
		intent.putExtra("logourl", url);
		intent.putExtra("isLogin", true);
		finish();
	}

	private void initView() {
		userEdit = (EditText) findViewById(R.id.username_edit);
		pwdEdit = (EditText) findViewById(R.id.password_edit);
		loginBtn = (Button) findViewById(R.id.login_btn);
		if (JswUtil.isZh(this) == "zh-cn") {
			findViewById(R.id.login_util).setVisibility(View.VISIBLE);
			userEdit.setHint(R.string.Regrister_Phone);
			userEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		}
		userEdit.setText(userName);
		pwdEdit.setText(password);

		// The empty-field checks return before the dialog appears, so a rejected tap leaves no
		// dialog to close.
		loginBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (userEdit.getText().toString().equals("")) {
					xToast.makeText(WXEntryActivity.this, R.string.Login_UserName_Empty).show();
					return;
				}
				if (pwdEdit.getText().toString().equals("")) {
					xToast.makeText(WXEntryActivity.this, R.string.Login_Password_Empty).show();
					return;
				}
				xProgressDialog.showMsg(R.string.Logining, WXEntryActivity.this, new loginProgressOnKey());
				new LoginTask().execute();

			}
		});

	}

	/**
	 * Makes a blocking network call, so it must run off the main thread; only
	 * LoginSsoTask.doInBackground calls it.
	 */
	private String loginSso(String openid, String nickname, String logourl, String source) {
		String url = "https://camcloud.example/api/user/sso_login";
		return HttpUtils.submitPostData(url, getSsoParams(openid, nickname, logourl, source), "utf-8");
	}

	public void OnCallbackFunForComData(int arg0, int arg1, int arg2, String arg3) {

	}

	public void OnCallbackFunForDataServer(String arg0, ByteBuffer arg1, int arg2, int arg3, int arg4, int arg5) {

	}

	public void OnCallbackFunForGetItem(byte[] arg0, int arg1) {

	}

	/**
	 * Each LAN device report becomes a DevInfo, which goMain later hands to MainActivity.
	 */
	public void OnCallbackFunForLanDate(String devid, String videoType, int hkid, int arg3, int arg4, String audioType) {
		System.out.println("........." + devid);

		DevInfo info = new DevInfo(devid, hkid, videoType, audioType, 1);

		lanDevList.add(info);

	}

	public void OnCallbackFunForRegionMonServer(int arg0) {

	}

	public void OnCallbackFunForUnDecodeDataServer(String arg0, byte[] arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {

	}

	public void goBack(View view) {
		this.finish();
	}

	public void goRegister(View view) {
		Intent i = new Intent();
		i.setClass(WXEntryActivity.this, MainRegisterActivity.class);
		startActivity(i);
		this.finish();
	}

	public void goUpdatePwd(View view) {
		Intent intent = new Intent();
		intent.setClass(WXEntryActivity.this, SendVerifyActivity.class);
		startActivity(intent);
	}

	// go to sms verify

	public void goVerify(View view) {
		Intent intent = new Intent();
		intent.setClass(WXEntryActivity.this, SendVerifyActivity.class);
		startActivity(intent);
	}

	/**
	 * An empty result counts as a network failure. "200" saves the user id, account row and
	 * preferences, then opens MainActivity. "201" shows the server message and stays on this
	 * screen. Any other result also opens MainActivity. The dialog is closed on every path.
	 */
	private class LoginTask extends AsyncTask<Void, String, String> {

		@Override
		protected String doInBackground(Void... params) {
			return login();
		}

		@Override
		protected void onPostExecute(String result) {
			if (!result.equals("")) {
				Gson gson = new Gson();
				UserJson user = gson.fromJson(result, UserJson.class);
				if (user.getResult().equals("200")) {
					xToast.makeText(WXEntryActivity.this, R.string.Login_Success).show();
					userId = user.getUserid();
					JswUtil.isLogin = true;
					Account account=new Account(WXEntryActivity.this);
					account.insert(userId, userEdit.getText().toString(), pwdEdit.getText().toString(), "0");
					System.out.println(userEdit.getText().toString()+"<<<<<<<<<<<<<");
					SharedPreferencesMaganger.setUser(WXEntryActivity.this,userEdit.getText().toString());
					SharedPreferencesMaganger.setLoginPwd(WXEntryActivity.this, pwdEdit.getText().toString());
					goMain(result);
				} else if (user.getResult().equals("201")) {
					xToast.makeText(WXEntryActivity.this, user.getMsg()).show();
				} else {
					goMain(result);
				}
			} else {
				xToast.makeText(WXEntryActivity.this, R.string.Video_Network_Exception).show();
			}
			xProgressDialog.close();
		}

	}

	/**
	 * Synchronous HTTP call; LoginTask runs it on its background thread.
	 */
	public String login() {
		Log.v(tag, "用户登录......");
		String url = "https://camcloud.example/api/user/login";
		String json = HttpUtils.submitPostData(url, getRequestParams(), "utf-8");
		System.out.println(json+"<<<<<<<<<<..");
		return json;

	}

	/**
	 * Returns true for every key, so while the dialog is showing no key reaches the activity, and
	 * back ends the whole process instead of cancelling the login.
	 */
	class loginProgressOnKey implements OnKeyListener {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				xProgressDialog.close();
				ons.quitSysm();

				System.exit(0);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			return true;
		}
	}

	/**
	 * Builds a new Tencent instance on each tap. If a session is already valid it is logged out
	 * and reported as a failure, so a second tap is needed to start a fresh login.
	 */
	public void loginQQ(View v) {

		xProgressDialog.showMsg(R.string.Logining, WXEntryActivity.this, new loginProgressOnKey());
		mTencent = Tencent.createInstance(Global.QQ_APPID, getApplicationContext());
		if (!mTencent.isSessionValid()) {
			mTencent.login(this, "all", loginListener);
			Log.d("SDKQQAgentPref", "FirstLaunch_SDK:" + SystemClock.elapsedRealtime());
		} else {
			mTencent.logout(this);
			xToast.makeText(this, R.string.Login_Fail).show();
			xProgressDialog.close();
		}

	}

	/**
	 * The QQ login screen returns its result here, and forwarding it lets the SDK call
	 * loginListener.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		isTimeout = false;
		

		mTencent.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Only sends the auth request. The reply reaches onResp when this activity is started with
	 * WeChat's reply intent and onCreate passes that intent to handleIntent.
	 */
	public void loginWX(View v) {
		xProgressDialog.showMsg(R.string.Logining, WXEntryActivity.this, new loginProgressOnKey());
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_demo";
		wxAPI.sendReq(req);
	}

	/**
	 * Exchanges the auth code for an access token and openid, then fetches the profile with them.
	 * It returns "" if either step is missing its key field.
	 */
	private class LoginWXTask extends AsyncTask<Void, String, String> {

		String code;

		public LoginWXTask(String code) {
			this.code = code;
		}

		@Override
		protected String doInBackground(Void... params) {
			String tokenUrl = "https://api.weixin.qq.com/sns/oauth2/";
			tokenUrl += "access_token?appid=" + Global.WX_APPID + "&secret=" + Global.WX_AppSecret + "&code=" + code + "&grant_type=authorization_code";
			String tokenResult = HttpUtils.submitGetData(tokenUrl, "GBK");// 获取access_token
			System.out.println("loginWx:" + tokenResult);

			String userInfoUrl;
			Gson gson = new Gson();
			UserJson user = gson.fromJson(tokenResult, UserJson.class);
			if (user == null || user.getOpenid() == null)
				return "";
			String access_token = user.getAccess_token();
			String openid = user.getOpenid();
			SharedPreferencesMaganger.setUser(WXEntryActivity.this, openid);
			userInfoUrl = "https://api.weixin.qq.com/sns/userinfo?access_token=" + access_token + "&openid=" + openid;
			String userInfoResult = HttpUtils.submitGetData(userInfoUrl);// 获取用户信息
			UserJson wxUserinfo = gson.fromJson(userInfoResult, UserJson.class);
			if (wxUserinfo == null || wxUserinfo.getNickname() == null)
				return "";
			new LoginSsoTask(openid, wxUserinfo.getNickname(), wxUserinfo.getHeadimgurl(), "WX").execute();
			Account account=new Account(WXEntryActivity.this);
			account.insert(openid, "", "","1");
			return userInfoResult;
		}

		@Override
		protected void onPostExecute(String result) {
			// Only failure is handled here; on success LoginSsoTask closes the dialog.
			if (result.equals("")) {
				xToast.makeText(WXEntryActivity.this, R.string.Login_Fail).show();
				xProgressDialog.close();
			}
		}

	}

	class LoginTimerThread extends Thread {

		@Override
		public void run() {

			try {
				int timer = 0;
				isTimeout = true;
				while (isTimeout) {
					System.out.println(timer);
					sleep(1000);
					if (timer == 14) {
						isTimeout = false;
						mHandler.sendEmptyMessage(0);
						break;
					}
					timer++;
				}
			} catch (Exception e) {
			}
		}
	}

	Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			xToast.makeText(WXEntryActivity.this, "登录超时，请检查网络连接").show();
			xProgressDialog.close();
			super.handleMessage(msg);
		};
	};

	/**
	 * setCallBackData runs before refreshLan so the LAN replies reach this activity. The WeChat
	 * app is registered before handleIntent so a reply intent that launched this activity is
	 * dispatched to onResp.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		MyApplication.getInstance().addActivity(this);

		Intent intent = getIntent();
		device = new Device(this);
		userName = intent.getStringExtra("username") == null ? SharedPreferencesMaganger.getUser(this) : intent.getStringExtra("username");
		password = intent.getStringExtra("pwd") == null ? SharedPreferencesMaganger.getLoginPwd(this) : intent.getStringExtra("pwd");

		ons = OnlineService.getInstance();
		ons.setCallBackData(this);
		wxAPI = WXAPIFactory.createWXAPI(this, Global.WX_APPID, true);
		wxAPI.registerApp(Global.WX_APPID);
		wxAPI.handleIntent(intent, this);
		ons.refreshLan();
		

		initView();
	}

	@Override
	protected void onDestroy() {

		Log.v(tag, "onDestroy..........");
		super.onDestroy();
	}

	/**
	 * Consumes every key; back never finishes the activity directly and always goes through the
	 * two-press exit.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			exitBy2Click();
			break;

		default:

			break;
		}
		return true;
	}

	@Override
	public void onReq(BaseReq arg0) {

	}

	/**
	 * On ERR_OK the response is cast to SendAuth.Resp to read the one-time code. Any other code,
	 * such as a cancel or denial, only closes the dialog.
	 */
	@Override
	public void onResp(BaseResp resp) {
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:

			String code = ((SendAuth.Resp) resp).code;
			System.out.println("code = " + code);
			new LoginWXTask(code).execute();
			break;

		default:
			xProgressDialog.close();
			break;
		}
	}

	/**
	 * Shared final step for QQ and WeChat sign-in: it posts the openid and profile to the SSO
	 * endpoint on a background thread.
	 */
	private class LoginSsoTask extends AsyncTask<Void, String, String> {
		String openid = "";
		String nickName = "";
		String logourl = "";
		String source = "";

		public LoginSsoTask(String openid, String nickName, String logourl, String source) {
			this.openid = openid;
			this.nickName = nickName;
			this.logourl = logourl;
			this.source = source;
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String result = loginSso(openid, nickName, logourl, source);
			System.out.println(result);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Success means the text "success" appears anywhere in the reply; a null reply counts
			// as failure.
			if (result != null && result.indexOf("success") != -1) {
				JswUtil.isLogin = true;
				goMain(result);
			} else {
				xToast.makeText(WXEntryActivity.this, "绑定失败").show();
			}
			xProgressDialog.close();
		}
	}
}
