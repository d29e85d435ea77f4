/*
 * Shows and edits a camera's motion and sound alarm sensitivity. onCreate builds the label arrays
 * and views, then getAlarmSens fetches the device's record for item 205 as "key=value;" text and
 * maps its sens and audio values onto two switch icons and labels. The toggle handlers and
 * onActivityResult, which receives a pick from ViewOfSettingSelect, change sensValue and
 * voiceSensValue in memory only. When the user leaves by goBack or the back key, saveData writes
 * those two values back into the fetched record and sends it with setLanSysInfo. The views and
 * label arrays must exist before getData runs, which is the order onCreate follows.
 */
package x.jsw.cam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.ByteBuffer;

import x.jsw.cam.Bean.DevInfo;

import x1.Studio.Core.IVideoDataCallCack;
import x1.Studio.Core.OnlineService;

public class ViewOfSettingAlarm extends Activity implements IVideoDataCallCack {

	public static int alarm_CODE = 5;
	/**
	 * Request code for the motion sensitivity picker. ViewOfSettingSelect answers "sens" with its
	 * own sens_CODE of 4, and onActivityResult needs both codes to match.
	 */
	public static int sens_CODE = 4;
	private ImageView sdSwitch, alarmSwitch;
	private TextView sensText, voiceSensText;
	private DevInfo devInfo;
	/**
	 * Raw record from getLanSysInfo, kept so processSdAlarm can write back every pair it does not
	 * change.
	 */
	private String sensData;
	/**
	 * 0 means the motion alarm is off; 1 to 3 select sensLevel[sensValue - 1].
	 */
	public int sensValue;
	private String sdAlarmInfo;
	private int sdValue;
	private String[] sensLevel;
	private OnlineService ons;
	private ImageView voiceSwitch;

	private String[] voiceSensLevel;
	/**
	 * Offset by one from sensValue: 1 means the sound alarm is off, and 2 to 4 select
	 * voiceSensLevel[voiceSensValue - 2].
	 */
	public int voiceSensValue = 1;
	/**
	 * Must equal ViewOfSettingSelect.vocie_CODE (10), the code it returns for "voice".
	 */
	public static int voice_CODE = 10;

	private void getAlarmSens() {

		// A reply of length 0 or 1 leaves every value and view as it was.
		sensData = ons.getLanSysInfo(205, devInfo.getDevId());
		if (sensData.length() > 1) {
			String[] pairs = sensData.split(";");
			for (int i = 0; i < pairs.length; i++) {
				System.out.println(pairs[i]);
				// Each pair must contain '='; otherwise indexOf gives -1 and substring throws.
				String key = pairs[i].substring(0, pairs[i].indexOf("="));
				String value = pairs[i].substring(pairs[i].indexOf("=") + 1,
						pairs[i].length());
				if (key.equals("sens")) {
					sensValue = Integer.parseInt(value);
				}

				if (key.equals("audio")) {
					voiceSensValue = Integer.parseInt(value);
				}

			}

			// For sens=2 the label is sensLevel[1], the Normal string, and the switch shows on.
			// Only the on icon is set here; a value of 0 just clears the label.
			if (sensValue != 0) {
				alarmSwitch.setBackgroundResource(R.drawable.swich_on);
				sensText.setText(sensLevel[sensValue - 1]);
			} else {
				sensText.setText("");
			}

			// For audio=3 the label is voiceSensLevel[1], the Medium entry.
			if (voiceSensValue > 1) {
				voiceSwitch.setBackgroundResource(R.drawable.swich_on);
				voiceSensText.setText(voiceSensLevel[voiceSensValue - 2]);
			} else {
				voiceSensText.setText("");
			}
		}

	}

	private void getData() {
		getAlarmSens();

	}

	private void initView() {
		sdSwitch = (ImageView) findViewById(R.id.setting_alarm_sdcard_img);

		alarmSwitch = (ImageView) findViewById(R.id.setting_alarm_mition_img);
		sensText = (TextView) findViewById(R.id.setting_alarm_sens_text);

		voiceSwitch = (ImageView) findViewById(R.id.setting_voicealarm_mition_img);
		voiceSensText = (TextView) findViewById(R.id.setting_voicealarm_sens_text);
	}

	/**
	 * Builds the record to save. Pairs keep their order and any unknown keys, sens and audio take
	 * the current fields, each pair ends in ';', and devid is appended. For sensData
	 * "sens=2;audio=3;x=1", after the alarm is switched off, the result is
	 * "sens=0;audio=3;x=1;devid=<id>;". Without a fetched record longer than one character it
	 * returns the empty string.
	 */
	private String processSdAlarm() {
		String sdData = "";
		if (sensData.length() > 1) {
			String[] pairs = sensData.split(";");
			for (int i = 0; i < pairs.length; i++) {
				String key = pairs[i].substring(0, pairs[i].indexOf("="));
				if (key.equals("sens")) {
					pairs[i] = key + "=" + sensValue;
				}

				if (key.equals("audio")) {
					pairs[i] = key + "=" + voiceSensValue;
				}
			}
			for (int i = 0; i < pairs.length; i++) {
				String key = pairs[i].substring(0, pairs[i].indexOf("="));
				String value = pairs[i].substring(pairs[i].indexOf("=") + 1,
						pairs[i].length());
				sdData = sdData + key + "=" + value + ";";
			}

			return sdData + "devid" + "=" + devInfo.getDevId() + ";";
		}

		return sdData;
	}

	private void saveData() {
		// The record is sent by hkid, while the fetch used the device id. finish closes the screen
		// as soon as the call returns.
		ons.setLanSysInfo(devInfo.getHkid(), 205, processSdAlarm());
		finish();
	}

	@Override
	public void OnCallbackFunForComData(int arg0, int arg1, int arg2,
			String arg3) {

	}

	@Override
	public void OnCallbackFunForDataServer(String arg0, ByteBuffer arg1,
			int arg2, int arg3, int arg4, int arg5) {

	}

	@Override
	public void OnCallbackFunForGetItem(byte[] arg0, int arg1) {

	}

	@Override
	public void OnCallbackFunForLanDate(String arg0, String arg1, int arg2,
			int arg3, int arg4, String arg5) {

	}

	@Override
	public void OnCallbackFunForRegionMonServer(int arg0) {

	}

	@Override
	public void OnCallbackFunForUnDecodeDataServer(String arg0, byte[] arg1,
			int arg2, int arg3, int arg4, int arg5, int arg6) {

	}

	public void goBack(View v) {
		saveData();
	}

	public void goSens(View v) {
		Intent intent = new Intent();
		intent.setClass(this, ViewOfSettingSelect.class);
		Bundle data = new Bundle();
		data.putString("function", "sens");
		data.putStringArray("info", sensLevel);
		data.putString("name", sensText.getText().toString());
		intent.putExtras(data);
		startActivityForResult(intent, sens_CODE);
	}

	public void goVoiceSens(View v) {
		Intent intent = new Intent();
		intent.setClass(this, ViewOfSettingSelect.class);
		Bundle data = new Bundle();
		data.putString("function", "voice");
		data.putStringArray("info", voiceSensLevel);
		data.putString("name", voiceSensText.getText().toString());
		intent.putExtras(data);
		startActivityForResult(intent, voice_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// position is the index picked in ViewOfSettingSelect. A cancel there answers
		// RESULT_CANCELED, which matches neither branch, so nothing changes.
		Bundle bData = data.getExtras();
		int position = bData.getInt("result");
		if (requestCode == sens_CODE && resultCode == sens_CODE) {
			sensText.setText(sensLevel[position]);
			// Index 0 to 2 becomes sensValue 1 to 3, so picking the third entry gives 3.
			sensValue = position + 1;
			alarmSwitch.setBackgroundResource(R.drawable.swich_on);
		}

		if (requestCode == voice_CODE && resultCode == voice_CODE) {
			voiceSensText.setText(voiceSensLevel[position]);
			// Index 0 to 2 becomes voiceSensValue 2 to 4.
			voiceSensValue = position + 2;
			voiceSwitch.setBackgroundResource(R.drawable.swich_on);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_alarm);
		MyApplication.getInstance().addActivity(this);
		// devInfo is read before getData, which needs its device id.
		devInfo = (DevInfo) this.getIntent().getSerializableExtra("devInfo");
		ons = OnlineService.getInstance();
		// Registers this activity as the service's callback target; onDestroy clears it.
		ons.setCallBackData(this);
		sensLevel = new String[] {
				getResources().getString(R.string.AlarmConfig_Low),
				getResources().getString(R.string.AlarmConfig_Normal),
				getResources().getString(R.string.AlarmConfig_Good) };

		// The three labels, in the order that voiceSensValue 2, 3 and 4 select.
		voiceSensLevel = new String[] { "High ((>80dB)",
				"Medium (70dB~80dB)", "Low (>60dB~70dB)" };
		initView();
		getData();

	}

	@Override
	protected void onDestroy() {
		ons.setCallBackData(null);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Saves and finishes, then lets the default key handling run as well.
			saveData();
			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Turning the alarm on always starts at the lowest level, sensValue 1.
	 */
	public void setAlarm(View v) {
		if (sensValue != 0) {
			sensText.setText("");
			sensValue = 0;
			alarmSwitch.setBackgroundResource(R.drawable.swich_off);
		} else {
			sensText.setText(sensLevel[0]);
			sensValue = 1;
			alarmSwitch.setBackgroundResource(R.drawable.swich_on);
		}
	}

	public void setSdAlarm(View v) {
		// Only the in-memory flag and the icon change here.
		if (sdValue == 0) {
			sdSwitch.setBackgroundResource(R.drawable.swich_on);
			sdValue = 1;
		} else {
			sdValue = 0;
			sdSwitch.setBackgroundResource(R.drawable.swich_off);
		}

	}

	public void setVoiceAlarmSens(View v) {
		// Any level turns off to 1, and off turns on at 2, the first voiceSensLevel entry.
		if (voiceSensValue != 1) {
			voiceSensText.setText("");
			voiceSensValue = 1;
			voiceSwitch.setBackgroundResource(R.drawable.swich_off);
		} else {
			voiceSensText.setText(voiceSensLevel[0]);
			voiceSensValue = 2;
			voiceSwitch.setBackgroundResource(R.drawable.swich_on);
		}

	}

}
