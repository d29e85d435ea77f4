/*
 * Device settings menu that receives a DevInfo through the "devInfo" extra, requests the device's
 * system info on creation and reads its MAC from a LAN query. Menu buttons either open other
 * setting screens, handing on the same DevInfo, or confirm a restore or a one-key update through
 * dialogs that send OnlineService.setLanSysInfo commands. For devices whose net type is 2, the
 * Wi-Fi and update buttons post message 1 to mHandler, which shows the System_Device_NeedLan toast
 * instead.
 */
package x.jsw.cam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import x.jsw.cam.Bean.DevInfo;
import x.jsw.cam.UI.xToast;

import x1.Studio.Core.OnlineService;

public class MainSettingActivity extends Activity {
	/**
	 * Set in onCreate from the intent and dereferenced by every handler, so the launching screen
	 * must supply "devInfo".
	 */
	private DevInfo devInfo;
	private OnlineService ons;
	private Button oneKeyUpdateBtn;
	private Dialog updateDialog = null;
	/**
	 * Filled by getMac. It stays null if the reply has fewer than two fields or no "mac" key, and
	 * is sent as it is with the restore command.
	 */
	private String mac;
	private Dialog restoreDialog = null;

	/**
	 * Built once and reused. Confirm sends command 202 with the MAC to the device's hkid and
	 * reports rebooting unless the call returns -1. Cancel finishes the whole settings screen, not
	 * just the dialog.
	 */
	private void ShowRestoreDialog() {
		if (restoreDialog == null) {
			restoreDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.SystemInfo_Restore)
					.setMessage(R.string.SystemInfo_sure_refactory)
					.setPositiveButton(R.string.app_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									int result = ons.setLanSysInfo(
											devInfo.getHkid(), 202, mac);
									if (result != -1)
										xToast.makeText(
												MainSettingActivity.this,
												R.string.System_Device_Rebooting)
												.show();
									else
										xToast.makeText(
												MainSettingActivity.this,
												R.string.app_failed)
												.show();
								}
							})
					.setNegativeButton(R.string.app_cannel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									MainSettingActivity.this.finish();
								}
							}).create();
		}
		if (!restoreDialog.isShowing()) {
			restoreDialog.show();
		}
	}

	/**
	 * Follows the same pattern as the restore dialog, but sends command 106 with a null argument.
	 */
	private void ShowUpdateDialog() {
		if (updateDialog == null) {
			updateDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.System_Update_Tips)
					.setMessage(R.string.System_Update_Sure)
					.setPositiveButton(R.string.app_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									int result = ons.setLanSysInfo(
											devInfo.getHkid(), 106, null);
									if (result != -1)
										xToast.makeText(
												MainSettingActivity.this,
												R.string.System_Device_Rebooting)
												.show();
									else
										xToast.makeText(
												MainSettingActivity.this,
												R.string.app_failed)
												.show();
								}
							})
					.setNegativeButton(R.string.app_cannel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									MainSettingActivity.this.finish();
								}
							}).create();
		}
		if (!updateDialog.isShowing()) {
			updateDialog.show();
		}
	}

	/**
	 * Parses a "key=value;key=value" reply to query 201 and keeps the value of the "mac" key. For
	 * example, "a=1;mac=AA" splits into two entries and mac becomes "AA". A single-field reply
	 * returns early and leaves mac unchanged.
	 */
	private void getMac() {
		String result = ons.getLanSysInfo(201, devInfo.getDevId());
		String[] array = result.split(";");
		if (array.length <= 1)
			return;
		if (array.length > 0 || array != null) {
			for (int i = 0; i < array.length; i++) {
				String key = array[i].substring(0,
						array[i].indexOf("="));
				String value = array[i].substring(
						array[i].indexOf("=") + 1, array[i].length());
				if (key.equals("mac"))
					mac = value;
			}
		}
	}
	
	class OneKeyUpdateOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Net type 2 gets the System_Device_NeedLan toast through mHandler; other types open
			// the update dialog.
			if (devInfo.getNetType() == 2) {
				mHandler.sendEmptyMessage(1);
			} else {
				ShowUpdateDialog();
			}
		}
	}

	public void goAlarm(View view) {
		goSetting(ViewOfSettingAlarm.class);
	}

	public void goBack(View view) {
		finish();
	}

	public void goMail(View view) {
		goSetting(ViewOfSettingEmail.class);
	}

	public void goSoundWifi(View view) {
		goSetting(ViewOfSettingSoundWifi.class);
	}

	public void goWifi(View view) {
		if (devInfo.getNetType() == 2)
			mHandler.sendEmptyMessage(1);
		else
			goSetting(ViewOfSettingWifi.class);
	}

	/**
	 * Only message 1 is handled; any other what value is ignored.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				xToast.makeText(MainSettingActivity.this,
						R.string.System_Device_NeedLan).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_menu);
		MyApplication.getInstance().addActivity(this);
		ons = OnlineService.getInstance();
		devInfo = (DevInfo) getIntent().getSerializableExtra("devInfo");

		oneKeyUpdateBtn = (Button) findViewById(R.id.onkey_update_btn);
		oneKeyUpdateBtn.setOnClickListener(new OneKeyUpdateOnClickListener());
		// For net type 2, the WAN path is queried with codes 0 and 108, and the first result is
		// printed to stdout. Other types query the LAN path by hkid and device id.
		if (devInfo.getNetType() == 2) {
			System.out.println(ons.getWanSysDevInfo(devInfo.getDevId(), 0));
			ons.getWanSysDevInfo(devInfo.getDevId(), 108);
		} else
			ons.getLanSysDevInfo(devInfo.getHkid(), devInfo.getDevId());
		
		// Runs after the info request whatever the net type, so mac is set before either dialog
		// can be opened.
		getMac();
	}

	/**
	 * 跳转到其它配置界面
	 */
	private void goSetting(Class<?> targetActivity) {
		// Each sub-screen gets the same DevInfo under "devInfo", and this menu stays on the back
		// stack beneath it.
		Intent intent = new Intent();
		intent.setClass(this, targetActivity);

		Bundle bundle = new Bundle();
		bundle.putSerializable("devInfo", devInfo);
		intent.putExtras(bundle);

		startActivity(intent);
	}

	public void restore(View view) {
		ShowRestoreDialog();
	}
}
