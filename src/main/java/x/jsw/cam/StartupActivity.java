/*
 * Splash screen that decides where the app goes at launch. onCreate registers this activity as the
 * OnlineService callback before starting LAN discovery. Devices found during the splash are
 * therefore added to lanDevList and later handed to MainActivity. LoginTask then logs in with the
 * stored default Account, by password (flag "0") or by single sign-on (flag "1"). Its result picks
 * MainActivity, the guide on first run, or WXEntryActivity. When there is no reply,
 * LoginTimerThread waits about four seconds and chooses login or main from the flag it was given.
 */
package x.jsw.cam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.google.gson.Gson;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import x.jsw.cam.Bean.DevInfo;
import x.jsw.cam.Bean.UserInfo;
import x.jsw.cam.Bean.UserJson;
import x.jsw.cam.DataBase.Account;
import x.jsw.cam.UI.Global;
import x.jsw.cam.UI.xToast;
import x.jsw.cam.wxapi.WXEntryActivity;

import x1.Studio.Core.IVideoDataCallCack;
import x1.Studio.Core.OnlineService;
import x1.Studio.Core.Util.HttpUtils;
import x1.Studio.Core.Util.JswUtil;
import x1.Studio.Core.Util.MD5Util;
import x1.Studio.Core.Util.SharedPreferencesMaganger;

public class StartupActivity extends Activity implements IVideoDataCallCack {

	private  boolean isApMode = false;
	private String tag = "Startup";
	private String jsonData = "";
	private UserInfo userData;
    private OnlineService ons;
	private DevInfo devData;                               //设备基本信息
	/**
	 * Filled only by OnCallbackFunForLanDate while this activity is the registered callback;
	 * whatever it holds when goMain runs is what MainActivity receives.
	 */
	private ArrayList<DevInfo> lanDevList=new ArrayList<DevInfo>();                             //保存局域网发现的设备
    private String userid;
    private String accessToken;
    private ImageView startupImg;
    /**
     * Loop condition of LoginTimerThread; cleared when the count reaches 3, so each thread
     * navigates only once.
     */
    private boolean isTimeout = true;
	private SharedPreferences preferences;
	/**
	 * Read in onCreate from the private "first" preferences with a default of true; goLogin writes
	 * it false once the guide has been opened.
	 */
	private boolean isFirstIn = false;
	private File adFile;
	/**
	 * Joins the server reply and the account flag in LoginTask, so both travel through a single
	 * String result.
	 */
	private String SplitString="--";

	private void getUserInfo() {
	}
	/**
	 * Builds the single sign-on form. The sign is computed over userid, and userid is also sent as
	 * openid. Timestamp and state are fetched once so the signed values match the sent ones.
	 */
	private String getSsoParams(String userid,String openid) {
		String timestamp=JswUtil.getTimestamp();
		String state=JswUtil.getState();
		String sign=JswUtil.getSign(timestamp, userid, "", "", state);
		StringBuffer buffer = new StringBuffer();
		buffer.append("openid="+userid+"&");
		buffer.append("timestamp="+timestamp+"&");
		buffer.append("appid="+JswUtil.appid+"&");
		buffer.append("state="+state+"&");
		buffer.append("sign="+MD5Util.string2MD5(sign));
		System.out.println(buffer.toString());
		return buffer.toString();
	}
	/**
	 * Password-login form: the sign covers timestamp, user name, password and state before MD5
	 * hashing, while username and password are URL-encoded in the body.
	 */
	private String getParams(String userName,String password) {
		
		String timestamp=JswUtil.getTimestamp();
 		String state=JswUtil.getState();
		String sign=JswUtil.getSign(timestamp, userName, password, "", state);
		StringBuffer buffer = new StringBuffer();
		buffer.append("username="+HttpUtils.encode(userName)+"&");
		buffer.append("password="+HttpUtils.encode(password)+"&");
		buffer.append("timestamp="+timestamp+"&");
		buffer.append("appid="+JswUtil.appid+"&");
		buffer.append("sign="+MD5Util.string2MD5(sign)+"&");
		buffer.append("state="+state);
		

		return buffer.toString();
	}
	
	//WIFI高低32转IP字符串
		String long2ip(long ip) {      
			StringBuffer sb = new StringBuffer(); 
			sb.append(String.valueOf((int) (ip & 0xff)));      
			sb.append('.');      
			sb.append(String.valueOf((int) ((ip >> 8) & 0xff)));      
			sb.append('.');      
			sb.append(String.valueOf((int) ((ip >> 16) & 0xff)));      
			sb.append('.');      
			sb.append(String.valueOf((int) ((ip >> 24) & 0xff)));   
			return sb.toString();
		}
		
	//判断是否是AP
	private boolean isApMode(){
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);  
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();  
		// AP mode is detected only by the gateway of the current Wi-Fi DHCP lease matching one
		// fixed address; any other gateway returns false.
		String getwayIpS = long2ip(dhcpInfo.gateway);
		System.out.println("getwayIpS ="+getwayIpS);
		if(getwayIpS.equals("192.168.100.2")){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * 构造并发送登录请求报文
	 */
	private String login(String userName,String password){
		// The request is skipped only when both name and password are empty; the caller then sees
		// an empty reply, just as for a failed post.
		if(userName.equals("")&& password.equals("")){
			return "";
		}
		String result=HttpUtils.submitPostData("https://cloud.example/api/user/login",this.getParams(userName, password), "utf-8");
		System.out.println("...."+result);
		return result;
	}
	
	/**
	 * Runs on LoginTask's background thread, which is why the failure toast is posted with
	 * runOnUiThread. On result "200" it also sets the global login flag and jsonData. The raw
	 * reply is returned either way, and onPostExecute judges it again.
	 */
	private String loginSso(String userid,String openid){
		String result=HttpUtils.submitPostData("https://cloud.example/api/user/sso_login",this.getSsoParams(userid,openid), "utf-8");
		Gson gson=new Gson();
		if(!result.equals("")){
		final UserJson jsonObj = gson.fromJson(result, UserJson.class);
		 if(!jsonObj.getResult().equals("200")){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						xToast.makeText(StartupActivity.this, jsonObj.getMsg()).show();
					}
				});
     	}else{
     		JswUtil.isLogin=true;
     		jsonData=result;
     	}
		}
		return result;
	}
	
	private void testTime(){
		((Dialog) new AlertDialog.Builder(this)
		.setMessage("测试程序已到期")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		}).create()).show();
	}
	
	 /**
	  * Passes the reply JSON and the LAN devices collected so far, then finishes so that Back does
	  * not return to the splash.
	  */
	 private void goMain(String data) {
			Intent it = new Intent();
			it.setClass(StartupActivity.this, MainActivity.class);
			it.putExtra("jsonData", data);
			it.putExtra("lanDevList", lanDevList.toArray());
			startActivity(it);
			this.finish();
		}
	
	 /**
	  * On first run the guide opens instead of login. isFirstIn is written false with commit, so
	  * the guide appears only once.
	  */
	 private void goLogin() {
			Intent it = new Intent();
			if(isFirstIn){
				it.setClass(StartupActivity.this, GuideActivity.class);
				preferences.edit().putBoolean("isFirstIn", false).commit();
			}else{
				it.setClass(StartupActivity.this, WXEntryActivity.class);
			}
			startActivity(it);
			this.finish();
		}
    /**
     * 初始化局域网
     */
	private void initLan() {
		// Needs this activity already set as the callback, which onCreate does first, so that
		// refreshLan results arrive in OnCallbackFunForLanDate.
		ons.initLan();
    	ons.refreshLan();
	}
	
	 
	/**
	 * 等待并处理登录线程
 	 */
	 private class LoginTask extends  AsyncTask<Void, String, String>
	 {
		 @Override
			protected String doInBackground(Void... params) {
				// Account flag "0" means password login and "1" means single sign-on; any other
				// flag leaves result empty.
				String result="";
			  	Account account=new Account(StartupActivity.this).GetDefault();
				String flag=	account.getFlag();
   				String userName = account.getUserName();
   				String passWord = account.getPassWord();
 				if(flag.equals("0")){
 					result= login(userName, passWord);	
 				}else if(flag.equals("1")){
 					result= loginSso(account.getUserId(), "qq");	
 				}
 		
				// Example: a password login with no reply gives "--0", which onPostExecute splits
				// into "" and "0".
				return result+SplitString+flag;
			}
		  
	   		 @Override
	   		protected void onPostExecute(String result) {
	   			
	   		 // split drops trailing empty pieces. An empty reply with an empty flag ("--")
	   		 // therefore yields no pieces, and the else branch starts the timer with "", which
	   		 // leads to goLogin. An empty reply with a flag, such as "--1", starts the timer with
	   		 // that flag, which leads to goMain("").
	   		 if(result.split(SplitString).length>0){
	   			if(result.split(SplitString)[0].equals("")){
	   				new LoginTimerThread(result.split(SplitString)[1]).start();
	   			}else{
	   				if(!result.equals("")){
	   		     		UserJson jsonObj = new Gson().fromJson(result.split(SplitString)[0], UserJson.class);
	   		     		// A null parse result sends the user straight to login.
	   		     		if(jsonObj==null){
	   		     			goLogin();
	   		     			return;
	   		     		}
	   					// On "200" the main screen opens after a two-second delay, using only the
	   					// JSON part, so the splash stays visible. "201" also deletes the stored
	   					// account before opening login. Any other code just shows the message and
	   					// opens login.
	   					if(jsonObj.getResult().equals("200")){
	   						JswUtil.isLogin=true;
	   						jsonData=result;
	   						new Handler().postDelayed(new Runnable() {
	   			     				@Override
	   			     				public void run() {
	   									goMain(result.split(SplitString)[0]);
	   			     				}
	   							}, 2000L);
	   						
	   					}else if(jsonObj.getResult().equals("201")){
	   						xToast.makeText(StartupActivity.this, jsonObj.getMsg()).show();
	   						Account account = new Account();
	   						account.Del(StartupActivity.this);
	   						goLogin();
	   						return;
	   					}else{
	   						xToast.makeText(StartupActivity.this, jsonObj.getMsg()).show();
	   						goLogin();
	   					}
	   				}
	   			}
	   			
	   		 }else{
	   			new LoginTimerThread("").start();
	   		 }
	   		}	
	}
	/**
	 * 计时线程，超时后进入登录页面或主界面
	 */
		class LoginTimerThread extends Thread
		{
			/**
			 * An empty flag leads to goLogin; any other value leads to goMain("").
			 */
			private String flag;
			public LoginTimerThread(String flag){
			  this.flag=flag;
			}
			@Override
			public void run()
			{
				try
				{
					// The sleep comes before each check, so count is 0, 1, 2 and then 3, and the
					// check passes after the fourth one-second sleep, about four seconds after
					// start.
					int count = 0;
					isTimeout=true;
		    		while(isTimeout)
					{
		    			System.out.println(count);
		    			sleep(1000L);
		    			if(count == 3){
		    				isTimeout = false;
		    				if(flag.equals("")){
								goLogin();
		    				}else{
								goMain("");
		    				}
		    				break;
		    			}
		    			count++;
					}
				}
				catch(Exception ex)
				{

				}
			}
		}
	@Override
	public void OnCallbackFunForComData(int nSID, int nTalkFlag, int nIOTCSessionID, String userKey) {
		
	}
	@Override
	public void OnCallbackFunForDataServer(String userKey, ByteBuffer rcvDataBuffer, int nRcvDataLen, int nStreamLen,
			int nCodecID, int by_talkstatus) {
		
	}
	@Override
	public void OnCallbackFunForGetItem(byte[] jdata, int datalen) {
		
	}
	@Override
	public void OnCallbackFunForLanDate(String did, String videoType, int hkid, int channel, int flag,
			String audioType) {
		// Each LAN discovery callback appends one device with no duplicate check, so a device
		// reported twice appears twice.
		DevInfo dev=new DevInfo(did,hkid,videoType,audioType,1);
		lanDevList.add(dev);
	}
	@Override
	public void OnCallbackFunForRegionMonServer(int defenceStatus) {
		
	}
	@Override
	public void OnCallbackFunForUnDecodeDataServer(String userKey, byte[] rcvDataBuffer, int nRcvDataLen,
			int nStreamLen, int nCodecID, int by_talkstatus, int serial) {
		
	}
	@Override	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_startup);
		ons = OnlineService.getInstance();
		ons.setCallBackData(this);
		// Read before initLan and the login start, because goLogin later reads isFirstIn.
		preferences = getSharedPreferences("first", MODE_PRIVATE);
		isFirstIn = preferences.getBoolean("isFirstIn", true);
		initLan();
		startupImg = (ImageView) findViewById(R.id.startup); 
		// Outside a CN country locale the English startup background is used.
		if(!getResources().getConfiguration().locale.getCountry().equals("CN")){
			startupImg.setBackgroundResource(R.drawable.startup_en);
		}
		// The cached ad replaces the startup image at most once per calendar day. It is shown only
		// when today's yyyy-MM-dd differs from the stored date, and the stored date is then
		// updated.
		adFile = new File(Global.AD_PATH,"ad.jpg");
		if(adFile.exists()){
			String dateString = new SimpleDateFormat("yyyy-MM-dd").format(new Date());  
		   	String adDate = SharedPreferencesMaganger.getAdDate(this);
		   	if(!dateString.equals(adDate)){
		   		Bitmap bitmap = BitmapFactory.decodeFile(adFile.toString());
		   		startupImg.setImageBitmap(bitmap);
		   		SharedPreferencesMaganger.setAdDate(StartupActivity.this, dateString);
		   	}
		}
		// In AP mode a first run still goes through LoginTask, so the guide can be shown. Later
		// runs skip login, and the timer with "1" opens the main screen without data after about
		// four seconds.
		if(isApMode()){
			JswUtil.isAp = true;
			if(isFirstIn){
				new LoginTask().execute();
			}else{
				new LoginTimerThread("1").start();
			}
			return;
		}
        new LoginTask().execute();      
	}
}
