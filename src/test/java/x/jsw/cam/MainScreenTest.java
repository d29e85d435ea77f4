/*
 * Drives the app from its start screen to the main screen for a user who is registered with the
 * cloud and has bound some cameras, then checks playback, the camera picker, stream size, pan and
 * tilt, capture, recording, the battery, the drawer and the alarm badge. Each test builds its user
 * and bindings through start, which runs Phone.setUp, then user, then launch, and leaves the
 * reached MainActivity in main. The static login and hotspot flags are reset before each test.
 * After each test, leave stops the video, ends the Devices screen's timer, stops the connecting
 * animation and gives back every binding listed in bound.
 */
package x.jsw.cam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import x.jsw.cam.Bean.DevInfo;
import x.jsw.cam.Bean.UserJson;
import x.jsw.cam.DataBase.Account;
import x.jsw.cam.DataBase.Device;
import x.jsw.cam.DataBase.Event;
import x.jsw.cam.UI.Global;
import x1.Studio.Core.Util.HttpUtils;
import x1.Studio.Core.Util.JswUtil;
import x1.Studio.Core.Util.SharedPreferencesMaganger;
import x1.zxing.ui.CaptureActivity;

/**
 * The main screen, reached through the start (StartupActivity) as a user who logged in before:
 * playing the cameras of stubs/cameras.txt (JSW100001 on the LAN, JSW100002 WAN only, JSW100003
 * offline) and the screen's controls.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * HOME is the gateway of the ordinary home Wi-Fi; with CAMERA_AP as the gateway the start
	 * treats the phone as joined to the camera's own hotspot, which one test checks through
	 * JswUtil.isAp.
	 */
	private static final String HOME = "192.168.1.1", CAMERA_AP = "192.168.100.2";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Null when no screen was reached, or when a test has already destroyed it; leave then skips
	 * the menu taps, which need a live screen.
	 */
	private MainActivity main;
	private String auth; // "?userid=..&access_token=.." of the user made
	/**
	 * Cameras bound at the cloud in this test, added only after the cloud answered 200, so leave
	 * gives back exactly these.
	 */
	private final List<String> bound = new ArrayList<String>();

	@Before
	public void freshPhone() {
		// a new process: the app's statics as at launch
		JswUtil.isLogin = false;
		JswUtil.isAp = false;
	}

	@After
	public void leave() {
		// The screen never finishes; leave it as a user does: Sound Wi-Fi stops the video, Devices ends
		// its timeout thread (which would otherwise ask the SDK about its camera during later tests).
		if (main != null) {
			// Sound Wi-Fi is tapped before Devices so the video has stopped before the Devices
			// screen starts its timeout thread.
			menu(3);
			menu(2);
			// its connecting animation's timer would outlive it and search the LAN when it runs out
			ReflectionHelpers.callInstanceMethod(main, "stopConnectingAnim");
		}
		// Restores the hotspot flag that a hotspot start sets.
		JswUtil.isAp = false;
		// the cloud lets a camera have few users: give the bindings back
		for (String devid : bound)
			HttpUtils.submitDelData("https://cloud.example/api/dev/", auth + "&devid=" + devid);
	}

	@Test
	public void playsTheFirstBoundCameraOverTheLanAndDrawsItsFrames() throws Exception {
		start("JSW100001");
		main.findViewById(R.id.play_icon).performClick();
		// Runs the posted work once so the connecting overlay and its text are on screen before
		// the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.call_state_layout).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.video_connecting).getVisibility());
		assertEquals(Phone.str(R.string.Video_Connecting), Phone.text(main, R.id.video_connecting_tv));
		until(() -> main.findViewById(R.id.call_state_layout).getVisibility() == View.GONE && drawn());
		// A type of 1 is what the LAN camera reports; the WAN-only camera's test expects 2.
		assertEquals(1, settingsDevice().getNetType());
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(main); // finished, e.g. by Log in
		// Two pictures taken 300 ms apart that are the same Bitmap object show that no frame was
		// drawn after the destroy.
		Thread.sleep(300);
		Bitmap last = picture();
		Thread.sleep(300);
		assertSame(last, picture()); // the call was closed
		// Cleared so leave does not tap the menu of a destroyed screen.
		main = null;
	}

	@Test
	public void wanOnlyCameraPlaysOnceOnline() {
		start("JSW100002");
		play();
		DevInfo playing = settingsDevice();
		assertEquals("JSW100002", playing.getDevId());
		assertEquals(2, playing.getNetType());
	}

	@Test
	public void wanCameraWithItsOwnPasswordPlays() {
		start("JSW100004"); // its state reply gives the password
		play();
		assertEquals("JSW100004", settingsDevice().getDevId());
	}

	@Test
	public void loginDataWithoutDevicesStillOpensDevices() {
		Phone.setUp(HOME);
		JswUtil.isLogin = true;
		// Login data built by hand, with no device list inside user_data.
		main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("jsonData",
				"{\"result\":\"200\",\"userid\":\"7\",\"access_token\":\"t\",\"user_data\":{\"username\":\"ann\"}}")).setup().get();
		menu(2);
		assertEquals(MainDeviceActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void offlineCameraShowsNotConnected() {
		start("JSW100003");
		main.findViewById(R.id.play_icon).performClick();
		// The toast wait passes only once the camera is known to be offline.
		Phone.toast(Phone.str(R.string.Device_NotCinnect));
		assertFalse(drawn());
		// After the reset, the latest toast text is null, so the wait below needs a new toast
		// caused by the state callback.
		ShadowToast.reset();
		// A state reply for the camera with status 0 and an empty pwd field.
		main.OnCallbackFunForComData(119, 0, 0, "devid=JSW100003;pwd=;status=0;devtype=H264;audiotype=G711"); // an empty field
		Phone.toast(Phone.str(R.string.Device_NotCinnect));
	}

	@Test
	public void withoutBoundCameraSoundWifiAndSmartLinkAskToBindAndBindOpensTheScanner() {
		// The user has no bindings, so bound stays empty and leave releases nothing.
		start();
		menu(3);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals(Phone.str(R.string.Video_Unbind), shadowOf(ask).getMessage());
		// Cancelling dismisses the dialog without binding; the Smart Link entry must then show the
		// same dialog object again.
		ask.cancel();
		menu(4);
		assertTrue(ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button leads to the Devices screen, which opens the scanner for a result.
		MainDeviceActivity devices = Phone.next(Duration.ofMillis(100), main);
		Intent scan = shadowOf(devices).getNextStartedActivityForResult().intent;
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
	}

	@Test
	public void onTheCameraHotspotTheStartSkipsTheCloudAndPlaysTheLanCamera() {
		Phone.setUp(CAMERA_AP);
		// The local device row the start reads when it finds the hotspot; user also records the
		// login, so the start has a known user.
		new Device(app).insert("JSW100001", "Cam JSW100001", user("JSW100001")); // kept from an earlier session
		launch();
		assertTrue(JswUtil.isAp);
		assertFalse(JswUtil.isLogin);
		until(this::drawn);
		assertEquals(1, settingsDevice().getNetType());
	}

	@Test
	public void pickerSwitchesCameraAndThePlayingOneShowsItsMessage() {
		start("JSW100001", "JSW100002");
		play();
		// Which camera plays first is not fixed here, so the test picks whichever one is not
		// playing.
		String other = settingsDevice().getDevId().equals("JSW100001") ? "JSW100002" : "JSW100001";
		pick(other);
		assertEquals("Cam " + other, Phone.text(main, R.id.main_dev_title));
		until(() -> other.equals(settingsDevice().getDevId()) && drawn()
				&& main.findViewById(R.id.call_state_layout).getVisibility() == View.GONE);
		// Choosing the camera that is already playing leaves it in place and shows a message.
		pick(other);
		Phone.toast(Phone.str(R.string.DeviceList_Useing_Message));
	}

	@Test
	public void streamSwitchRestartsTheVideoInTheOtherSize() {
		start("JSW100001");
		play();
		// The main stream gives 640-pixel photos; the first radio button switches to the 320-pixel
		// stream.
		assertEquals(640, photo().getWidth());
		main.findViewById(R.id.radiobutton1).performClick();
		// photoWidth is 0 while the restarted call has no frame, so the wait keeps polling until a
		// photo in the new size is saved.
		until(() -> photoWidth() == 320);
		main.findViewById(R.id.radiobutton2).performClick();
		until(() -> photoWidth() == 640);
	}

	@Test
	public void holdingAnArrowTurnsTheCameraReleasingStopsAndTheCentreStartsAuto() throws Exception {
		start("JSW100001");
		play();
		View up = main.findViewById(R.id.button_ptz_up), down = main.findViewById(R.id.button_ptz_down);
		// Only the green channel is read, which the comment on green ties to the tilt.
		int tilt = green();
		touch(up, MotionEvent.ACTION_DOWN);
		until(() -> green() != tilt);
		touch(up, MotionEvent.ACTION_UP);
		// Waits for a frame already on its way after the release, then checks that 500 ms later
		// the tilt has not moved.
		Thread.sleep(200);
		int stopped = green();
		Thread.sleep(500);
		assertEquals(stopped, green());
		touch(down, MotionEvent.ACTION_DOWN); // back towards where it was
		until(() -> green() != stopped);
		touch(down, MotionEvent.ACTION_UP);

		// Red and blue are kept and green is masked out, so a change in tilt cannot satisfy the
		// wait for the automatic pan.
		int pan = picture().getPixel(1, 1) & 0xFF00FF;
		main.findViewById(R.id.button_ptz_center).performClick();
		until(() -> (picture().getPixel(1, 1) & 0xFF00FF) != pan);
	}

	@Test
	public void captureRecordAndListen() throws Exception {
		start("JSW100001");
		play();
		Bitmap photo = photo();
		assertEquals(640, photo.getWidth());
		assertEquals(360, photo.getHeight());

		View record = button("Record");
		record.performClick();
		Phone.toast(Phone.str(R.string.DeviceList_CallDevice_Record));
		// Records for 600 ms so the file holds at least one frame.
		Thread.sleep(600);
		record.performClick();
		Phone.toast(Phone.str(R.string.Video_Record_Success));
		// Exactly one recording is expected in today's folder; a recording left there from an
		// earlier run would make two.
		File[] avi = today().listFiles((d, n) -> n.endsWith(".avi"));
		assertEquals(1, avi.length);
		try (RandomAccessFile f = new RandomAccessFile(avi[0], "r")) {
			assertEquals(0x46464952, int32(f, 0)); // RIFF
			assertTrue(int32(f, 48) > 0); // frames
			assertEquals(640, int32(f, 64));
		}

		View listen = button("Listen");
		listen.performClick();
		Phone.toast(Phone.str(R.string.DeviceList_CallDevice_Audio));
		listen.performClick();
		Phone.toast(Phone.str(R.string.DeviceList_CallDevice_Audio_Stop));
	}

	@Test
	public void chargingSendsTheCommandAndShowsTheBatteryLevel() {
		start("JSW100001");
		play();
		charge();
		// The level depends on how far charging has got when the reply comes, so any of the three
		// steps is accepted.
		until(() -> Phone.text(main, R.id.battery_tv).matches("40%|70%|100%")); // the level the camera has reached
		assertEquals(View.VISIBLE, main.findViewById(R.id.battery_info).getVisibility());
	}

	@Test
	public void overWanTheLevelComesBackToo() {
		start("JSW100002");
		play();
		charge();
		until(() -> Phone.text(main, R.id.battery_tv).matches("40%|70%|100%"));
	}

	@Test
	public void helpAlarmBadgeDrawerAndBack() {
		// Inserted before the start, so the badge counts them as unread when the screen opens.
		Event events = new Event(app); // two alarms that came in while the app was closed
		events.insert("Motion", "JSW100001", "2024-01-01 08:00:00");
		events.insert("Sound", "JSW100001", "2024-01-01 09:00:00");
		start("JSW100001");

		main.findViewById(R.id.video_connecting_help).performClick();
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertFalse(help.isShowing());
		button("Close").performClick();
		assertEquals(View.GONE, main.findViewById(R.id.call_help_layout).getVisibility());

		// Two unread events give the badge text "2".
		assertEquals("2", Phone.text(main, R.id.alarmcount_text));
		assertEquals(View.VISIBLE, main.findViewById(R.id.alarmcount_text).getVisibility());
		button("Events").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, main.findViewById(R.id.alarmcount_text).getVisibility());
		assertEquals(MainEventActivity.class.getName(), started().getComponent().getClassName());
		// Opening the events clears the badge and marks every event read.
		assertEquals(0, new Event().GetisReadEventCount(app));

		main.findViewById(R.id.iv_icon).performClick();
		// The drawer opens by sliding the content child, so a positive translation means it is
		// open.
		assertTrue(((ViewGroup) main.findViewById(R.id.dl)).getChildAt(1).getTranslationX() > 0);
		Class<?>[] screens = { MainFileActivity.class, MainDeviceActivity.class, ViewOfSettingWifiNew.class,
				ViewOfSettingWifiNew.class, MainWebActivity.class };
		// Drawer positions 1 to 5 map to screens[i - 1]; positions 3 and 4 open the same Wi-Fi
		// screen, and only position 4 sets smart to true.
		for (int i = 1; i <= 5; i++) {
			menu(i);
			Intent it = started();
			assertEquals(screens[i - 1].getName(), it.getComponent().getClassName());
			assertEquals(i == 4, it.getBooleanExtra("smart", false));
		}
		// The loop took the last started intent off the queue, so the web entry is tapped again to
		// read its url extra.
		menu(5);
		assertEquals("http://www.vendor.example/en/open", started().getStringExtra("url"));

		// The first Back only shows the toast.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Phone.toast(Phone.str(R.string.app_exit_again)); // a second Back would call System.exit
		// Volume keys are not consumed, so onKeyDown returns false.
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void withoutAPlayingCameraTheControlsShowNoDevice() {
		start("JSW100001");
		String none = Phone.str(R.string.Toast_NoDevice);
		// Each control is checked with the toast cleared first, so every wait needs a toast caused
		// by that control.
		for (View v : new View[] { button("Photo"), button("Record"), button("Listen"), button("Settings"),
				main.findViewById(R.id.battery_layout), main.findViewById(R.id.button_ptz_center),
				main.findViewById(R.id.radiobutton1) }) {
			ShadowToast.reset();
			v.performClick();
			Phone.toast(none);
		}
		ShadowToast.reset();
		touch(main.findViewById(R.id.button_ptz_left), MotionEvent.ACTION_DOWN);
		Phone.toast(none);
		// No control started another screen, since the Settings button needs a playing camera too.
		assertNull(started());
	}

	@Test
	public void whileTheVideoRestartsRecordAndListenFail() {
		start("JSW100001");
		play();
		// The switch drops the call, and a late frame arrives before the new one starts.
		main.findViewById(R.id.radiobutton1).performClick(); // no call until the new one starts
		main.OnCallbackFunForDataServer("1", ByteBuffer.allocate(640 * 360 * 2), 640, 360, 0, 0); // a frame still on its way
		button("Record").performClick();
		Phone.toast(Phone.str(R.string.app_failed));
		button("Listen").performClick();
		Phone.toast(Phone.str(R.string.DeviceList_CallDevice_Audio_Fail));
	}

	// ---- the user and the start

	/** A user registered at the cloud who bound these cameras and logged in on this phone; gives the name. */
	private String user(String... devids) {
		// The nanoTime suffix gives each test a name that no earlier registration at the cloud has
		// used.
		String name = "main" + System.nanoTime();
		Phone.cloudUser(name, "secret");
		UserJson login = Phone.cloudLogin(name, "secret");
		auth = "?" + Phone.auth(login);
		for (String devid : devids) {
			// The remark is the camera's name, with %20 as a URL-encoded space: "Cam JSW100001" is
			// the text the title and the picker show.
			String r = HttpUtils.submitGetData("https://cloud.example/api/dev/", auth + "&devid=" + devid
					+ "&remark=Cam%20" + devid, "utf-8");
			// The reply is the assertion message, so a refusal shows the cloud's answer.
			assertTrue(r, r.contains("\"200\""));
			bound.add(devid);
		}
		// what the login screen keeps, and the guide seen
		new Account(app).insert(login.getUserid(), name, "secret", "0");
		SharedPreferencesMaganger.setUser(app, name);
		SharedPreferencesMaganger.setLoginPwd(app, "secret");
		app.getSharedPreferences("first", Context.MODE_PRIVATE).edit().putBoolean("isFirstIn", false).commit();
		return name;
	}

	/** On the home Wi-Fi, a user who bound these cameras starts the app and reaches the main screen. */
	private void start(String... devids) {
		Phone.setUp(HOME);
		user(devids);
		launch();
	}

	private void launch() {
		// A 100 ms step moves the main looper's clock on, because the start waits on a delay
		// before it opens the main screen.
		main = Phone.next(Duration.ofMillis(100), Robolectric.buildActivity(StartupActivity.class).setup().get());
	}

	/** Presses Play and waits for the picture. */
	private void play() {
		main.findViewById(R.id.play_icon).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the connecting animation starts
		until(() -> main.findViewById(R.id.call_state_layout).getVisibility() == View.GONE && drawn());
	}

	/** Opens the battery's action sheet and chooses its second entry, the one the code acts on. */
	private void charge() {
		main.findViewById(R.id.battery_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The entry is found by its text anywhere on the screen, since the sheet is a separate
		// view.
		button(Phone.str(R.string.Video_Charger_OK)).performClick();
	}

	/** Chooses this camera (by its name) in the picker under the title. */
	private void pick(String devid) {
		main.findViewById(R.id.main_dev_title).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = popup.getContentView().findViewById(R.id.popdevlist);
		// getView with a null convertView builds a fresh row for each entry, and the row is
		// searched for the camera's name.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (Phone.find(list.getAdapter().getView(i, null, list), "Cam " + devid) != null)
				list.performItemClick(null, i, 0);
		}
		// Runs the work the item click posted, such as the switch to the picked camera.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps this entry of the drawer menu. */
	private void menu(int position) {
		((ListView) main.findViewById(R.id.lv)).performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The camera whose settings the Settings button opens. */
	private DevInfo settingsDevice() {
		button("Settings").performClick();
		// Consumes the started intent; the Settings screen gets the camera as the serializable
		// "devInfo" extra.
		return (DevInfo) started().getSerializableExtra("devInfo");
	}

	private File today() {
		// Photos and recordings are saved under Global.root in a folder named by today's date in
		// the form yyyy-MM-dd.
		return new File(Global.root + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
	}

	/** Takes a photo and gives it back, or null if none was saved; the file is removed, so one taken in the same second is new. */
	private Bitmap photo() {
		button("Photo").performClick();
		File[] png = today().listFiles((d, n) -> n.endsWith(".png"));
		if (png.length == 0)
			return null;
		Bitmap b = BitmapFactory.decodeFile(png[0].getPath());
		png[0].delete();
		return b;
	}

	private int photoWidth() {
		Bitmap b = photo();
		return b == null ? 0 : b.getWidth();
	}

	/** Whether a camera's picture (not black) is on the video view. */
	private boolean drawn() {
		Bitmap p = picture();
		// A width of 1 or less, or a black pixel at (1, 1), counts as no picture yet.
		return p != null && p.getWidth() > 1 && p.getPixel(1, 1) != Color.BLACK;
	}

	/** The last picture drawn on the video view. */
	private Bitmap picture() {
		return PhoneSurfaceView.picture((SurfaceView) main.findViewById(R.id.video_view));
	}

	/** Green at the picture's top left: it follows the tilt only. */
	private int green() {
		return picture().getPixel(1, 1) & 0xFF00;
	}

	/** The little-endian int at pos. */
	private static int int32(RandomAccessFile f, long pos) throws IOException {
		f.seek(pos);
		// readInt reads big-endian, so reverseBytes gives the little-endian value: bytes 01 02 03
		// 04 read as 0x01020304 and become 0x04030201.
		return Integer.reverseBytes(f.readInt());
	}

	private static void touch(View v, int action) {
		// A single event at (5, 5) inside the view, with down and event time 0 and no meta state.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
	}

	private Intent started() {
		// Takes the next started intent off the queue, or null when no screen was started.
		return shadowOf(main).getNextStartedActivity();
	}

	/** The view showing this text, anywhere on the screen. */
	private View button(String text) {
		// Searches the whole window, so dialogs and sheets outside the activity's content view are
		// not found.
		View v = Phone.find(main.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		return v;
	}

	/** Like Phone.waitFor, but the main looper's clock runs too: the app posts delayed work. */
	private static void until(BooleanSupplier cond) {
		Phone.waitFor(Duration.ofMillis(100), cond);
	}
}
