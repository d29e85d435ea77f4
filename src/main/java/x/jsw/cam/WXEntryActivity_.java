/*
 * Runs a login screen. It fills username and password from the launching intent's extras, or else
 * from the "user" preferences. The login button posts a signed form to the login endpoint on an
 * AsyncTask, and on a "200" result it stores the account and opens MainActivity. The QQ path gets
 * an openid from the Tencent SDK, reads the nickname and avatar, and posts them to the sso_login
 * endpoint. Each attempt also starts a LoginTimerThread, which reports a timeout through mHandler
 * unless the shared isTimeout flag is cleared first. LAN devices reported by OnlineService
 * callbacks are collected and passed on to MainActivity.
 */
package x.jsw.cam;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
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
import x.jsw.cam.UI.Global;
import x.jsw.cam.UI.xProgressDialog;
import x.jsw.cam.UI.xToast;

import x1.Studio.Core.IVideoDataCallCack;
import x1.Studio.Core.OnlineService;
import x1.Studio.Core.Util.HttpUtils;
import x1.Studio.Core.Util.JswUtil;
import x1.Studio.Core.Util.MD5Util;
import x1.Studio.Core.Util.Tencent.BaseUiListener;

public class WXEntryActivity_ extends Activity implements IVideoDataCallCack,IWXAPIEventHandler {
	private String tag = getClass().getName();
	public static int LOGIN_CODE = 2;
	private String userName;
	private String password;
	private String userId;
	private Button loginBtn;
	private EditText userEdit,pwdEdit;
	private SharedPreferences loginFlag =null;
	private IWXAPI wxAPI;
	/**
	 * Filled by OnCallbackFunForLanDate as OnlineService reports devices, then handed to
	 * MainActivity as an Object array in goMain.
	 */
	private ArrayList<DevInfo> lanDevList = new ArrayList<DevInfo>();  //局域网内设备集

	private Boolean isExit = false;
	/**
	 * Shared with LoginTimerThread, whose loop runs while this is true; setting it false from the
	 * UI thread ends the count at the thread's next one-second check.
	 */
	boolean isTimeout = true;
	private OnlineService ons;
	//网址接口
    private String host;

    private UserInfo mInfo;
    private Tencent mTencent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		MyApplication.getInstance().addActivity(this);
		Intent intent = getIntent();


		loginFlag = getSharedPreferences("user", Activity.MODE_PRIVATE);
		//登陆反馈的Intent信息
		userName = intent.getStringExtra("username") == null ?
				loginFlag.getString("username", "") : intent.getStringExtra("username");
		password =  intent.getStringExtra("pwd") ==null ? 
				loginFlag.getString("password", ""):intent.getStringExtra("pwd");
		ons =OnlineService.getInstance();
        // Registers this activity as the OnlineService callback target before refreshLan is called
        // below, so LAN scan results arrive in OnCallbackFunForLanDate.
        ons.setCallBackData(this);	
		//向微信注册appID
		wxAPI= WXAPIFactory.createWXAPI(this, Global.WX_APPID, true);
		wxAPI.registerApp(Global.WX_APPID);
		// Hands the launching intent to the WeChat API, which dispatches to onReq or onResp on
		// this activity; both are empty.
		wxAPI.handleIntent(getIntent(), this);
		ons.refreshLan();
		initView();
	}

	private void initView(){
		userEdit = (EditText)findViewById(R.id.username_edit);
		pwdEdit = (EditText)findViewById(R.id.password_edit);
		loginBtn = (Button)findViewById(R.id.login_btn);
		userEdit.setText(userName);
		pwdEdit.setText(password);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only an exactly empty field is rejected; a field of spaces passes on to the
				// request.
				if(userEdit.getText().toString().equals("")){
					xToast.makeText(WXEntryActivity_.this, R.string.Login_UserName_Empty).show();
				}else if(pwdEdit.getText().toString().equals("")){
					xToast.makeText(WXEntryActivity_.this, R.string.Login_Password_Empty).show();
				}else{
					// The dialog, timer and request start together; whichever of LoginTask or the
					// timer finishes first closes the dialog.
					xProgressDialog.showMsg("正在登录", WXEntryActivity_.this,new loginProgressOnKey());
					new LoginTimerThread().start();
					new LoginTask().execute();
				}
			}
		});
	}
	/**
	 * While the progress dialog shows, Back quits OnlineService and ends the whole process;
	 * returning true consumes every key, so no other key reaches the dialog.
	 */
	class loginProgressOnKey implements DialogInterface.OnKeyListener{
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if(keyCode == KeyEvent.KEYCODE_BACK){
				xProgressDialog.close();
				ons.quitSysm();  
				System.exit(0);
				android.os.Process.killProcess(android.os.Process.myPid()); 
			}
			return true;
		}  
	}

	private class LoginTask extends AsyncTask<Void, String, String> {
		@Override
		protected String doInBackground(Void... arg0) {
			return login();
		}
		protected void onPostExecute(String result) {
			// An empty response is treated as a failed request rather than as bad credentials.
			if (!result.equals("")) {

				UserJson user = new Gson().fromJson(result, UserJson.class);
				System.out.println(result);
				// Only a "result" field equal to "200" counts as success; any other value shows
				// the wrong-credentials toast.
				if(user.getResult().equals("200")){
					xToast.makeText(WXEntryActivity_.this, "成功").show();
					userId = user.getUserid();
					JswUtil.isLogin = true;
					// Password logins are stored with flag "0"; the QQ path stores the openid with
					// empty credentials and "1".
					new Account(WXEntryActivity_.this).insert(userId, userEdit.getText().toString(),pwdEdit.getText().toString(),"0");
					goMain(result);
				}else{
					xToast.makeText(WXEntryActivity_.this, "用户名或密码错误").show();
				}
			}else{
				xToast.makeText(WXEntryActivity_.this, "登录失败").show();
			}
			// Clearing the flag stops the timer thread, so the timeout toast does not follow this
			// result unless the timer has already fired.
			isTimeout = false;
			Log.v(tag, "用户登录......");
			xProgressDialog.close();
		}
	}
	private String login() {
		Log.v(tag, "用户登录......");
		String postUrl = "https://cloud-service.example/api/user/login";
		return HttpUtils.submitPostData(postUrl,getRequestParams(),"utf-8");
	}
	private String loginSso(String openid, String nickname, String logourl, String source) {
		String url = "https://cloud-service.example/api/user/sso_login";
		return HttpUtils.submitPostData(url,getSsoParams(openid, nickname, logourl, source),"utf-8");
	}
	/**
	 * 获取连接参数
	 * 
	 * @return
	 */
	private String getRequestParams() {
		// Step1. 取 username、password、appid
		String username = this.userEdit.getText().toString();
		String password = this.pwdEdit.getText().toString();
		// This empty appid is what goes into the signature, while the posted appid parameter is
		// JswUtil.appid.
		String appid = "";
		// Step2. 取当前时间戳

		String timestamp = JswUtil.getTimestamp();
		// Step3. 取随机数state
		String state = JswUtil.getState();
		// Step4. 生成加密的字符串
        String sign = JswUtil.getSign(timestamp, username, password, appid, state);
		// Step5. 前面生成的参数连接起来
		StringBuffer mParams = new StringBuffer();
		// Username and password are URL-encoded; timestamp and state are appended as-is, and sign
		// is the MD5 of the getSign string built above.
		mParams.append("username=").append(HttpUtils.encode(username)).append("&");
		mParams.append("password=").append(HttpUtils.encode(password)).append("&");
		mParams.append("timestamp=").append(timestamp).append("&");
        mParams.append("appid=").append(JswUtil.appid).append("&");
		mParams.append("sign=").append(MD5Util.string2MD5(sign)).append("&");
		mParams.append("state=").append(state);
		return mParams.toString();
	}
	/**
	 * Unlike goVerify and goUpdatePwd, this finishes the login screen, so Back from registration
	 * does not return here.
	 */
	public void goRegister(View v) {
		Intent i = new Intent();
		i.setClass(this, MainRegisterActivity.class);
		startActivity(i);
		finish();
	}
	/**
	 * 进入验证页面
	 * @param v
	 */
	public void goVerify(View v){
		Intent i = new Intent();
		i.setClass(this, SendVerifyActivity.class);
		startActivity(i);
	}
	/**
	 * The first Back sets isExit and schedules its reset after 2000 ms. A second press inside that
	 * window quits the service, finishes all tracked activities and exits. For example, presses at
	 * 0 s and 1.5 s exit, while a second press at 2.5 s only shows the toast again.
	 */
	private void exitBy2Click() {
		if(isExit == false){            
			isExit = true;
			xToast.makeText(this, "再按一次退出程序").show();
			Timer tExit = null;      
			tExit = new Timer();      
			tExit.schedule(new TimerTask() {      
				@Override      
				public void run() {      
					isExit = false; 
				}      
			}, 2000);  
		}else{
			ons.quitSysm();  
			MyApplication.getInstance().finishAllActivity(); 
			System.exit(0);
			android.os.Process.killProcess(android.os.Process.myPid()); 
		}
	}
	/**
	 *忘记密码
	 */
	public void goUpdatePwd(View v){
		Intent i = new Intent();
		i.setClass(this, SendVerifyActivity.class);
		startActivity(i);
	}
	/**
	 * 返回
	 * @param v
	 */
	public void goBack(View v){
		finish();
	}
	@Override
	protected void onDestroy(){
		Log.v(tag, "onDestroy..........");
		super.onDestroy();
	}
	/**
	 * 按两次返回键退出程序，所有按键都被消费
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true for every key swallows all key-down events here, not only Back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitBy2Click();
		}
		return true;
	}
	public void loginQQ(View v){
		new LoginTimerThread().start();//启动计数线程
		xProgressDialog.showMsg("正在登录", WXEntryActivity_.this,new loginProgressOnKey());
		mTencent = Tencent.createInstance(Global.QQ_APPID, this.getApplicationContext());
		// If a QQ session is already valid, it is logged out and the attempt reported as failed,
		// so the next tap starts a fresh login.
		if (!mTencent.isSessionValid()) {
			mTencent.login(this, "all", loginListener);
			Log.d("SDKQQAgentPref", "FirstLaunch_SDK:" + SystemClock.elapsedRealtime());
		} else {
			mTencent.logout(this);
			xToast.makeText(this, "登录失败").show();
		}
	}
	IUiListener loginListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			Log.d("SDKQQAgentPref", "AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());
			Gson gson = new Gson();
			// The SDK's JSON is turned back into text and mapped onto UserJson only to read the
			// openid.
			UserJson user = gson.fromJson(values +"", UserJson.class);
			getQQUserInfo(user.getOpenid());
		}
	};

	/**
	 * 获取登录用户信息
	 * @param openid
	 */
	private void getQQUserInfo(final String openid) {
		// With no valid session nothing is requested, and the progress dialog stays open until the
		// timer fires.
		if (mTencent != null && mTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {

				@Override
				public void onError(UiError e) {
				}

				@Override
				public void onComplete(final Object response) {
					JSONObject json = (JSONObject) response;
					String nickName = "";
					String logourl = "";
					try {
						nickName = (json.has("nickname")) ? json.getString("nickname") : "";
						// Missing fields default to empty strings. The SSO request starts and the
						// account is stored in the same step, before the server has answered.
						logourl = (json.has("figureurl")) ? json.getString("figureurl_qq_2") : "";
						new LoginQQTask(openid,nickName,logourl,"QQ").execute();
						new Account(WXEntryActivity_.this).insert(openid,"","","1");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onCancel() {
				}
			};
			mInfo = new UserInfo(this, mTencent.getQQToken());
			mInfo.getUserInfo(listener);
		}
	}
	/**
	 * 微信登录
	 */
	public void loginWX(View v){
		// The reply to this request goes to onResp, which is empty; no progress dialog or timer is
		// started on this path.
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_demo";
		wxAPI.sendReq(req);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Clearing the flag lets the timer started in loginQQ stop, and the new thread sets it
		// back to true when it runs. The 15-second count therefore restarts for the server round
		// trip.
		isTimeout = false;
		new LoginTimerThread().start();//启动计数线程
		mTencent.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 微信回调用的方法，处理发送消息的返回结果。
	 */
	public void onResp(BaseResp resp) {
	}
	/**
	 * 微信回调用的方法 处理微信向第三方应用请求数据
	 */
	public void onReq(BaseReq arg0) {

	}

	/**
	 * 生成第三方登录的请求参数
	 * @return
	 */
	private String getSsoParams(String openid, String nickname, String logourl, String source) {
		// Step2. 取当前时间戳
		String timestamp = JswUtil.getTimestamp();
		// Step3. 取随机数state
		String state = JswUtil.getState();
		// Step4. 生成加密的字符串
		String sign = JswUtil.getSign(timestamp, openid, "", "", state);
		// Step5. 前面生成的参数连接起来
		StringBuffer mParams = new StringBuffer();
		mParams.append("openid=").append(openid).append("&");
		mParams.append("timestamp=").append(timestamp).append("&");
		mParams.append("appid=").append(JswUtil.appid).append("&");
		mParams.append("state=").append(state).append("&");
		mParams.append("source=").append(source).append("&");
		mParams.append("nickname=").append(HttpUtils.encode(nickname)).append("&");
		mParams.append("logourl=").append(HttpUtils.encode(logourl)).append("&");
		mParams.append("sign=").append(MD5Util.string2MD5(sign));
		System.out.println(mParams.toString());
		return mParams.toString();
	}
	private class LoginQQTask extends AsyncTask<Void, String, String> {
		String openid = "";
		String nickName = "";
		String logourl = "";
		String source = "";
		public LoginQQTask(String openid, String nickname, String logourl, String source) {
			this.openid = openid;
			this.nickName = nickname;
			this.logourl = logourl;
			this.source = source;
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String result = loginSso(this.openid,this.nickName,this.logourl,this.source);
			System.out.println(result);
			return result;
		}

		protected void onPostExecute(String result) {
			// Success is any response text containing "success", unlike the password path, which
			// parses a result code; goMain clears isTimeout only on this branch.
			if(result.indexOf("success") != -1){
				JswUtil.isLogin = true;
				goMain(result);
			}else{
				xToast.makeText(WXEntryActivity_.this,"绑定失败").show();
			}
			xProgressDialog.close();
		}

	}
	/**
	 * Passes the raw server response as "jsonData" together with the LAN devices found so far,
	 * then finishes so Back from MainActivity does not return here.
	 */
	private void goMain(String data){
		isTimeout = false;
		Intent it = new Intent();
		it.putExtra("jsonData", data);
		it.putExtra("lanDevList", lanDevList.toArray());
		it.setClass(WXEntryActivity_.this, MainActivity.class);
		startActivity(it);
		finish();
	}

	private void goMainForSso(String logourl,String nickName){
		Intent it=new Intent();
		setResult(LOGIN_CODE, it);
		it.putExtra("nickname",nickName);
		it.putExtra("logourl",logourl);
		it.putExtra("isLogin",true);
		finish();
	}
	@Override
	public void OnCallbackFunForDataServer(String sid, ByteBuffer b,
										   int ss, int tt, int convertype, int codecType) {

	}
	@Override
	public void OnCallbackFunForRegionMonServer(int bStartOrStop) {

	}
	@Override
	public void OnCallbackFunForUnDecodeDataServer(String dak, byte[] b,
												   int componentID, int tt, int convertype, int checksum, int subChn) {

	}

	/**
	 * Each report appends a new DevInfo with no duplicate check, so a device reported twice is
	 * listed twice.
	 */
	@Override
	public void OnCallbackFunForLanDate(String devid, String videoType, int hkid, int channel,
			int flag, String audioType) {
		System.out.println("........." + devid);
		DevInfo dev = new DevInfo(devid, hkid, videoType, audioType, 1);
		lanDevList.add(dev);
	}

	@Override
	public void OnCallbackFunForComData(int ncomdata, int p1, int p2, String strcomdata) {

	}

	@Override
	public void OnCallbackFunForGetItem(byte[] buffer, int len) {

	}
	/**
	 * Counts in one-second sleeps. The check i == 14 is made after the fifteenth sleep, so the
	 * timeout message goes out about 15 seconds after start unless isTimeout turns false sooner.
	 * Any exception ends the thread silently.
	 */
	class LoginTimerThread extends Thread{
		@Override
		public void run() {
			try {
				isTimeout = true;
				int i = 0;
				while (isTimeout)
				{
					System.out.println(i);
					Thread.sleep(1000);
					if(i == 14){
						isTimeout = false;
						mHandler.sendEmptyMessage(0);
						break;
					}
					i++;
				}
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Created when the activity is constructed on the main thread, so handleMessage runs there and
	 * can show the toast and close the dialog; the message content is ignored.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			xToast.makeText(WXEntryActivity_.this, "登录超时，请检查网络连接").show();
			xProgressDialog.close();
			super.handleMessage(msg);
		}
	};
}
