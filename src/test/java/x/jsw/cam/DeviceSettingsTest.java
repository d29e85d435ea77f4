/*
 * Tests the per-camera settings screens (update, restore, Wi-Fi, alarm, mail and sound Wi-Fi)
 * opened from MainSettingActivity. settings() builds the settings screen for a camera, and open()
 * sets up whichever screen was started last after checking its class. choose() picks a row on the
 * selection screen and hands the answer back to its caller, while left() destroys a screen that
 * Back has finished. After a screen has left, tests read the camera's stored records with
 * getLanSysInfo under a record number and devid. This is how they check what the screens sent.
 * Because those records last the whole run, the alarm test's expected starting values depend on
 * the reset in setUp.
 */
package x.jsw.cam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import x.jsw.cam.Bean.DevInfo;
import x1.Studio.Core.OnlineService;
import x1.Studio.Core.Util.JswUtil;

/**
 * The device settings screens, reached from MainSettingActivity with the
 * devInfo extra that MainActivity.goSetting gives. The camera records live in the SDK stand-in for
 * the whole run, so each test first restores the LAN camera's defaults with 202, as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

	/**
	 * The camera most tests configure; its devid JSW100001 is the key its records are read under.
	 */
	private static final DevInfo LAN = new DevInfo("JSW100001", 1, "H264", "G711", 1);

	/** As MainActivity builds a camera that getState (119) reports online over WAN. */
	private static DevInfo wan(String devid) {
		DevInfo dev = new DevInfo();
		dev.setDevId(devid);
		dev.setPassword("123456");
		dev.setStatus(1);
		dev.setNetType(2);
		return dev;
	}

	@Before
	public void setUp() {
		Phone.setUp("192.168.1.1");
		// Runs before any screen is built, so each test starts from sens=0;audio=1, which the
		// alarm test expects to show as both off.
		OnlineService.getInstance().setLanSysInfo(1, 202, null);
	}

	private static ActivityController<MainSettingActivity> settings(DevInfo dev) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), MainSettingActivity.class);
		Bundle bundle = new Bundle();
		// The camera travels as a Serializable under "devInfo" in a Bundle, as goSetting sends it.
		bundle.putSerializable("devInfo", dev);
		it.putExtras(bundle);
		return Robolectric.buildActivity(MainSettingActivity.class, it).setup();
	}

	/** The screen from started last (waiting for it), set up. */
	private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
		Intent it = Phone.started(from);
		// Checking the class first makes a wrong navigation fail here with a clear message.
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(cls, it).setup();
	}

	/** Back was tapped: the screen finishes, and the phone destroys it. */
	private static void left(ActivityController<? extends Activity> screen) {
		assertTrue(screen.get().isFinishing());
		// Records are read only after these lifecycle steps, so whatever the screen saves while
		// leaving has run by then.
		screen.pause().stop().destroy();
	}

	/** Picks row position in the ViewOfSettingSelect that from started, and hands the answer back. */
	private static ViewOfSettingSelect choose(Activity from, int position) {
		ViewOfSettingSelect select = open(from, ViewOfSettingSelect.class).get();
		ListView list = select.findViewById(R.id.setting_select_list);
		list.performItemClick(null, position, position);
		// goBack hands the picked row back, and Phone.back delivers it to from; the waitFor then
		// lets the clock run so from's delayed work completes.
		select.goBack(null);
		Phone.back(from, select);
		Phone.waitFor(() -> true);
		return select;
	}

	@Test
	public void settingsButtonWhileACameraPlaysOpensItsSettings() {
		JswUtil.isAp = false;
		// Static flags as after a login on the home network; they shape how MainActivity treats
		// the camera.
		JswUtil.isLogin = true;
		Intent it = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		it.putExtra("jsonData", "{\"result\":\"200\",\"userid\":\"7\",\"access_token\":\"t\","
				+ "\"user_data\":{\"username\":\"ann\",\"nickname\":\"Ann\"},"
				+ "\"dev_data\":[{\"devid\":\"JSW100001\",\"remark\":\"Door\"}]}");
		// Passing LAN in lanDevList makes the camera known on the LAN to the main screen.
		it.putExtra("lanDevList", new Object[] { LAN });
		MainActivity main = Robolectric.buildActivity(MainActivity.class, it).setup().get();
		// Starts the camera, so goSetting has a current camera to open settings for.
		main.callDevice(null);
		main.goSetting(null);
		MainSettingActivity settings = open(main, MainSettingActivity.class).get();
		assertEquals("JSW100001", ((DevInfo) settings.getIntent().getSerializableExtra("devInfo")).getDevId());
	}

	@Test
	public void updateAndRestoreAskFirstAndEntriesOpenTheirScreens() {
		OnlineService ons = OnlineService.getInstance();
		MainSettingActivity settings = settings(LAN).get();
		settings.findViewById(R.id.onkey_update_btn).performClick();
		Phone.alert(Phone.str(R.string.System_Update_Sure)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.toast(Phone.str(R.string.System_Device_Rebooting));

		// Non-default values are seeded first, so the restore's effect shows in the record.
		ons.setLanSysInfo(1, 205, "sens=2;audio=3;");
		settings.restore(null);
		AlertDialog restore = Phone.alert(Phone.str(R.string.SystemInfo_sure_refactory));
		assertEquals("sens=2;audio=3;", ons.getLanSysInfo(205, "JSW100001")); // nothing sent before OK
		// Clears earlier toasts, so the check below sees only the restore's toast.
		ShadowToast.reset();
		restore.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.toast(Phone.str(R.string.System_Device_Rebooting));
		// After OK the record is back to the defaults that setUp also restores.
		assertEquals("sens=0;audio=1;", ons.getLanSysInfo(205, "JSW100001"));

		settings.goWifi(null);
		assertEquals(LAN.getDevId(), ((DevInfo) open(settings, ViewOfSettingWifi.class).get().getIntent()
				.getSerializableExtra("devInfo")).getDevId());
		settings.goAlarm(null);
		open(settings, ViewOfSettingAlarm.class);
		settings.goMail(null);
		open(settings, ViewOfSettingEmail.class);
		settings.goSoundWifi(null);
		open(settings, ViewOfSettingSoundWifi.class);

		// Cancel closes the whole settings screen.
		settings.findViewById(R.id.onkey_update_btn).performClick();
		Phone.alert(Phone.str(R.string.System_Update_Sure)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.waitFor(settings::isFinishing);
	}

	@Test
	public void wanOnlyCameraNeedsTheLanForUpdateAndWifi() {
		MainSettingActivity settings = settings(wan("JSW100002")).get();
		Dialog before = ShadowDialog.getLatestDialog();
		settings.findViewById(R.id.onkey_update_btn).performClick();
		Phone.toast(Phone.str(R.string.System_Device_NeedLan));
		// No confirmation dialog opens: the latest dialog is still the one from before the click.
		assertSame(before, ShadowDialog.getLatestDialog());
		// Cleared so the Wi-Fi check sees only its own NeedLan toast.
		ShadowToast.reset();
		settings.goWifi(null);
		Phone.toast(Phone.str(R.string.System_Device_NeedLan));
		// The Wi-Fi screen is not started for a camera reached only over WAN.
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void alarmSwitchesAndLevelsAreSavedOnLeavingAndShownAgain() {
		MainSettingActivity settings = settings(LAN).get();
		settings.goAlarm(null);
		ActivityController<ViewOfSettingAlarm> screen = open(settings, ViewOfSettingAlarm.class);
		ViewOfSettingAlarm alarm = screen.get();
		assertEquals("", Phone.text(alarm, R.id.setting_alarm_sens_text)); // sens=0;audio=1: both off
		assertEquals("", Phone.text(alarm, R.id.setting_voicealarm_sens_text));
		// Turning motion alarm on from the off state shows the Low level.
		alarm.setAlarm(null);
		assertEquals(Phone.str(R.string.AlarmConfig_Low), Phone.text(alarm, R.id.setting_alarm_sens_text));
		alarm.goSens(null);
		choose(alarm, 2);
		alarm.goVoiceSens(null);
		choose(alarm, 1);
		alarm.goBack(null);
		left(screen);
		// Leaving saves both choices, devid included: sens=3;audio=3.
		assertEquals("sens=3;audio=3;devid=JSW100001;", OnlineService.getInstance().getLanSysInfo(205, "JSW100001"));

		settings.goAlarm(null);
		screen = open(settings, ViewOfSettingAlarm.class);
		alarm = screen.get();
		assertEquals(Phone.str(R.string.AlarmConfig_Good), Phone.text(alarm, R.id.setting_alarm_sens_text));
		assertEquals("Medium (70dB~80dB)", Phone.text(alarm, R.id.setting_voicealarm_sens_text));
		// The voice alarm switch is drawn on after reopening.
		assertEquals(R.drawable.swich_on, shadowOf(alarm.findViewById(R.id.setting_voicealarm_mition_img)
				.getBackground()).getCreatedFromResId());
		alarm.setAlarm(null);
		alarm.setVoiceAlarmSens(null);
		// Both alarms are switched off, and leaving by the Back key also saves, writing the
		// defaults back.
		alarm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		left(screen);
		assertEquals("sens=0;audio=1;devid=JSW100001;", OnlineService.getInstance().getLanSysInfo(205, "JSW100001"));
	}

	@Test
	public void emailRecordFillsTheFieldsIsSavedOnLeavingAndTestMailReports() {
		MainSettingActivity settings = settings(LAN).get();
		settings.goMail(null);
		ActivityController<ViewOfSettingEmail> screen = open(settings, ViewOfSettingEmail.class);
		ViewOfSettingEmail mail = screen.get();
		// Waits because the record fills the fields after the screen is set up; port 25 shows it
		// has loaded.
		Phone.waitFor(() -> Phone.text(mail, R.id.setting_email_port_edit).equals("25"));
		Phone.type(mail, R.id.setting_email_send_edit, "cam@home.example");
		Phone.type(mail, R.id.setting_email_receiver_edit, "ann@home.example");
		Phone.type(mail, R.id.setting_email_server_edit, "smtp.home.example");
		Phone.type(mail, R.id.setting_email_user_edit, "cam");
		Phone.type(mail, R.id.setting_email_password_edit, "secret");
		mail.goSecurity(null);
		// Row 1 of security is SSL and row 2 of pictures is "2", as the reopened screen shows.
		choose(mail, 1);
		mail.goPic(null);
		choose(mail, 2);
		mail.goBack(null);
		left(screen);

		settings.goMail(null);
		screen = open(settings, ViewOfSettingEmail.class);
		ViewOfSettingEmail again = screen.get();
		Phone.waitFor(() -> Phone.text(again, R.id.setting_email_send_edit).equals("cam@home.example"));
		assertEquals("ann@home.example", Phone.text(again, R.id.setting_email_receiver_edit));
		assertEquals("smtp.home.example", Phone.text(again, R.id.setting_email_server_edit));
		assertEquals("cam", Phone.text(again, R.id.setting_email_user_edit));
		assertEquals("secret", Phone.text(again, R.id.setting_email_password_edit));
		assertEquals("SSL", Phone.text(again, R.id.setting_email_security_edit));
		assertEquals("2", Phone.text(again, R.id.setting_email_pic_text));
		again.goSecurity(null); // back without a tap keeps SSL
		ViewOfSettingSelect none = open(again, ViewOfSettingSelect.class).get();
		none.goBack(null);
		Phone.back(again, none);
		assertEquals("SSL", Phone.text(again, R.id.setting_email_security_edit));
		again.sendTestMail(null);
		Phone.toast(Phone.str(R.string.EmailConfig_checkEmailSuccess) + " ann@home.example");
		// The test mail sends the record with flag=1, and the toast names the receiver.
		assertTrue(OnlineService.getInstance().getLanSysInfo(305, "JSW100001").endsWith("count=2;entype=1;flag=1;"));
		// Left untouched, the reopened screen keeps the security and picture count it shows.
		again.goBack(null);
		left(screen);
		// Leaving saves the same record with flag=0, keeping the count and entype.
		assertTrue(OnlineService.getInstance().getLanSysInfo(305, "JSW100001").endsWith("count=2;entype=1;flag=0;"));

		settings = settings(wan("JSW100002")).get();
		settings.goMail(null);
		ViewOfSettingEmail wanMail = open(settings, ViewOfSettingEmail.class).get();
		// A camera reached only over WAN loads its mail record too.
		Phone.waitFor(() -> Phone.text(wanMail, R.id.setting_email_port_edit).equals("25"));

		// A camera that has gone offline meanwhile cannot take the test mail.
		settings = settings(wan("JSW100003")).get();
		settings.goMail(null);
		open(settings, ViewOfSettingEmail.class).get().sendTestMail(null);
		Phone.toast(Phone.str(R.string.EmailConfig_checkEmailFailed));
	}

	@Test
	public void wifiSearchFillsTheChosenNetworkAndSaveAsksToReboot() {
		OnlineService ons = OnlineService.getInstance();
		MainSettingActivity settings = settings(LAN).get();
		settings.goWifi(null);
		ViewOfSettingWifi wifi = open(settings, ViewOfSettingWifi.class).get();
		// The screen opens showing the network the camera is on.
		assertEquals("HomeNet", Phone.text(wifi, R.id.setting_wifi_SSID_text));
		wifi.SearchWifi(null);
		assertArrayEquals(new String[] { "HomeNet", "Neighbour", "Guest" },
				choose(wifi, 1).getIntent().getStringArrayExtra("info"));
		assertEquals("Neighbour", Phone.text(wifi, R.id.setting_wifi_SSID_text));
		Phone.type(wifi, R.id.setting_wifi_pwd_edit, "pass1234");
		wifi.savedata(null);
		assertEquals("mac=00:1A:2B:3C:4D:01;open=1;sid=Neighbour;entype=TKIP;satype=WPAPSK;pswd=pass1234;",
				ons.getLanSysInfo(204, "JSW100001"));
		Dialog reboot = ShadowDialog.getLatestDialog();
		assertTrue(reboot.isShowing());
		// Confirming the reboot finishes the Wi-Fi screen.
		reboot.findViewById(R.id.reboot_btn).performClick();
		assertTrue(wifi.isFinishing());

		settings.goWifi(null);
		ViewOfSettingWifi again = open(settings, ViewOfSettingWifi.class).get();
		assertEquals("Neighbour", Phone.text(again, R.id.setting_wifi_SSID_text));
		again.setWifiSwitch(null);
		// Switching Wi-Fi off hides the parameters, and once saved the next opening shows them
		// hidden too.
		assertEquals(View.GONE, again.findViewById(R.id.setting_wifi_param_layout).getVisibility());
		again.savedata(null);
		settings.goWifi(null);
		ViewOfSettingWifi off = open(settings, ViewOfSettingWifi.class).get();
		assertEquals(View.GONE, off.findViewById(R.id.setting_wifi_param_layout).getVisibility());

		// A scan reply of no network or of one ends the wait (hkid 9: the SDK does not answer).
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ViewOfSettingWifi.class);
		ViewOfSettingWifi one = Robolectric.buildActivity(ViewOfSettingWifi.class,
				it.putExtra("devInfo", new DevInfo("JSW100001", 9, "H264", "G711", 1))).setup().get();
		one.SearchWifi(null);
		// An empty reply closes the waiting dialog.
		one.OnCallbackFunForLanDate("301", "", 0, 0, 0, "");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		one.SearchWifi(null);
		// A single network, given as "name;encryption;auth", also closes the wait.
		one.OnCallbackFunForLanDate("301", "Solo;AES;WPA2PSK", 0, 0, 0, "");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		choose(one, 0);
		one.savedata(null);
		// Picking that network and saving stores its three fields as sid, entype and satype.
		assertTrue(ons.getLanSysInfo(204, "JSW100001").contains("sid=Solo;entype=AES;satype=WPA2PSK;"));
	}
}
