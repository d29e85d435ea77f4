/*
 * Walks the user through handing the phone's Wi-Fi name and password to a camera, either by
 * playing them as encoded tones or, when the launching intent sets "smart", through
 * IoTManagerNative's smart connection, and then waits for the camera to report on the LAN. A
 * ViewFlipper holds the steps, and showNext and showPrevious keep currentStep, the title and the
 * prompt audio in line with the shown child. A Timer swaps the animation frames for currentStep,
 * and tone sending runs on its own thread, steered by the volatile bSendVocie flag. In the last
 * step mHandler counts down from 90 once a second while refreshing the LAN;
 * OnCallbackFunForLanDate ends the activity with a SOUND_CODE result when a matching device
 * reports, and at 0 sending stops and a retry/help dialog appears.
 */
package x.jsw.cam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import mediatek.android.IoTManager.IoTManagerNative;

import voice.decoder.VoiceRecognizer;
import voice.encoder.DataEncoder;
import voice.encoder.VoicePlayer;

import x.jsw.cam.Bean.DevInfo;
import x.jsw.cam.UI.xToastCancelDialog;
import x.jsw.cam.UI.xToastHelpDialog;

import x1.Studio.Core.IVideoDataCallCack;
import x1.Studio.Core.OnlineService;
import x1.Studio.Core.Util.CueTone;
import x1.Studio.Core.Util.JswUtil;

public class ViewOfSettingWifiNew extends Activity implements IVideoDataCallCack {
	static {
		System.loadLibrary("voiceRecog");
	}
	private ViewFlipper viewFlipper;
	private ProgressBar pb;
	private CueTone cueTone;
	private RelativeLayout helpLayout;
	private TextView ssidText;
	private EditText pwdEdit;
	private ImageView helpImageView;
	private ImageView Step1Img;
	private ImageView Step3Img;
	private ImageView Step5Img;
	private ImageView rotateImg;
	private ImageView sendImg;
	private Button Step4Img;
	private VoiceRecognizer recognizer;
	private VoicePlayer player;
	private String ssid;
	private TextView titleText;
	private TextView countText;
	private int[] step1Anim;
	private int[] step3Anim;
	private int[] step4Anim;
	private int[] step5Anim;
	private WifiManager wifiManager;
	private Locale locale;
	private String country;
	private OnlineService ons;
	private Dialog tipDialog;

	/**
	 * mAuthMode holds one of the AuthMode byte codes below, chosen by getWifiInfo; if no scan
	 * result matches, it keeps the byte default 0, the same value as AuthModeOpen.
	 */
	private IoTManagerNative IoTManager;
	private byte mAuthMode;
	private String mAuthString;

	/**
	 * Step number 1 to 5 that animTimerTask reads to pick a frame set; no case handles step 2, so
	 * ticks change nothing there.
	 */
	private int currentStep = 1;
	/**
	 * Starts one above the shown count because formatString decrements before formatting: 91 is
	 * shown as 90.
	 */
	private int countSecond = 91;
	/**
	 * Frame index shared by all steps; it is reset on each step change because the arrays differ
	 * in length, e.g. index 5 is valid for step 3's six frames but would overflow step 4's four.
	 */
	private int animIndex = 0;
	private boolean isSmart = false;
	private MediaPlayer promptPlayer;
	Handler mHandler;
	private boolean isStep1 = true, isStep2 = false, isStep3 = false, isStep4 = false, isStep5 = false;
	private Timer animTimer;

	/**
	 * Byte codes handed as the auth mode to StartSmartConnection.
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

	public ViewOfSettingWifiNew() {
		// Message codes: 0 queues code 1 for 91 seconds later, 1 stops sending, 2 is the
		// once-a-second countdown tick, 3 does nothing, and 4 advances the progress bar by one
		// each second.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					msg = obtainMessage(1);
					sendMessageDelayed(msg, 91000);
					break;
				case 1:
					stopSendSound();
					break;
				case 2:
					// formatString() has already counted down to 0 on the tick before this one, so
					// the dialog shows once no more ticks are queued, and the sending stops.
					if (countSecond == 0) {
						stopSendSound();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								tipDialog.show();
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Each tick also calls ons.refreshLan() and queues the next tick,
								// so the chain runs until countSecond reaches 0 or
								// cleanSendTimerTask removes it.
								countText.setText(formatString());
								ons.refreshLan();
								mHandler.sendEmptyMessageDelayed(2, 1000);
							}
						});

					}
					break;
				case 3:
					break;
				case 4:
					// Stops requeuing once the bar reaches 30; the step 5 branch of showNext
					// removes any tick still queued.
					int progress = pb.getProgress();
					if (progress != 30) {
						pb.setProgress(progress + 1);
						mHandler.sendEmptyMessageDelayed(4, 1000);
					}
					break;

				default:
					break;
				}

				super.handleMessage(msg);
			}

		};

	}

	// 停止倒计时刷新
	private void cleanSendTimerTask() {
		// Only pending code 2 ticks are removed; queued code 1 or code 4 messages stay.
		mHandler.removeMessages(2);
	}

	/**
	 * Every call lowers countSecond by one before formatting, so from 91 the first call shows 90;
	 * the step 4 branch calls it too, before step 5 resets the count.
	 */
	private String formatString() {
		countSecond--;
		return String.format(getString(R.string.setting_sound_step5_tip3), String.valueOf(countSecond));
	}

	/**
	 * Finds the scan result whose SSID equals ssid and maps its capabilities to mAuthMode and
	 * mAuthString, checking WEP, then combined and single PSK, then combined and single EAP; the
	 * first hit returns, so a network advertising both WPA-PSK and WPA2-PSK gets
	 * AuthModeWPA1PSKWPA2PSK. With Wi-Fi off, an empty ssid or no match, both fields keep their
	 * earlier values.
	 */
	private void getWifiInfo() {

		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled()) {
			int ssidLen = ssid.length();
			if (ssidLen == 0) {
				return;
			}
			// After init's replace the name holds no quote characters, so this condition no longer
			// holds on that path.
			if ((ssid.startsWith("\"")) && (ssid.endsWith("\"")))
				ssid = ssid.substring(1, ssidLen - 1);
			List<ScanResult> results = wifiManager.getScanResults();
			int size = results.size();
			for (int i = 0; i < size; i++) {
				ScanResult result = results.get(i);
				if (result.SSID.equals(ssid)) {
					boolean bWpaPsk = result.capabilities.contains("WPA-PSK");
					boolean bWpa2Psk = result.capabilities.contains("WPA2-PSK");
					boolean bEap = result.capabilities.contains("WPA-EAP");
					boolean bEap2 = result.capabilities.contains("WPA2-EAP");

					if (result.capabilities.contains("WEP")) {
						mAuthString = "OPEN-WEP";
						mAuthMode = AuthModeOpen;
						return;
					}
					if ((bWpaPsk) && (bWpa2Psk)) {
						mAuthString = "WPA-PSK WPA2-PSK";
						mAuthMode = AuthModeWPA1PSKWPA2PSK;
						return;
					}
					if (bWpa2Psk) {
						mAuthString = "WPA2-PSK";
						mAuthMode = AuthModeWPA2PSK;
						return;
					}
					if (bWpaPsk) {
						mAuthString = "WPA-PSK";
						mAuthMode = AuthModeWPAPSK;
						return;
					}

					if ((bEap) && (bEap2)) {
						mAuthString = "WPA-EAP WPA2-EAP";
						mAuthMode = AuthModeWPA1WPA2;
						return;
					}
					if (bEap2) {
						mAuthString = "WPA2-EAP";
						mAuthMode = AuthModeWPA2;
						return;
					}
					if (bEap) {
						mAuthString = "WPA-EAP";
						mAuthMode = AuthModeWPA;
						return;
					}
					// A match with no known security tag is set to OPEN without returning, so a
					// later scan result with the same SSID can still overwrite it.
					mAuthString = "OPEN";
					mAuthMode = AuthModeOpen;
				}
			}
		}
	}

	/**
	 * Timeout dialog button that closes the dialog and shows the second child (step 2) again.
	 */
	class reconfigOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			tipDialog.dismiss();
			viewFlipper.setDisplayedChild(1);
		}

	}

	/**
	 * Timeout dialog button that closes the dialog and opens the help for the clicked view's id;
	 * showHelp ignores ids it does not list.
	 */
	class showHelpOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			tipDialog.dismiss();
			showHelp(v);
		}

	}

	/**
	 * Needs initView to have run first, since it writes ssidText. Smart mode readies the native
	 * smart connection and reads the auth mode now; sound mode raises the music volume and creates
	 * the VoicePlayer, so player stays null in smart mode.
	 */
	private void init() {
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		ssid = wifiManager.getConnectionInfo().getSSID();
		ssid = ssid.replace("\"", "");
		ssidText.setText(ssid);

		if (isSmart) {
			IoTManager = new IoTManagerNative();
			IoTManager.InitSmartConnection();
			getWifiInfo();
			Button setWiFiBtn = (Button) this.findViewById(R.id.setwifi_btn);
			setWiFiBtn.setText(R.string.RootConfig_OneKey_title);
		} else {
			autoSetAudioVolumn();
			player = new VoicePlayer();
		}
	}

	/**
	 * Array lengths 2, 6, 4 and 3 must match the wrap values in animTimerTask; the timer fires at
	 * once and then every 300 ms.
	 */
	private void initAnim() {
		step1Anim = new int[2];
		step3Anim = new int[6];
		step4Anim = new int[4];
		step5Anim = new int[3];

		step1Anim[0] = R.drawable.sound_step1_1;
		step1Anim[1] = R.drawable.sound_step1_2;

		step3Anim[0] = R.drawable.sound_step3_1;
		step3Anim[1] = R.drawable.sound_step3_2;
		step3Anim[2] = R.drawable.sound_step3_3;
		step3Anim[3] = R.drawable.sound_step3_4;
		step3Anim[4] = R.drawable.sound_step3_5;
		step3Anim[5] = R.drawable.sound_step3_6;

		step4Anim[0] = R.drawable.sound_step4_1;
		step4Anim[1] = R.drawable.sound_step4_2;
		step4Anim[2] = R.drawable.sound_step4_3;
		step4Anim[3] = R.drawable.sound_step4_4;

		step5Anim[0] = R.drawable.sound_step5_1;
		step5Anim[1] = R.drawable.sound_step5_2;
		step5Anim[2] = R.drawable.sound_step5_3;
		
		animTimer = new Timer();
		animTimer.scheduleAtFixedRate(new animTimerTask(), 0, 300);
	}

	/**
	 * Runs on the Timer thread and posts the frame change to the UI thread, where views must be
	 * touched. Each run shows frame animIndex of the current step's array and advances it,
	 * wrapping at the array length.
	 */
	class animTimerTask extends TimerTask {
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					switch (currentStep) {
					case 1:
						Step1Img.setBackgroundDrawable(optionsImg(step1Anim[animIndex]));
						animIndex++;
						if (animIndex == 2) {
							animIndex = 0;
						}
						break;
					case 3:
						Step3Img.setBackgroundDrawable(optionsImg(step3Anim[animIndex]));
						animIndex++;
						if (animIndex == 6) {
							animIndex = 0;
						}
						break;
					case 4:
						Step4Img.setBackgroundDrawable(optionsImg(step4Anim[animIndex]));
						animIndex++;
						if (animIndex == 4) {
							animIndex = 0;
						}
						break;
					case 5:
						Step5Img.setBackgroundDrawable(optionsImg(step5Anim[animIndex]));
						animIndex++;
						if (animIndex == 3) {
							animIndex = 0;
						}
						break;
					}
				}
			});

		}
	}

	private void initView() {
		tipDialog = new xToastCancelDialog().createDialog(ViewOfSettingWifiNew.this, new showHelpOnClickListener(),
				new reconfigOnClickListener());

		cueTone = new CueTone(this);
		viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
		pb = (ProgressBar) findViewById(R.id.sound_step_4_pb);
		helpLayout = (RelativeLayout) findViewById(R.id.help_layout);
		helpImageView = (ImageView) findViewById(R.id.help_image);
		ssidText = (TextView) findViewById(R.id.ssid_text);
		pwdEdit = (EditText) findViewById(R.id.wifi_pwd);
		titleText = (TextView) findViewById(R.id.setting_sound_title);
		countText = (TextView) findViewById(R.id.count_tv);

		// 步骤一
		Step1Img = (ImageView) findViewById(R.id.sound_step_1_img);

		// 步骤三
		Step3Img = (ImageView) findViewById(R.id.sound_step_3_img);

		// 步骤四
		Step4Img = (Button) findViewById(R.id.sound_step_4_img);

		// 步骤五
		Step5Img = (ImageView) findViewById(R.id.sound_step_5_img);

		promptPlayer = MediaPlayer.create(this, R.raw.sound_help_setp1);
		promptPlayer.setLooping(false);
		promptPlayer.start();
	}

	@SuppressWarnings("deprecation")
	private BitmapDrawable optionsImg(int res) {
		Options opt = new Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		InputStream is = getResources().openRawResource(res);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new BitmapDrawable(getResources(), bitmap);
	}

	private void playHelpTip(int res) {
		cueTone.playKeySound(res);
	}

	/**
	 * The null check makes repeat calls do nothing; a cancelled Timer cannot be scheduled again,
	 * which is why callers create a new one afterwards.
	 */
	private void stopAnim() {
		try {
			if (animTimer != null) {
				animTimer.cancel();
				animTimer.purge();
				animTimer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void stopHelpTip(int res) {
		cueTone.stopKeySound(res);
	}

	@Override
	public void OnCallbackFunForUnDecodeDataServer(String sn, byte[] szData, int nLen, int datatype, int nSessionNo,
			int nIndex, int origlen) {

	}

	@Override
	public void OnCallbackFunForDataServer(String sn, ByteBuffer buffer, int datatype, int audiotype, int nSessionNo,
			int nIndex) {
	}

	@Override
	public void OnCallbackFunForComData(int hkid, int dType, int serId, String szParam) {
	}

	@Override
	public void OnCallbackFunForLanDate(String szUUID, String szPeerRsrc, int hkid, int nLan, int nStatus,
			String audioType) {
		// With JswUtil.bindedDevice set, only a report from that id ends the activity, returning
		// its id, hkid, video and audio types as a DevInfo under "devInfo", and the id is cleared.
		// With none set, the first LAN report ends it with an empty result. Either way pending
		// countdown ticks are removed before finish.
		if (JswUtil.bindedDevice != null) {
			if (szUUID.equals(JswUtil.bindedDevice)) {
				stopHelpTip(5);
				JswUtil.bindedDevice = null;
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				DevInfo dev = new DevInfo();
				dev.setDevId(szUUID);
				dev.setHkid(hkid);
				dev.setVideotype(szPeerRsrc);
				dev.setAudioType(audioType);
				bundle.putSerializable("devInfo", dev);
				intent.putExtras(bundle);
				setResult(MainActivity.SOUND_CODE, intent);
				cleanSendTimerTask();
				finish();
			}
		} else {
			Intent intent = new Intent();
			setResult(MainActivity.SOUND_CODE, intent);
			cleanSendTimerTask();
			finish();
		}

	}

	@Override
	public void OnCallbackFunForGetItem(byte[] result, int obj) {

	}

	@Override
	public void OnCallbackFunForRegionMonServer(int hkid) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_setting_soundwifi_new);
		ons = OnlineService.getInstance();

		locale = getResources().getConfiguration().locale;
		country = locale.getCountry();

		// The "smart" extra picks the smart-connection or the sound path for the whole activity.
		isSmart = getIntent().getBooleanExtra("smart", false);

		// Order matters: init writes into views found by initView, and initAnim starts the timer
		// that draws into them.
		initView();
		init();
		initAnim();
	}

	@Override
	protected void onDestroy() {
		// promptPlayer always holds the latest player, since each step that replaces it stores the
		// new one back in the field.
		stopAnim();
		promptPlayer.release();
		super.onDestroy();
	}

	/**
	 * Used by the Back key and the back button; it leaves with SOUND_CODE and an empty intent,
	 * without a DevInfo.
	 */
	public void goBack(View view) {
		Intent intent = new Intent();
		setResult(MainActivity.SOUND_CODE, intent);
		finish();
	}

	public void closeHelp(View v) {
		helpLayout.setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		// Leaving the screen stops the countdown and whichever sending path is active.
		cleanSendTimerTask();
		if (isSmart) {
			IoTManager.StopSmartConnection();
		} else {
			bSendVocie = 0;
			player.stop();
		}
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		// Every key is consumed because the method always returns true; Home does nothing and Back
		// goes through goBack.
		switch (keycode) {
		// 屏蔽系统Home键
		case KeyEvent.KEYCODE_HOME:
			break;
		// Back键
		case KeyEvent.KEYCODE_BACK:
			goBack(null);
			return true;
		}
		return true;
	}

	/**
	 * Moves to the next child and sets up that step. The old timer is cancelled and a fresh one
	 * made, but only the step 3 and step 5 branches schedule it.
	 */
	public void showNext(View v) {
		stopAnim();
		viewFlipper.showNext();
		animTimer = new Timer();
		animIndex = 0;
		switch (viewFlipper.getDisplayedChild()) {
		// 第二步
		case 1:
			promptPlayer.stop();
			playHelpTip(2);
			if (isSmart) {
				titleText.setText(R.string.RootConfig_OneKey_title);
			} else {
				titleText.setText(R.string.RootConfig_Sound_title);
			}
			
			isStep2 = true;
			currentStep = 2;
			break;
		// 第三步
		case 2:
			// Smart mode skips the sound steps: it starts the native send of SSID, password and
			// auth mode, jumps straight to child 4, starts the 90-second countdown and registers
			// for LAN callbacks.
			if (isSmart) {
				stopHelpTip(2);
				playHelpTip(5);
				String setSSID = ssidText.getText().toString();
				String pwdString = pwdEdit.getText().toString();
				// A fixed all-FF BSSID is passed rather than a scanned one.
				String setBSSID = "FF:FF:FF:FF:FF:FF";
				Log.e("setWifi..........", setSSID + "  " + setBSSID + "   " + mAuthMode);
				IoTManager.StartSmartConnection(setSSID, pwdString, setBSSID, mAuthMode);

				viewFlipper.setDisplayedChild(4);
				countSecond = 91;
				countText.setText(formatString());
				mHandler.sendEmptyMessageDelayed(2, 1000);
				titleText.setText(R.string.setting_sound_step5_title);
				isStep5 = true;
				currentStep = 5;
				animTimer.scheduleAtFixedRate(new animTimerTask(), 0, 300);
				ons.setCallBackData(this);
			} else {
				stopHelpTip(2);
				// The step 1 player is released and replaced by the step 3 prompt; step 3 frames
				// change once a second rather than every 300 ms.
				promptPlayer.release();
				promptPlayer = MediaPlayer.create(this, R.raw.sound_help_setp3);
				promptPlayer.start();
				titleText.setText(R.string.setting_sound_step3_title);
				isStep3 = true;
				currentStep = 3;
				animTimer.scheduleAtFixedRate(new animTimerTask(), 0, 1000);
			}
			break;
		// 第四步
		case 3:
			promptPlayer.stop();
			promptPlayer.release();
			promptPlayer = MediaPlayer.create(this, R.raw.sound_help_setp4);
			promptPlayer.start();
			countText.setText(formatString());
			titleText.setText(R.string.setting_sound_step4_title);
			isStep4 = true;
			currentStep = 4;
			break;
		// 第五步
		case 4:
			// Entering the wait resets the progress bar and its ticks, restarts the countdown at
			// 90, clears bSendVocie so the sender thread exits at its next check, and registers
			// this activity with OnlineService so LAN reports reach OnCallbackFunForLanDate.
			pb.setVisibility(View.GONE);
			pb.setProgress(0);
			mHandler.removeMessages(4);
			countSecond = 91;
			countText.setText(formatString());
			mHandler.sendEmptyMessageDelayed(2, 1000);
			bSendVocie = 0;
			player.stop();
			promptPlayer.stop();
			playHelpTip(5);
			titleText.setText(R.string.setting_sound_step5_title);
			isStep5 = true;
			currentStep = 5;
			animTimer.scheduleAtFixedRate(new animTimerTask(), 0, 300);
			ons.setCallBackData(this);
			break;
		}
	}

	public void showPrevious(View v) {
		// The switch reads the child index after moving back, so case 3 means the user left child
		// 4, the step 5 wait.
		animIndex = 0;
		if (viewFlipper.getDisplayedChild() > 0) {
			viewFlipper.showPrevious();
			switch (viewFlipper.getDisplayedChild()) {
			case 0:
				currentStep = 1;
				titleText.setText(R.string.setting_sound_step1_title);
				break;
			case 1:
				currentStep = 2;
				titleText.setText(R.string.RootConfig_Sound_title);
				break;
			case 2:
				currentStep = 3;
				titleText.setText(R.string.setting_sound_step3_title);
				// Going back from step 4 to step 3 ends any tone sending.
				bSendVocie = 0;
				player.stop();
				break;
			case 3:
				// Back from the step 5 wait ends its countdown and the smart connection.
				cleanSendTimerTask();
				if (isSmart) {
					IoTManager.StopSmartConnection();
					currentStep = 2;
					titleText.setText(R.string.RootConfig_OneKey_title);
					viewFlipper.setDisplayedChild(1);
				} else {
					currentStep = 4;
					titleText.setText(R.string.setting_sound_step4_title);
				}

				break;

			default:
				break;
			}
		} else {
			// Back from the first child leaves the activity.
			goBack(null);
		}
	}

	public void showHelp(View v) {
		// Only these four ids show a help layout; any other view does nothing.
		switch (v.getId()) {
		case R.id.help_step1:
			xToastHelpDialog.createDialog(ViewOfSettingWifiNew.this, R.layout.soundwifi_step1_help).show();
			break;
		case R.id.help_step2:
			xToastHelpDialog.createDialog(ViewOfSettingWifiNew.this, R.layout.soundwifi_step2_help).show();
			break;
		case R.id.help_step4:
			xToastHelpDialog.createDialog(ViewOfSettingWifiNew.this, R.layout.soundwifi_step4_help).show();
			break;
		case R.id.help_step5:
			xToastHelpDialog.createDialog(ViewOfSettingWifiNew.this, R.layout.soundwifi_step5_help).show();
			break;
		default:
			break;
		}

	}

	/**
	 * 1 while tones are being sent, 0 otherwise; volatile because the UI thread clears it to stop
	 * the loop running on the sender thread.
	 */
	public volatile int bSendVocie = 0;

	class VoicePalyThrad extends Thread {
		@Override
		public void run() {
			PlaySSIDVoice();
		}
	};

	/**
	 * Presses during a running send are ignored. The flag is set before the thread starts, so the
	 * loop condition already holds when PlaySSIDVoice begins.
	 */
	public void setWifi(View v) throws InterruptedException {
		if (bSendVocie != 1) {
			stopHelpTip(4);
			mHandler.sendEmptyMessageDelayed(4, 1000);
			pb.setVisibility(View.VISIBLE);
			// A send that ran its five rounds has cancelled the timer, so a new one is made.
			stopAnim();
			animTimer = new Timer();
			animTimer.scheduleAtFixedRate(new animTimerTask(), 0, 300);
			bSendVocie = 1;
			new VoicePalyThrad().start();
		}
	}

	/**
	 * Each round encodes SSID and password and plays them on the lower frequency set, waits 3
	 * seconds, then plays them on the upper set; both sets have 19 entries. The password is read
	 * from the field on every play, so an edit made during sending takes effect on the next play.
	 * After five rounds the flag is cleared and the animation stopped.
	 */
	public void PlaySSIDVoice() {

		int[] freqs1 = new int[] { 4000, 4200, 4600, 4800, 5000, 5200, 5400, 5600, 5800, 6000, 6200, 6400, 6600, 6800,
				7000, 7200, 7400, 7600, 7800 };

		int[] freqs2 = new int[] { 15000, 15200, 15400, 15600, 15800, 16000, 16200, 16400, 16600, 16800, 17000, 17200,
				17400, 17600, 17800, 18000, 18200, 18400, 18600 };

		int i = 0;
		while (bSendVocie == 1) {
			player.setFreqs(freqs1);
			byte[] data = DataEncoder.encodeSSIDWiFi(ssid, pwdEdit.getText().toString());
			player.play(data, 1, 200);

			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// A stop during the 3-second sleep skips the second play and ends the thread.
			if (bSendVocie == 1) {
				player.setFreqs(freqs2);
				data = DataEncoder.encodeSSIDWiFi(ssid, pwdEdit.getText().toString());
				player.play(data, 1, 200);
			} else {
				bSendVocie = 0;
				return;
			}

			// 发送五轮后停掉声音动画
			if (++i == 5) {
				bSendVocie = 0;
				stopAnim();
				return;
			}
		}
	}

	/**
	 * Reached from mHandler codes 1 and 2; the animation is stopped through runOnUiThread, then
	 * the active sending path is stopped.
	 */
	private void stopSendSound() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stopAnim();
			}
		});
		if (isSmart) {
			IoTManager.StopSmartConnection();
		} else {
			bSendVocie = 0;
			player.stop();
		}
	}

	/**
	 * Sets the music stream to its maximum with flags 0, so no volume panel is shown.
	 */
	public void autoSetAudioVolumn() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
	}

}
