/*
 * Sends the phone's current SSID and a typed password to a device as sound. onCreate binds the
 * views, reads the SSID with quotes removed, sets the media volume to maximum and makes a
 * VoicePlayer. setWifi checks the password length, runs handler case 0 to show the animation and
 * schedule a stop after 90 s, then starts a VoicePalyThrad whose PlaySSIDVoice plays a prompt and
 * then loops encoded data over a low and a high frequency band. The shared flag bSendVocie ends
 * that loop; stopSendSound and goBack set it to 0 and stop the player.
 */
package x.jsw.cam;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import voice.decoder.VoiceRecognizer;
import voice.encoder.DataEncoder;
import voice.encoder.VoicePlayer;

import x.jsw.cam.UI.xToast;

public class ViewOfSettingSoundWifi extends Activity {

	static {
		// Runs once when the class is first loaded, before onCreate.
		System.loadLibrary("voiceRecog");
	}

	private LinearLayout imgLayout, inputLayout;
	private ImageView sendImg, rotateImg;
	private AnimationDrawable frameAnimation;
	private String ssid;
	private EditText pwdEdit;
	private TextView ssidText;
	private WifiManager wifiManager;

	private VoicePlayer player;
	private VoiceRecognizer recognizer;
	private MediaPlayer promptPlayer;
	
	/**
	 * Needs ssidText, so onCreate calls initView first; replace strips every quote character, e.g.
	 * "\"Home\"" becomes Home.
	 */
	private void init() {
		wifiManager = (WifiManager) getSystemService(Service.WIFI_SERVICE);
		ssid = wifiManager.getConnectionInfo().getSSID();
		ssid = ssid.replace("\"", "");
		ssidText.setText(ssid);
		
		// The volume is raised before the player exists, so playback starts at full media volume.
		autoSetAudioVolumn();
		player = new VoicePlayer();
	}

	private void initSendSoundAnim() {
		frameAnimation = (AnimationDrawable) sendImg.getBackground();
		frameAnimation.setOneShot(false);
	}

	private void initView() {
		ssidText = (TextView) findViewById(R.id.ssid_text);
		pwdEdit = (EditText) findViewById(R.id.wifi_pwd);
		inputLayout = (LinearLayout) findViewById(R.id.sound_input_layout);
		imgLayout = (LinearLayout) findViewById(R.id.sound_sending_layout);
		sendImg = (ImageView) findViewById(R.id.sound_sending);
		sendImg.setBackgroundResource(R.anim.send_sound_wifi);
		rotateImg = (ImageView) findViewById(R.id.sound_inside);
		
		initSendSoundAnim();
	}

	private void startSendSound() {
		runOnUiThread(new Runnable() {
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
			Animation operatingAnim = 
					AnimationUtils.loadAnimation(this, R.anim.sound_wifi_rotate);
			operatingAnim.setInterpolator(new LinearInterpolator());
			rotateImg.startAnimation(operatingAnim);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clearing the flag and stopping the player happen on the calling thread at once, while the
	 * view changes are posted to the UI thread; it is reached from the timeout message and the
	 * back key.
	 */
	private void stopSendSound() {
		runOnUiThread(new Runnable() {
			public void run() {
				stopSendSoundAnim();

				inputLayout.setVisibility(View.VISIBLE);
				imgLayout.setVisibility(View.GONE);
			}
		});

		bSendVocie = 0;
		player.stop();
	}

	private void stopSendSoundAnim() {
		try {
			frameAnimation.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void autoSetAudioVolumn() {
		AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		int streamType = AudioManager.STREAM_MUSIC;
		// Flags 0 means no volume panel is shown.
		audioManager.setStreamVolume(streamType, audioManager.getStreamMaxVolume(streamType), 0);
	}
	

	/**
	 * 1 while sending; the playback thread reads it, and the UI-side methods write it.
	 */
	public int bSendVocie = 1;

	public void PlaySSIDVoice() {
		// Casting before dividing avoids integer division: volume 5 of max 7 gives 0.71 instead of
		// 0.
		AudioManager am = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
		// The prompt's gain (0..1) follows the system volume.
		float volume = (float) am.getStreamVolume(AudioManager.STREAM_SYSTEM)
				/ am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		Locale locale = getResources().getConfiguration().locale;
		// Only region CN gets tip2.
		String country = locale.getCountry();
		// Each send makes a new prompt player; the one before is released.
		if (promptPlayer != null) {
			promptPlayer.release();
		}
		// Any country other than "CN", including an empty one, gets tip_en.
		if (!(country.equals("CN"))) {
			promptPlayer = MediaPlayer.create(this, R.raw.tip_en);
		} else {
			promptPlayer = MediaPlayer.create(this, R.raw.tip2);
		}
		promptPlayer.setVolume(volume, volume);
	    promptPlayer.setLooping(false);
	    promptPlayer.start();
	    
	    // delay before sending
	    try {
			// Sleeps on the worker thread so the prompt can play before data is sent.
			Thread.sleep(4500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	    // Each pass plays the low band, waits 4 s, checks the flag, plays the high band and waits
	    // 4 s; both arrays hold 19 frequencies (4000–7800 and 15000–18600).
	    while (bSendVocie == 1) {
		    int[] freqsMin = {4000,4200,4600,4800,5000,5200,5400,5600,5800,6000,6200,6400,6600,6800,7000,7200,7400,7600,7800}; // 低频段音频  
		    player.setFreqs(freqsMin);
		    // The data is re-encoded on every play, so password edits made during sending are
		    // picked up.
		    byte[] data = DataEncoder.encodeSSIDWiFi(ssid, pwdEdit.getText().toString());
		    player.play(data,1,200);

		    try {
				Thread.sleep(4000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		    // Checked mid-pass so that a stop skips the high-band play.
		    if (bSendVocie != 1) {
		    	bSendVocie = 0;
		    	return;
		    }

	    int[] freqsMax = {15000,15200,15400,15600,15800,16000,16200,16400,16600,16800,17000,17200,17400,17600,17800,18000,18200,18400,18600};    	// 高频段音频  
	    player.setFreqs(freqsMax);
		data = DataEncoder.encodeSSIDWiFi(ssid, pwdEdit.getText().toString());
		player.play(data, 1,200);	    

	    try {
			Thread.sleep(4000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	    }
	}
	
	/**
	 * Clears the flag and stops the player, so the worker loop ends instead of outliving the
	 * screen.
	 */
	public void goBack(View v) {
		bSendVocie = 0;
		player.stop();
		finish();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_setting_soundwifi);
		
		initView();
		init();

	}



	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
				return true;
			case KeyEvent.KEYCODE_BACK:
				stopSendSound();
				finish();
				return true;
			default:
				return true;
		}
	}

	/**
	 * The password is accepted if it is empty or at least 8 characters; "1234567" (7) shows the
	 * toast and returns before any UI change. Case 0 runs synchronously, the flag is reset to 1
	 * because a previous stop left it 0, and each press starts another thread.
	 */
	public void setWifi(View v) throws InterruptedException {
		if (pwdEdit.getText().toString().length() == 0 || pwdEdit.getText().toString().length() >= 8) {
			
		} else {
			xToast.makeText(this, R.string.RootConfig_Sound_ChangPassword_tooShort).show();
			return;
		}
		Message msg = new Message();
		msg.what = 0;

		mHandler.handleMessage(msg);
		bSendVocie = 1;
		new VoicePalyThrad().start();
	}

	/**
	 * Same switch as the smart-link screen: case 0 starts the animation and queues case 1 after
	 * 90000 ms, case 1 stops sending, and case 5 does nothing.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Message msg1 = obtainMessage(1);
				sendMessageDelayed(msg1, 90000);
				startSendSound();
				break;
			case 1:
				stopSendSound();
				break;
			case 5:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	
	/**
	 * Runs PlaySSIDVoice off the UI thread so its sleeps do not block the screen.
	 */
	class VoicePalyThrad extends Thread {

		public void run() {
			PlaySSIDVoice();
		}
	}
}
