/*
 * Pushes the phone's current Wi-Fi SSID, a typed password and an auth-mode byte to a device
 * through the native IoTManagerNative smart-connection calls. onCreate initializes the native
 * manager, binds the views, then reads the connected SSID and picks the auth mode from the
 * matching scan result. The OK button calls setWifi, which runs handler case 0 to show the sending
 * animation and queue a case-1 message for 90 s later, then starts the native connection. Case 1
 * stops the native connection and restores the input form; goBack also stops it before finishing.
 */
package x.jsw.cam;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import mediatek.android.IoTManager.IoTManagerNative;

public class ViewOfSettingSmartLink extends Activity {

	private LinearLayout imgLayout, inputLayout;
	private ImageView sendImg, rotateImg;
	private AnimationDrawable frameAnimation;

	private WifiManager mWifiManager;
	private String mConnectedSsid;	// ssid
	private String mAuthString;
	/**
	 * Stays 0 (AuthModeOpen) when Wi-Fi is off, the SSID is empty or no scan result matches;
	 * getWifiInfo only ever assigns Open, WPA, WPAPSK, WPA2, WPA2PSK, WPA1WPA2 and WPA1PSKWPA2PSK.
	 */
	private byte mAuthMode;	// wifi 加密模式

	/**
	 * These byte codes are passed unchanged to StartSmartConnection as the auth mode.
	 */
	private byte AuthModeOpen = 0;
	private byte AuthModeShared = 1;
	private byte AuthModeAutoSwitch = 2;
	private byte AuthModeWPA = 3;
	private byte AuthModeWPAPSK = 4;
	private byte AuthModeWPANone = 5;
	private byte AuthModeWPA2 = 6;
	private byte AuthModeWPA2PSK = 7;
	private byte AuthModeWPA1WPA2 = 8;
	private byte AuthModeWPA1PSKWPA2PSK = 9;
	private IoTManagerNative IoTManager;

	private EditText ssidText;
	private EditText pwdEdit;

	/**
	 * Writes into ssidText, so initView must run first; leaves the text and mode untouched when
	 * Wi-Fi is disabled or the SSID is empty.
	 */
	private void getWifiInfo() {
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (mWifiManager.isWifiEnabled()) {
			mConnectedSsid = mWifiManager.getConnectionInfo().getSSID();	
			int ssidLen = mConnectedSsid.length();
			if (ssidLen != 0) {
				// Android reports quoted SSIDs: "\"Home\"" has length 6, and substring(1, 5) gives
				// Home.
				if (mConnectedSsid.startsWith("\"") && mConnectedSsid.endsWith("\""))
					mConnectedSsid = mConnectedSsid.substring(1, ssidLen - 1);

				// network ssid
				ssidText.setText(mConnectedSsid);

				// Several access points can share the SSID; the first secured match wins by break,
				// while open matches keep looping so a later secured one overrides them.
				List<ScanResult> scanResults = mWifiManager.getScanResults();
				int scanResultsNum = scanResults.size();

				for (int i = 0; i < scanResultsNum; i++) {
					ScanResult result = scanResults.get(i);
					if (result.SSID.equals(mConnectedSsid)) {
						boolean wpapsk = result.capabilities.contains("WPA-PSK");
						boolean wpa2psk = result.capabilities.contains("WPA2-PSK");
						boolean wpaeap = result.capabilities.contains("WPA-EAP");
						boolean wpa2eap = result.capabilities.contains("WPA2-EAP");

						// Order matters: WEP first, then the combined cases before single ones, so
						// "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" gives mode 9 and "[WPA2-PSK-CCMP][ESS]"
						// gives mode 7.
						if (result.capabilities.contains("WEP")) {
							mAuthString = "OPEN-WEP";
							mAuthMode = AuthModeOpen;
							break;
						} else if (wpapsk && wpa2psk) {
							mAuthString = "WPA-PSK WPA2-PSK";
							mAuthMode = AuthModeWPA1PSKWPA2PSK;
							break;
						} else if (wpa2psk) {
							mAuthString = "WPA2-PSK";
							mAuthMode = AuthModeWPA2PSK;
							break;
						} else if (wpapsk) {
							mAuthString = "WPA-PSK";
							mAuthMode = AuthModeWPAPSK;
							break;
						} else if (wpaeap && wpa2eap) {
							mAuthString = "WPA-EAP WPA2-EAP";
							mAuthMode = AuthModeWPA1WPA2;
							break;
						} else if (wpa2eap) {
							mAuthString = "WPA2-EAP";
							mAuthMode = AuthModeWPA2;
							break;
						} else if (wpaeap) {
							mAuthString = "WPA-EAP";
							mAuthMode = AuthModeWPA;
							break;
						} else {
							// open network: keep scanning the remaining results
							mAuthString = "OPEN";
							mAuthMode = AuthModeOpen;
						}
					}
				}
			}
		}
	}

	private void initSendSoundAnim() {
		// Works only because initView set R.anim.send_sound_wifi as the background just before;
		// setOneShot(false) keeps it looping until stopSendAnim.
		frameAnimation = (AnimationDrawable) sendImg.getBackground();
		frameAnimation.setOneShot(false);
	}

	private void initView() {
		// The listener field is set at construction, so it is already non-null when onCreate runs
		// this.
		mButtonStart = (Button) findViewById(R.id.smartlink_ok);
		mButtonStart.setOnClickListener(mButtonStartListener);

		inputLayout = (LinearLayout) findViewById(R.id.sound_input_layout);
		imgLayout = (LinearLayout) findViewById(R.id.sound_sending_layout);
		ssidText = (EditText) findViewById(R.id.smart_ssid_text);
		pwdEdit = (EditText) findViewById(R.id.smart_wifi_pwd);

		sendImg = (ImageView) findViewById(R.id.sound_sending);
		sendImg.setBackgroundResource(R.anim.send_sound_wifi);
		rotateImg = (ImageView) findViewById(R.id.sound_inside);
		initSendSoundAnim();
	}

	/**
	 * Posted to the UI thread because the handler case that calls it may run on any thread that
	 * calls handleMessage.
	 */
	private void startSendSound() {
		runOnUiThread(new Runnable(){
            public void run() {
            	startSendSoundAnim();
        		inputLayout.setVisibility(View.GONE);
        		imgLayout.setVisibility(View.VISIBLE);
            }
  	  	});
	}

	private void startSendSoundAnim() {
		try {
			if (!frameAnimation.isRunning()) {
				frameAnimation.start();
			}
			Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.sound_wifi_rotate);
			operatingAnim.setInterpolator(new LinearInterpolator());
			rotateImg.startAnimation(operatingAnim);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from the delayed case-1 message.
	 */
	private void stopSend() {
		runOnUiThread(new Runnable(){
            public void run() {
            	IoTManager.StopSmartConnection();
            	stopSendAnim();
        		inputLayout.setVisibility(View.VISIBLE);
        		imgLayout.setVisibility(View.GONE);
            }
  	  	});
	}

	private void stopSendAnim() {
		try {
			frameAnimation.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void goBack(View v) {
		IoTManager.StopSmartConnection();
		finish();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_setting_smartlink);
		// InitSmartConnection runs before any Start or Stop call the screen can make.
		IoTManager = new IoTManagerNative();
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		IoTManager.InitSmartConnection();

		initView();	
		getWifiInfo();
	}

	/**
	 * Consumes every key; back finishes without calling StopSmartConnection, unlike goBack.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
				return true;
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
			default:
				return true;
		}
	}

	/**
	 * handleMessage is called directly, so case 0 runs synchronously on the clicking thread; each
	 * press queues another 90 s timeout. The SSID comes from the edit box, so user edits override
	 * the detected one, while mAuthMode stays as getWifiInfo set it.
	 */
	public void setWifi(View v) {
		Message msg = new Message();
		msg.what = 0;
		mHandler.handleMessage(msg);
		String ssid = ssidText.getText().toString();
		String pwd = pwdEdit.getText().toString();
		Log.e("setWifi..........", ssid+"  "+"FF:FF:FF:FF:FF:FF"+"   "+mAuthMode);
		IoTManager.StartSmartConnection(ssid, pwd, "FF:FF:FF:FF:FF:FF", mAuthMode);
	}

	private Button mButtonStart;
	
	/**
	 * Created during construction, so it binds to the UI thread's looper; case 5 does nothing.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 0:	
					Message msg1 = obtainMessage(1);
					// 90000 ms is 90 s of sending before the form returns.
					sendMessageDelayed(msg1, 90000);
					startSendSound();
					break;
				case 1:
					stopSend();
					break;
				case 5:
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	View.OnClickListener mButtonStartListener = new View.OnClickListener() {
		public void onClick(View v) {
			setWifi(v);
		}
	};
}
