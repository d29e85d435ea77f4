/*
 * Drives the camera binding flow from end to end under Robolectric. Each test registers fresh
 * users at the cloud through the static helpers and signs one in on the login screen. It then
 * opens Devices from the main screen's drawer and feeds QR texts to the scanner Devices starts.
 * Each outcome is read from three places that must agree: Devices' list rows, the local Device
 * table and the cloud's own bound list. Every name that user() registers is kept, so tearDown can
 * log each one in again and unbind all of its cameras. tearDown also closes the SDK session and
 * resets JswUtil's static flags, so no binding or login outlives the test.
 */
package x.jsw.cam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import cloud.CloudStandIn;
import x.jsw.cam.Bean.DevInfo;
import x.jsw.cam.Bean.UserJson;
import x.jsw.cam.DataBase.Device;
import x.jsw.cam.wxapi.WXEntryActivity;
import x1.Studio.Core.OnlineService;
import x1.Studio.Core.Util.HttpUtils;
import x1.Studio.Core.Util.JswUtil;
import x1.Studio.Core.Util.SharedPreferencesMaganger;
import x1.zxing.ui.CaptureActivity;

/**
 * Binding cameras on Devices (MainDeviceActivity) by scanning their QR codes with CaptureActivity,
 * as a user signed in on the login screen, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BindingTest {

	/**
	 * The application context the local Device table is opened on when the tests read it directly.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Every media player the app creates during a test, collected by the create listener set in
	 * setUp; the first test searches it for the player of the add_success sound.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	/**
	 * Names registered by user(); tearDown unbinds each one's cameras, so per-camera user counts
	 * at the cloud start fresh in the next test.
	 */
	private final List<String> users = new ArrayList<String>();

	@Before
	public void setUp() {
		// The not-logged-in test calls setUp again with the camera network's address before it
		// launches anything.
		Phone.setUp("192.168.1.1");
		// Registered before any activity is built, so no player the app creates during the test is
		// missed.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@After
	public void tearDown() {
		// Fails the test if the system property cloud.plain is set by the time it ends.
		assertNull("API requests over plain HTTP", System.getProperty("cloud.plain"));
		// the cameras go back to the cloud unbound, the SDK's calls closed, the app's statics as at launch
		for (String name : users) {
			// Logs in again so the cloud's current list, not the test's own record, decides what
			// to unbind; this covers cameras bound both by cloud() and by the app.
			UserJson u = login(name);
			for (DevInfo d : u.getDev_data())
				cloud("DELETE", u, d.getDevId());
		}
		// These are statics, so without this reset the next test in the same process would start
		// with the session open and the login flags from this one.
		OnlineService.getInstance().quitSysm();
		JswUtil.isLogin = false;
		JswUtil.isAp = false;
	}

	// ---- the cloud, as other phones use it

	/** A new user registered at the cloud (password "pw"); its name. */
	private String user(String prefix) {
		// The nanoTime suffix keeps names apart between calls, so a user left at the cloud by an
		// earlier run is not reused.
		String name = prefix + System.nanoTime();
		Phone.cloudUser(name, "pw");
		users.add(name);
		return name;
	}

	private static UserJson login(String name) {
		return Phone.cloudLogin(name, "pw");
	}

	/** Binds (GET) or unbinds (DELETE) devid for u; the cloud's reply. */
	private static String cloud(String method, UserJson u, String devid) {
		// For example, devid JSW100001 gives "?devid=JSW100001&remark=Cam&" followed by u's auth
		// part; the fixed remark is why cameras bound here show as "devid Cam".
		String params = "?devid=" + devid + "&remark=Cam&" + Phone.auth(u);
		// Any method other than DELETE binds with a GET; the reply is returned so callers can look
		// for "\"200\"".
		if (method.equals("DELETE"))
			return HttpUtils.submitDelData("https://cloud.example/api/dev/", params);
		return HttpUtils.submitGetData("https://cloud.example/api/dev/", params, "utf-8");
	}

	// ---- the phone

	/** Signs name in on the login screen; the main screen it opens. */
	private static ActivityController<MainActivity> signIn(String name) {
		// setup() takes the login screen through create, start and resume before the fields are
		// typed into.
		WXEntryActivity login = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		Phone.type(login, R.id.username_edit, name);
		Phone.type(login, R.id.password_edit, "pw");
		login.findViewById(R.id.login_btn).performClick();
		// The main screen is built from the intent the login screen started, so it gets whatever
		// extras login put there.
		return Robolectric.buildActivity(MainActivity.class, Phone.started(login)).setup();
	}

	/** Devices, from the main screen's drawer; the main screen goes to the background. */
	private static MainDeviceActivity devices(ActivityController<MainActivity> main) {
		((ListView) main.get().findViewById(R.id.lv)).performItemClick(null, 2, 2);
		// The activity main started from the drawer click; pause and stop then put main where
		// back() later picks it up.
		MainDeviceActivity devices = Phone.next(main.get());
		main.pause().stop();
		return devices;
	}

	/** Taps Scan, holds a QR code with text before the scanner, and hands the scanner's result to Devices. */
	private static void scan(MainDeviceActivity devices, String text) {
		// Called directly with no view, as the Scan button would call it.
		devices.ShowSysScanView(null);
		scanned(devices, text);
	}

	/** The scanner Devices opened sees a QR code with text; its result goes back to Devices. */
	private static void scanned(MainDeviceActivity devices, String text) {
		CaptureActivity scanner = Phone.next(devices);
		Phone.showQr(scanner, text);
		Phone.back(devices, scanner);
	}

	/** Devices has closed: the main screen gets its result and comes back to the front. */
	private static void back(ActivityController<MainActivity> main, Activity devices) {
		Phone.back(main.get(), devices);
		// Reverses the pause and stop in devices(), so the main screen's restart and resume run
		// after its result has arrived, as on a phone.
		main.restart().resume();
	}

	/** Waits until the main screen's video shows a camera's picture; the clock runs for the app's delayed work. */
	private static void playing(MainActivity main) {
		// Polls every 100 ms; a picture counts once its centre pixel is not pure black, for
		// example pixel (320, 240) of a 640×480 frame.
		Phone.waitFor(Duration.ofMillis(100), () -> {
			Bitmap b = PhoneSurfaceView.picture(main.findViewById(R.id.video_view));
			return b != null && b.getPixel(b.getWidth() / 2, b.getHeight() / 2) != Color.BLACK;
		});
	}

	/** The name dialog the scan opened: checks its title, types name (if any) and taps the button. */
	private static void nameDialog(String devid, String name, int button) {
		// The latest dialog is the one the scan opened; its title must be DeviceList_Add_User
		// formatted with the scanned devid.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(Phone.str(R.string.DeviceList_Add_User, devid), Phone.text(d.getWindow().getDecorView(), R.id.devname_title));
		// A null name leaves the field as the app filled it, which the cancel test relies on to
		// get the default name.
		if (name != null)
			((EditText) d.findViewById(R.id.devname_edit)).setText(name);
		d.findViewById(button).performClick();
	}

	/** The alert the app shows next: its title and message. */
	private static String alert() {
		// Waits because the alert can appear after the app's delayed work; the title and message
		// are joined by a newline so tests can check startsWith(title + "\n").
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog a = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		return a.getTitle() + "\n" + a.getMessage();
	}

	private static ListView list(MainDeviceActivity devices) {
		return devices.findViewById(R.id.dev_list);
	}

	/** Devices' rows, "devid name". */
	private static List<String> rows(MainDeviceActivity devices) {
		ListView list = list(devices);
		List<String> rows = new ArrayList<String>();
		// getView with a null convertView builds a fresh row each time, so the text read is what
		// the adapter binds now.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(Phone.text(row, R.id.devid) + " " + Phone.text(row, R.id.name));
		}
		return rows;
	}

	/** The local Device table's rows of user, "devid remark". */
	private List<String> table(String user) {
		// A new Device reads the table straight from storage, independent of what Devices shows.
		return names(new Device(app).GetDevList(user));
	}

	/** The cameras the cloud holds bound by user, "devid remark". */
	private static List<String> cloudDevices(String user) {
		// A fresh login, so the list is the cloud's state at this moment.
		return names(login(user).getDev_data());
	}

	private static List<String> names(List<DevInfo> devs) {
		List<String> rows = new ArrayList<String>();
		for (DevInfo d : devs)
			rows.add(d.getDevId() + " " + d.getRemark());
		return rows;
	}

	/** The main screen's camera picker (under the title), opened. */
	private static ListView picker(MainActivity main) {
		main.findViewById(R.id.main_dev_title).performClick();
		// The picker's list is found in the content view of the latest popup window that the title
		// click opened.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popdevlist);
	}

	// ---- scan and bind

	@Test
	public void scannedCameraIsBoundUnderTheTypedNameAndTheMainScreenPlaysIt() {
		String ann = user("ann");
		ActivityController<MainActivity> main = signIn(ann);
		MainDeviceActivity devices = devices(main);
		scan(devices, "p2p://dev/?u=JSW100001");
		nameDialog("JSW100001", "Porch", R.id.updatename_btn);

		// The success toast comes first; the add_success sound is awaited afterwards because it
		// may start only after more delayed work.
		Phone.toast(Phone.str(R.string.DeviceList_Bind_Success));
		Phone.waitFor(() -> players.stream().anyMatch(p -> p.getSourceResId() == R.raw.add_success && p.isReallyPlaying()));
		// The typed name "Porch" must appear alike in Devices' rows, the local table and the
		// cloud.
		assertEquals(List.of("JSW100001 Porch"), rows(devices));
		assertEquals(List.of("JSW100001 Porch"), table(ann));
		assertEquals(List.of("JSW100001 Porch"), cloudDevices(ann));

		back(main, devices);
		ListView picker = picker(main.get());
		assertEquals(1, picker.getAdapter().getCount());
		// The picker row shows the camera's name in its devid view, so the typed name reaches the
		// main screen too.
		assertEquals("Porch", Phone.text(picker.getAdapter().getView(0, null, picker), R.id.devid));
		playing(main.get());
	}

	@Test
	public void otherCodesAreIgnoredAndCancelBindsUnderTheDefaultName() {
		String bob = user("bob");
		// The first camera is bound through the cloud before sign-in, so Devices opens with one
		// row already.
		String first = "JSW8" + System.nanoTime(), second = "JSW9" + System.nanoTime();
		cloud("GET", login(bob), first);
		ActivityController<MainActivity> main = signIn(bob);
		MainDeviceActivity devices = devices(main);
		// The count of dialogs shown so far; the two scans below must not add to it.
		int dialogs = ShadowDialog.getShownDialogs().size();
		scan(devices, "http://www.vendor.example/cn/open");
		scan(devices, "p2p://cam/?u=" + second);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		scan(devices, "p2p://dev/?u=" + second);
		nameDialog(second, null, R.id.updatename_cancal_btn);
		// Cancel keeps nothing typed; the expected name is the default string with 2 appended, and
		// this is the second camera in the list.
		String name = Phone.str(R.string.WillAddDevice_Add_defaultname) + 2;
		Phone.toast(Phone.str(R.string.DeviceList_Bind_Success));
		// This bind ends with Devices finishing itself.
		Phone.waitFor(devices::isFinishing);
		assertEquals(List.of(first + " Cam", second + " " + name), rows(devices));
		// Waits for the second row, since the local insert can land after Devices has finished.
		Phone.waitFor(() -> table(bob).size() == 2);
		assertEquals(List.of(first + " Cam", second + " " + name), table(bob));
		assertEquals(List.of(first + " Cam", second + " " + name), cloudDevices(bob));
	}

	// ---- a full camera, another failure

	@Test
	public void cameraWithTheMostUsersShowsThemAndOtherFailuresShowBindFail() {
		// A new devid each run, so no earlier holders count towards the limit.
		String devid = "JSW2" + System.nanoTime();
		List<String> holders = new ArrayList<String>();
		// Fills the camera up to CloudStandIn.MAX_USERS_PER_DEVICE holders; each bind must answer
		// "200".
		for (int i = 0; i < CloudStandIn.MAX_USERS_PER_DEVICE; i++) {
			holders.add(user("holder"));
			assertTrue(cloud("GET", login(holders.get(i)), devid).contains("\"200\""));
		}
		String cat = user("cat");
		// cat is one user beyond the limit.
		MainDeviceActivity devices = devices(signIn(cat));
		scan(devices, "p2p://dev/?u=" + devid);
		nameDialog(devid, "Garage", R.id.updatename_btn);

		String shown = alert();
		assertTrue(shown, shown.startsWith(Phone.str(R.string.DeviceList_Bind_Max) + "\n"));
		for (int i = 0; i < holders.size(); i++)
			assertTrue(shown, shown.contains("Nickname: " + holders.get(i) + " Level: " + (i + 1) + " Date: 20"));
		// Devices stays open and nothing is added, either on screen or locally.
		assertFalse(devices.isFinishing());
		assertEquals(List.of(), rows(devices));
		assertEquals(List.of(), table(cat));

		// the bind prompt opens Devices scanning at once; the cloud no longer takes this session's token
		Intent it = new Intent(app, MainDeviceActivity.class).putExtra("AccessToken", "expired")
				.putExtra("userid", login(cat).getUserid()).putExtra("devList", new Object[0]).putExtra("scan", true);
		// With scan set, Devices starts the scanner itself, so scanned() is used below instead of
		// scan().
		devices = Robolectric.buildActivity(MainDeviceActivity.class, it).setup().get();
		scanned(devices, "p2p://dev/?u=JSW100002");
		nameDialog("JSW100002", "Office", R.id.updatename_btn);
		// The cloud rejects the expired token, so the app shows Bind_Fail and binds nothing.
		Phone.toast(Phone.str(R.string.DeviceList_Bind_Fail));
		assertEquals(List.of(), rows(devices));
		assertEquals(List.of(), cloudDevices(cat));
	}

	// ---- who bound a camera

	@Test
	public void tappingABoundCameraShowsItsUsers() {
		String shared = "JSW3" + System.nanoTime(), own = "JSW4" + System.nanoTime();
		String dan = user("dan"), eve = user("eve");
		// Bind order matters: dan binds shared first and so is Level 1, while eve is Level 2.
		cloud("GET", login(dan), shared);
		cloud("GET", login(eve), shared);
		cloud("GET", login(eve), own);
		MainDeviceActivity devices = devices(signIn(eve));

		// Row 0 is the shared camera, which eve bound first.
		list(devices).performItemClick(null, 0, 0);
		String shown = alert();
		assertTrue(shown, shown.startsWith(Phone.str(R.string.DeviceList_Binded) + "\n"));
		assertTrue(shown, shown.contains("Nickname: " + dan + " Level: 1 Date: 20"));
		assertTrue(shown, shown.contains("Nickname: " + eve + " Level: 2 Date: 20"));
		// Dismissed so the next alert() waits for a new alert instead of returning this one.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		list(devices).performItemClick(null, 1, 1);
		shown = alert();
		assertFalse(shown, shown.contains(dan));
		assertTrue(shown, shown.contains("Nickname: " + eve + " Level: 1 Date: 20"));

		boolean[] told = { false }; // the SDK's device info, with an empty field
		// The flag flips on any change the adapter reports.
		list(devices).getAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				told[0] = true;
			}
		});
		// Calls the SDK callback directly with code 0x77 and a record whose pwd field is empty;
		// the test passes once the list's adapter reports a change.
		devices.OnCallbackFunForComData(0x77, 0, 0, "devid=JSW100002;pwd=;status=1;devtype=MJPEG;audiotype=PCM");
		Phone.waitFor(() -> told[0]);
	}

	// ---- delete

	@Test
	public void deleteUnbindsTheCameraAndAFailureShowsItsMessage() {
		String kept = "JSW5" + System.nanoTime(), gone = "JSW6" + System.nanoTime();
		String fay = user("fay");
		cloud("GET", login(fay), kept);
		cloud("GET", login(fay), gone);
		MainDeviceActivity devices = devices(signIn(fay));

		ListView list = list(devices);
		// The delete button on a freshly built view of row 1, the camera gone.
		list.getAdapter().getView(1, null, list).findViewById(R.id.deldev_btn).performClick();
		Phone.toast(Phone.str(R.string.DeviceList_UnBind_Success));
		// The unbound camera leaves all three lists.
		assertEquals(List.of(kept + " Cam"), rows(devices));
		assertEquals(List.of(kept + " Cam"), table(fay));
		assertEquals(List.of(kept + " Cam"), cloudDevices(fay));

		// unbound meanwhile from another phone: the cloud refuses
		cloud("DELETE", login(fay), kept);
		list = list(devices);
		// Deletes the one row left, which the cloud already no longer holds.
		list.getAdapter().getView(0, null, list).findViewById(R.id.deldev_btn).performClick();
		Phone.toast(Phone.str(R.string.DeviceList_UnBind_Fail));
		// A refused unbind leaves the row on screen and in the local table.
		assertEquals(List.of(kept + " Cam"), rows(devices));
		assertEquals(List.of(kept + " Cam"), table(fay));
	}

	// ---- not logged in; Back

	@Test
	public void notLoggedInScanAsksToLogInAndBackHandsTheListToTheMainScreenWhichPlaysIt() {
		// on the camera's own Wi-Fi the start skips the cloud; the phone kept the camera from an earlier login
		Phone.setUp("192.168.100.2");
		// Registered so that tearDown logs gus in; gus has nothing bound at the cloud, only the
		// local row inserted next.
		String gus = user("gus");
		new Device(app).insert("JSW100001", "Hall", gus);
		// Makes gus the stored user, so the app can load the Hall row from the Device table
		// without a login.
		SharedPreferencesMaganger.setUser(app, gus);
		// Marks the phone as past its first start in the "first" prefs file before StartupActivity
		// is built.
		app.getSharedPreferences("first", Context.MODE_PRIVATE).edit().putBoolean("isFirstIn", false).commit();
		Activity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, Phone.started(start)).setup();
		// No login took place, yet the camera from the table plays.
		assertFalse(JswUtil.isLogin);
		playing(main.get());
		MainDeviceActivity devices = devices(main);

		devices.ShowSysScanView(null);
		Phone.toast("需要登录后才能绑定设备");
		// The scan is refused with a toast and no scanner is started.
		assertNull(shadowOf(devices).getNextStartedActivity());

		devices.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back sets result code DEVICE_CODE with the camera list under devList, whose first entry
		// is the Hall camera.
		assertEquals(MainDeviceActivity.DEVICE_CODE, shadowOf(devices).getResultCode());
		Object[] handed = (Object[]) shadowOf(devices).getResultIntent().getSerializableExtra("devList");
		assertEquals("Hall", ((DevInfo) handed[0]).getRemark());
		back(main, devices);
		// After the result arrives the main screen plays again, with one camera in its picker.
		playing(main.get());
		assertEquals(1, picker(main.get()).getAdapter().getCount());
	}
}
