/*
 * Registers a new account by posting the typed user name and password, and also offers QQ sign-in
 * through the Tencent SDK. A tap on the register button opens a progress dialog and runs
 * RegisterTask, which posts the signed form built by getRequestParams and parses the JSON reply
 * with Gson. On success, goLogin hands the credentials back to WXEntryActivity. QQ sign-in runs in
 * this order: loginQQ, loginListener, getQQUserInfo, then LoginQQTask, which posts to the SSO
 * endpoint and opens MainActivity when the reply reports success. The shared progress dialog is
 * closed by a task's onPostExecute, by the Back key, or by the command-0 OnlineService callback.
 */
package x.jsw.cam;

import android.annotation.SuppressLint;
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
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import x.jsw.cam.Bean.DevInfo;
import x.jsw.cam.Bean.UserJson;
import x.jsw.cam.DataBase.Account;
import x.jsw.cam.UI.Global;
import x.jsw.cam.UI.xProgressDialog;
import x.jsw.cam.UI.xToast;
import x.jsw.cam.wxapi.WXEntryActivity;

import x1.Studio.Core.IVideoDataCallCack;
import x1.Studio.Core.OnlineService;
import x1.Studio.Core.Util.HttpUtils;
import x1.Studio.Core.Util.JswUtil;
import x1.Studio.Core.Util.MD5Util;
import x1.Studio.Core.Util.Tencent.BaseUiListener;

@SuppressLint("HandlerLeak")
public class MainRegisterActivity extends WXEntryActivity implements
		IVideoDataCallCack {

	private String tag = getClass().getName();// Log标签
	private Button regBtn;
	private EditText userEdit;
	private EditText emailEdit;
	private EditText pwdEdit;
	private String userName;
	private String password;
	private String host;
	private String languang;
	private String isZh = "2";
	private OnlineService ons;
	/**
	 * Passed to MainActivity as an Object array by goMain.
	 */
	private ArrayList<DevInfo> lanDevList = new ArrayList<DevInfo>();
	private Tencent mTencent;

	/**
	 * Builds the form body for the register POST. JswUtil.getSign combines the timestamp, user
	 * name, password, an empty fourth argument and the state, and that string is then MD5-hashed.
	 * Timestamp and state are each read once into a local, so the values sent in the body are the
	 * same ones covered by the sign. Only the user name and password are percent-encoded; the
	 * other values go in as they are.
	 */
	private String getRequestParams() {
		String username = userEdit.getText().toString();
		String pwd = pwdEdit.getText().toString();
		String time = JswUtil.getTimestamp();
		String state = JswUtil.getState();
		String sign = JswUtil.getSign(time, username, pwd, "", state);
		StringBuffer buffer = new StringBuffer();
		buffer.append("username=" + HttpUtils.encode(username) + "&");
		buffer.append("password=" + HttpUtils.encode(pwd) + "&");
		buffer.append("timestamp=" + time + "&");
		buffer.append("sign=" + MD5Util.string2MD5(sign) + "&");
		buffer.append("lan=" + languang + "&");
		buffer.append("appid=" + JswUtil.appid + "&");
		buffer.append("state=" + state);
		return buffer.toString();
	}

	// 用户登陆
	private void goLogin() {
		// Passes the typed user name and password to WXEntryActivity under "username" and "pwd",
		// then finishes this screen so it is no longer on the back stack.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("username", userEdit.getText().toString());
		bundle.putString("pwd", pwdEdit.getText().toString());
		intent.putExtras(bundle);
		intent.setClass(MainRegisterActivity.this, WXEntryActivity.class);
		startActivity(intent);
		finish();
	}

	private void initView() {
		userEdit = (EditText) findViewById(R.id.reg_username_edit);
		pwdEdit = (EditText) findViewById(R.id.reg_password_edit);
		emailEdit = (EditText) findViewById(R.id.reg_email_edit);
		regBtn = (Button) findViewById(R.id.reg_btn);
		// The returned language tag is also sent as the "lan" parameter. When it matches "zh-cn",
		// the extra login panel is shown and the user field becomes a phone-number field.
		languang = JswUtil.isZh(this);
		if (languang == "zh-cn") {
			findViewById(R.id.login_util).setVisibility(View.VISIBLE);
			userEdit.setHint(R.string.Regrister_Phone);
			userEdit.setInputType(InputType.TYPE_CLASS_PHONE);
			isZh = "1";
		}
		regBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty user field stops here with a locale-specific message, asking for a
				// phone number in the Chinese layout and reporting an invalid mail otherwise.
				if (userEdit.getText().toString().equals("")) {
					if (languang == "zh-cn")
						xToast.makeText(MainRegisterActivity.this,
								R.string.PassWord_Update_NeedPhone).show();
					else
						xToast.makeText(MainRegisterActivity.this,
									R.string.Register_mail_notvalid).show();
					return;
				}
				// The dialog gets loginProgressOnKey, so Back while it shows returns to the login
				// screen.
				xProgressDialog
						.showMsg(R.string.Regrister_Regristering,
								MainRegisterActivity.this,
								new loginProgressOnKey());
				new RegisterTask().execute();
			}
		});
		
	}

	/**
	 * Returns true for every key, so the dialog never handles keys itself. Only Back acts, closing
	 * the dialog and going to login.
	 */
	class loginProgressOnKey implements OnKeyListener {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				xProgressDialog.close();
				goLogin();
			}
			return true;
		}

	}

	/**
	 * Blocking HTTP POST of the register parameters as UTF-8; it is called only from
	 * RegisterTask.doInBackground, off the UI thread.
	 */
	private String register() {
		return HttpUtils.submitPostData(
				"https://api.vendor.example/api/user/", getRequestParams(), "utf-8");
	}

	private class RegisterTask extends AsyncTask<Void, String, String> {
		@Override
		protected String doInBackground(Void... params) {
			return register();
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty string reply shows Regrister_Fail; any other reply is parsed into UserJson.
			if (!result.equals("")) {
				Gson gson = new Gson();
				UserJson user = gson.fromJson(result, UserJson.class);

				// A result field of "200" counts as success: a toast, then goLogin with the typed
				// credentials. Any other code shows the server's msg text.
				if (user.getResult().equals("200")) {
					xToast.makeText(MainRegisterActivity.this,R.string.Regrister_Success).show();
					System.out.println(user.getUserid());
					goLogin();
				} else {
					xToast.makeText(MainRegisterActivity.this, user.getMsg())
							.show();
				}
				Log.v(tag, "用户注册......");
			} else {
				xToast.makeText(MainRegisterActivity.this,
						R.string.Regrister_Fail).show();
			}
			// Runs on both branches, after goLogin may already have called finish.
			xProgressDialog.close();
		}
	}

	private String loginSso(String openid, String nickName, String logourl, String source) {
		return HttpUtils.submitPostData(
				"https://api.vendor.example/api/user/sso_login", getSsoParams(openid, nickName, logourl, source), "utf-8");
	}
	
	/**
	 * The sign covers only the timestamp, openid and state, with two empty middle fields, and is
	 * MD5-hashed last. Nickname and logourl are percent-encoded; openid and source are not.
	 */
	private String getSsoParams(String openid, String nickName, String logourl, String source) {
		String timestamp = JswUtil.getTimestamp();
		String state = JswUtil.getState();
		String sign = JswUtil.getSign(timestamp, openid, "", "", state);
		StringBuffer buffer = new StringBuffer();
		buffer.append("openid=" + openid + "&");
		buffer.append("timestamp=" + timestamp + "&");
		buffer.append("appid=" + JswUtil.appid + "&");
		buffer.append("state=" + state + "&");
		buffer.append("source=" + source + "&");
		buffer.append("nickname=" + HttpUtils.encode(nickName) + "&");
		buffer.append("logourl=" + HttpUtils.encode(logourl) + "&");
		buffer.append("sign=" + MD5Util.string2MD5(sign));
		return buffer.toString();
	}
	
	// QQ登录
	private class LoginQQTask extends AsyncTask<Void, String, String> {
		String openid = "";
		String nickName = "", logourl = "", source = "";

		/**
		 * Carries the QQ openid, nickname, avatar URL and source tag into the background SSO post.
		 */
		public LoginQQTask(String openid, String nickName, String logourl, String source) {
			super();
			this.openid = openid;
			this.nickName = nickName;
			this.logourl = logourl;
			this.source = source;
		}

		@Override
		protected String doInBackground(Void... params) {
			return loginSso(openid, nickName, logourl, source);
		}

		@Override
		protected void onPostExecute(String result) {
			// Success is detected by the substring "success" anywhere in the raw reply. The global
			// login flag is set, and then the whole reply goes to MainActivity as "jsonData".
			if (result.indexOf("success") != -1) {
				JswUtil.isLogin = true;
				goMain(result);
			} else {
				xToast.makeText(MainRegisterActivity.this,
						R.string.DeviceList_Bind_Fail).show();
			}
			xProgressDialog.close();
		}
	}
	
	// 进入主页面
	private void goMain(String result) {
		// Opens MainActivity with the SSO reply and the device list, then finishes this screen.
		Intent intent = new Intent();
		intent.putExtra("jsonData", result);
		intent.putExtra("lanDevList", lanDevList.toArray());
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages handled after the thread is interrupted are dropped. Of the remaining ones,
			// only what 0 acts.
			if (Thread.currentThread().isInterrupted())
				return;
			switch (msg.what) {
			case 0: {
				goUpdateInformation();
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Forwards the login activity result to the Tencent SDK so that loginListener receives the
		// outcome. This relies on loginQQ having created mTencent.
		mTencent.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Registers this activity with the application and makes it the OnlineService callback
		// target before the views are wired.
		MyApplication.getInstance().addActivity(this);
		ons = OnlineService.getInstance();
		ons.setCallBackData(this);
		initView();
	}

	/**
	 * Runs after a completed QQ login: the returned JSON is parsed into UserJson for its openid,
	 * which is then used to fetch the profile.
	 */
	IUiListener loginListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			Log.d("SDKQQAgentPref", "AuthorSwitch_SDK:"
					+ SystemClock.elapsedRealtime());
			Gson gson = new Gson();
			UserJson qqUser = gson.fromJson(values + "", UserJson.class);
			getQQUserInfo(qqUser.getOpenid());
		}
	};

	private void getQQUserInfo(final String openid) {
		// Does nothing unless the SDK holds a valid session.
		if (mTencent != null && mTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {
				@Override
				public void onError(UiError e) {
				}
				@Override
				public void onComplete(final Object response) {
					JSONObject jo = (JSONObject) response;
					try {
						String nickName = "", logourl = "";
						// Nickname and avatar default to empty strings. The avatar value is read
						// from figureurl_qq_2, but only when the reply contains figureurl.
						if (jo.has("nickname"))
							nickName = jo.getString("nickname");
						if (jo.has("figureurl"))
							logourl = jo.getString("figureurl_qq_2");
						new LoginQQTask(openid, nickName, logourl, "QQ").execute();
						// Stores the openid in the local Account table with two empty fields and
						// the flag "1", while the SSO post runs.
						new Account(MainRegisterActivity.this).insert(openid, "", "", "1");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onCancel() {}
			};
			UserInfo mInfo = new UserInfo(this, mTencent.getQQToken());
			mInfo.getUserInfo(listener);
		}
	}
	
	
	@Override
	public void goBack(View view) {
		// Back from this screen always returns to the login activity instead of just closing.
		goLogin();
	}

	@Override
	public void loginQQ(View view) {
		// A new Tencent instance is created on each tap. With no session, login starts and the
		// dialog stays for the callbacks. An existing session is logged out and reported as a
		// failure, and the dialog closes, so a second tap starts a fresh login.
		xProgressDialog.showMsg(R.string.Logining, this, new loginProgressOnKey());
		mTencent = Tencent.createInstance(Global.QQ_APPID,this.getApplicationContext());
		if (!mTencent.isSessionValid()) {
			mTencent.login(this, "all", loginListener);
			Log.d("SDKQQAgentPref", "FirstLaunch_SDK:" + SystemClock.elapsedRealtime());
			return;
		} else {
			mTencent.logout(this);
			xToast.makeText(this, R.string.Login_Fail).show();
			xProgressDialog.close();
		}
	}

	@Override
	public void loginWX(View view) {
		// Delegates unchanged to the login flow inherited from WXEntryActivity.
		super.loginWX(view);
	}

	/**
	 * The LAN, region, video data and item callbacks are required by IVideoDataCallCack and are
	 * left empty on this screen.
	 */
	@Override
	public void OnCallbackFunForLanDate(String Dwdeviceid, String DevId,
			int CamNum, int TotalCage, int ChaNum, String userData) {
	}

	@Override
	public void OnCallbackFunForRegionMonServer(int cmd) {
	}

	@Override
	public void OnCallbackFunForUnDecodeDataServer(String Dwdeviceid,
			byte[] buffer, int size, int index, int timestamp, int type, int channelID) {
	}

	@Override
	public void OnCallbackFunForDataServer(String Dwdeviceid, ByteBuffer yuv_data,
			int yuv_data_size, int width, int height, int timestamp) {
	}

	@Override
	public void OnCallbackFunForGetItem(byte[] buffer, int size) {
	}

	/**
	 * Only command 0 is handled. runOnUiThread keeps the dialog and toast work on the UI thread,
	 * whichever thread OnlineService calls from. Result 0 shows success and returns to login, 9
	 * shows failure, and any other result only closes the dialog.
	 */
	@Override
	public void OnCallbackFunForComData(final int cmd, final int result, final int err, String buffer) {
		if (cmd == 0) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					xProgressDialog.close();
					if (result == 0) {
						xToast.makeText(MainRegisterActivity.this,
								R.string.Regrister_Success).show();
						goLogin();
					}
					if (result == 9) {
						xToast.makeText(MainRegisterActivity.this,
								R.string.Regrister_Fail).show();
					}
				}
			});
		}
	}

	private void goUpdateInformation() {
	}
}
