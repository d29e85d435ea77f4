/*
 * Drives the account screens end to end under Robolectric against the cloud API. Each test creates
 * accounts through Phone and CloudStandIn, types and taps in the activities, and checks toasts,
 * dialogs, the stored Account and the cloud's copy of the user. The helpers split into a cloud
 * side (post) and a phone side (login, reset, choose, profile), which chain activities with
 * Phone.next and Phone.back. setUp clears the static JswUtil flags, and noPlainHttp runs after
 * every test.
 */
package x.jsw.cam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudStandIn;
import x.jsw.cam.Bean.UserInfo;
import x.jsw.cam.Bean.UserJson;
import x.jsw.cam.DataBase.Account;
import x.jsw.cam.wxapi.WXEntryActivity;
import x1.Studio.Core.Util.HttpUtils;
import x1.Studio.Core.Util.JswUtil;
import x1.Studio.Core.Util.UploadUtil;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

	@Before
	public void setUp() {
		Phone.setUp("192.168.1.1");
		JswUtil.isAp = false; // as in a freshly started app
		// These are static fields that outlive any activity, so without this reset a login in one
		// test would carry into the next.
		JswUtil.isLogin = false;
	}

	@After
	public void noPlainHttp() {
		assertNull("API requests over plain HTTP", System.getProperty("cloud.plain"));
	}

	// a password with characters that a form body must encode, and its encoded form
	private static final String ODD = "a&b +1", ODD_FORM = "a%26b+%2B1";

	// --- the cloud side, set up or read as another phone would

	private static String post(String path, String form) {
		// Sends a form straight to the user API, bypassing any screen. path is the last path
		// segment, such as "captcha", "password" or "info".
		return HttpUtils.submitPostData("https://cloud.example/api/user/" + path, form, "utf-8");
	}

	// --- the phone side

	private static void tapShows(Activity a, int id, String toast) {
		// Clears the toast record first, so Phone.toast checks only what this tap shows.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		Phone.toast(toast);
	}

	// sends a code to toer, sets the new password with it; the success dialog
	private static AlertDialog reset(SendVerifyActivity reset, String toer, String pwd) throws Exception {
		Phone.type(reset, R.id.phone_edit, toer);
		// The send must succeed before CloudStandIn.lastCode holds a code for toer.
		tapShows(reset, R.id.send_verify_btn, Phone.str(R.string.Password_Str_Sending_Success));
		// Reads the code the cloud issued to toer, as if read from the message sent to it.
		Phone.type(reset, R.id.verify_edit, CloudStandIn.lastCode(toer));
		Phone.type(reset, R.id.password_edit, pwd);
		reset.findViewById(R.id.password_update_btn).performClick();
		// Returns the dialog showing the update-success text, so a caller can press its button.
		return Phone.alert(Phone.str(R.string.PassWord_Update_Success));
	}

	// a 20x12 picture of one colour, as the camera or the gallery left it
	private static String png(int color) throws Exception {
		// One file per colour, so two pictures in the same run do not overwrite each other.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic" + color + ".png");
		Bitmap b = Bitmap.createBitmap(20, 12, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless, so the colour read back later matches exactly.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f.getPath();
	}

	private static boolean shows(Activity a, int id, int color) {
		ImageView v = a.findViewById(id);
		if (!(v.getDrawable() instanceof BitmapDrawable))
			return false;
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		// JswUtil.comp leaves a 20-pixel-wide picture at its size, so width 20 plus the colour at
		// (5,5), which lies inside 20x12, identifies this picture.
		return b != null && b.getWidth() == 20 && b.getPixel(5, 5) == color;
	}

	private static WXEntryActivity loginScreen() {
		// setup takes the activity through create, start and resume, so its views are ready for
		// typing and clicks.
		return Robolectric.buildActivity(WXEntryActivity.class).setup().get();
	}

	private static void fillLogin(WXEntryActivity login, String name, String pwd) {
		Phone.type(login, R.id.username_edit, name);
		Phone.type(login, R.id.password_edit, pwd);
	}

	private static MainActivity login(String name, String pwd) {
		WXEntryActivity login = loginScreen();
		fillLogin(login, name, pwd);
		login.findViewById(R.id.login_btn).performClick();
		// Phone.next is generic, so the started activity comes back typed as the caller's declared
		// type.
		return Phone.next(login);
	}

	private static StartupActivity start(boolean firstRun) {
		// isFirstIn in the "first" preferences decides whether StartupActivity shows the guide, so
		// it is written before the activity is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("first", Context.MODE_PRIVATE).edit()
				.putBoolean("isFirstIn", firstRun).commit();
		return Robolectric.buildActivity(StartupActivity.class).setup().get();
	}

	private static void choose(Activity parent, int position) {
		ViewOfSettingSelect select = Phone.next(parent);
		((ListView) select.findViewById(R.id.setting_select_list)).performItemClick(null, position, position);
		// goBack ends the selection, and Phone.back then delivers it to parent.
		select.goBack(null);
		Phone.back(parent, select);
	}

	private static UpdateUserInfoActivity profile(MainActivity main, String nickname) {
		// The nickname appears only after the user data arrives, so the test waits for it before
		// opening the profile.
		Phone.waitFor(() -> Phone.text(main, R.id.main_user_name).equals(nickname));
		main.findViewById(R.id.UserInfolayout).performClick();
		return Phone.next(main);
	}

	// --- Start

	@Test
	public void startLogsInByItselfWithTheStoredAccount() {
		// A first login stores the account that the start then logs in with by itself.
		Phone.cloudUser("start@mail.example", "pw1");
		login("start@mail.example", "pw1");
		MainActivity main = Phone.next(Duration.ofSeconds(2), start(false)); // the start waits 2 s
		Phone.waitFor(() -> Phone.text(main, R.id.main_user_name).equals("start@mail.example"));

		new Account().Del(main); // logged out
		// The test expects the cloud copy given as ODD_FORM to match ODD typed on the phone, so
		// the automatic login must form-encode a stored password containing & and + the same way
		// the login screen does.
		Phone.cloudUser("amp@mail.example", ODD_FORM);
		login("amp@mail.example", ODD);
		MainActivity again = Phone.next(Duration.ofSeconds(2), start(false));
		Phone.waitFor(() -> Phone.text(again, R.id.main_user_name).equals("amp@mail.example"));
	}

	@Test
	public void startOnTheFirstRunShowsTheGuideThenTheLoginScreen() {
		StartupActivity startup = start(true);
		GuideActivity guide = Phone.next(startup);
		// Three clicks on the flipper are expected to leave the guide and start the login screen.
		for (int i = 0; i < 3; i++)
			guide.findViewById(R.id.guide_flipper).performClick();
		assertTrue(Phone.next(guide) instanceof WXEntryActivity);
		// The guide clears isFirstIn, so the next start skips it.
		assertFalse(startup.getSharedPreferences("first", Context.MODE_PRIVATE).getBoolean("isFirstIn", true));
	}

	@Test
	public void startWithoutAccountOrRefusedByTheCloudOpensTheLoginScreen() throws Exception {
		// With no stored account, the start goes straight to the login screen.
		assertTrue(Phone.next(start(false)) instanceof WXEntryActivity);

		Phone.cloudUser("moved@mail.example", "pw1");
		login("moved@mail.example", "pw1");
		// Resetting the password through the cloud API leaves the phone's stored password stale.
		post("captcha", "toer=moved@mail.example&expire_time=600"); // the password changed on another phone
		post("password", "toer=moved@mail.example&password=pw2&captcha="
				+ CloudStandIn.lastCode("moved@mail.example"));
		StartupActivity startup = start(false);
		// The cloud's refusal text appears as a toast, then the login screen opens with the stored
		// account cleared.
		Phone.toast("wrong username or password");
		assertTrue(Phone.next(startup) instanceof WXEntryActivity);
		assertEquals("", new Account(startup).GetDefault().getUserName());
	}

	// --- Log in

	@Test
	public void loginOpensMainWithTheBoundDevicesAndStoresTheAccount() {
		Phone.cloudUser("ann@mail.example", "secret");
		UserJson u = Phone.cloudLogin("ann@mail.example", "secret");
		// Binds a device with remark Hall for this user. The device list later shows the remark,
		// not the id.
		HttpUtils.submitGetData("https://cloud.example/api/dev/?devid=JSW100001&remark=Hall&" + Phone.auth(u));

		MainActivity main = login("ann@mail.example", "secret");
		Account stored = new Account(main).GetDefault();
		assertEquals("ann@mail.example", stored.getUserName());
		assertEquals("secret", stored.getPassWord());
		main.findViewById(R.id.main_dev_title).performClick();
		// Tapping the title opens the device list in a popup window, which is read from the latest
		// popup.
		ListView devs = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popdevlist);
		assertEquals(1, devs.getAdapter().getCount());
		assertEquals("Hall", Phone.text(devs.getAdapter().getView(0, null, devs), R.id.devid));
	}

	@Test
	public void loginShowsWhyItRefuses() {
		Phone.cloudUser("bob@mail.example", "secret");
		WXEntryActivity login = loginScreen();
		fillLogin(login, "bob@mail.example", "guess");
		// The checks run in order: a wrong password refused by the cloud, then an empty name, then
		// an empty password, each shown as a toast. None of them may start another activity.
		tapShows(login, R.id.login_btn, "wrong username or password");
		fillLogin(login, "", "secret");
		tapShows(login, R.id.login_btn, Phone.str(R.string.Login_UserName_Empty));
		fillLogin(login, "bob@mail.example", "");
		tapShows(login, R.id.login_btn, Phone.str(R.string.Login_Password_Empty));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	// --- Register

	@Test
	public void registerReturnsToTheLoginScreenFilledIn() {
		WXEntryActivity login = loginScreen();
		login.goRegister(null);
		MainRegisterActivity reg = Phone.next(login);
		Phone.type(reg, R.id.reg_username_edit, "cat@mail.example");
		Phone.type(reg, R.id.reg_password_edit, "meow");
		// A successful registration returns to a login screen with both fields filled, and the
		// cloud accepts the new account.
		tapShows(reg, R.id.reg_btn, Phone.str(R.string.Regrister_Success));
		WXEntryActivity back = Phone.next(reg);
		assertEquals("cat@mail.example", Phone.text(back, R.id.username_edit));
		assertEquals("meow", Phone.text(back, R.id.password_edit));
		assertEquals("200", Phone.cloudLogin("cat@mail.example", "meow").getResult());

		back.goRegister(null);
		reg = Phone.next(back);
		// A name with + and the password ODD must reach the cloud intact, otherwise the login
		// below would not open MainActivity.
		Phone.type(reg, R.id.reg_username_edit, "c+t@mail.example");
		Phone.type(reg, R.id.reg_password_edit, ODD);
		tapShows(reg, R.id.reg_btn, Phone.str(R.string.Regrister_Success));
		WXEntryActivity filled = Phone.next(reg);
		filled.findViewById(R.id.login_btn).performClick();
		assertTrue(Phone.next(filled) instanceof MainActivity);
	}

	@Test
	public void registerShowsWhyItRefuses() {
		Phone.cloudUser("dan@mail.example", "secret");
		WXEntryActivity login = loginScreen();
		login.goRegister(null);
		MainRegisterActivity reg = Phone.next(login);
		Phone.type(reg, R.id.reg_username_edit, "dan@mail.example");
		Phone.type(reg, R.id.reg_password_edit, "other");
		// The cloud's own refusal text is shown. An empty name is then refused by the screen's own
		// check.
		tapShows(reg, R.id.reg_btn, "username already taken");
		Phone.type(reg, R.id.reg_username_edit, "");
		tapShows(reg, R.id.reg_btn, Phone.str(R.string.Register_mail_notvalid));
		assertNull(shadowOf(reg).getNextStartedActivity());
	}

	// --- Reset the password

	@Test
	public void resetFromTheLoginScreenSetsANewPassword() throws Exception {
		Phone.cloudUser("eve@mail.example", "old");
		WXEntryActivity login = loginScreen();
		login.goUpdatePwd(null);
		SendVerifyActivity reset = Phone.next(login);
		// Pressing the dialog's positive button is expected to finish the reset screen, and the
		// new password then works.
		reset(reset, "eve@mail.example", "new").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.waitFor(reset::isFinishing);
		assertNotNull(login("eve@mail.example", "new"));
		// A reset screen opened directly behaves the same, and ODD must arrive as the password
		// ODD_FORM stands for.
		reset(Robolectric.buildActivity(SendVerifyActivity.class).setup().get(), "eve@mail.example", ODD);
		assertEquals("200", Phone.cloudLogin("eve@mail.example", ODD_FORM).getResult());
	}

	@Test
	public void resetChecksItsFieldsAndRefusesAWrongCode() throws Exception {
		Phone.cloudUser("fay@mail.example", "old");
		SendVerifyActivity reset = Robolectric.buildActivity(SendVerifyActivity.class).setup().get();
		// The screen checks in order: the address before sending, then for an update the phone or
		// address, the code and the password. A 10-digit number still fails the first check.
		tapShows(reset, R.id.send_verify_btn, Phone.str(R.string.Register_mail_notvalid));
		tapShows(reset, R.id.password_update_btn, Phone.str(R.string.PassWord_Update_NeedPhone));
		Phone.type(reset, R.id.phone_edit, "1380013800"); // 10 digits
		tapShows(reset, R.id.password_update_btn, Phone.str(R.string.PassWord_Update_NeedPhone));
		Phone.type(reset, R.id.phone_edit, "fay@mail.example");
		tapShows(reset, R.id.password_update_btn, Phone.str(R.string.PassWord_Update_NeedCode));
		Phone.type(reset, R.id.verify_edit, "12345x");
		// The code check only needs something entered, so 12345x passes on to the password check.
		tapShows(reset, R.id.password_update_btn, Phone.str(R.string.PassWord_Update_NeedPassword));
		Phone.type(reset, R.id.password_edit, "new");
		tapShows(reset, R.id.send_verify_btn, Phone.str(R.string.Password_Str_Sending_Success));
		// A code that was sent but not entered is refused by the cloud, and the old password keeps
		// working.
		tapShows(reset, R.id.password_update_btn, "wrong or expired captcha");
		assertEquals("200", Phone.cloudLogin("fay@mail.example", "old").getResult());
	}

	// --- Profile

	@Test
	public void profileSavesNicknameSexAgeAreaAndPictureAndMainShowsThem() throws Exception {
		Phone.cloudUser("gus@mail.example", "secret");
		// The profile is set on the cloud before login: sex 0, age 41, area 80.
		post("info", Phone.auth(Phone.cloudLogin("gus@mail.example", "secret")) + "&nickname=Gus&sex=0&age=41&family_area=80");
		MainActivity main = login("gus@mail.example", "secret");
		UpdateUserInfoActivity profile = profile(main, "Gus");
		assertEquals("Gus", Phone.text(profile, R.id.info_nickname_edit));
		// Sex 0 is expected to show as male and the area with the " m²" suffix.
		assertEquals(Phone.str(R.string.UserInfo_sex_male), Phone.text(profile, R.id.info_sex_text));
		assertEquals("41", Phone.text(profile, R.id.info_age_text));
		assertEquals("80 m²", Phone.text(profile, R.id.info_area_text));

		Phone.type(profile, R.id.info_nickname_edit, "Gussie");
		profile.goSex(null);
		// The lists map position to value plus one: position 29 gives age 30, and position 119
		// gives area 120.
		choose(profile, 1);
		profile.goAge(null);
		choose(profile, 29);
		profile.goArea(null);
		choose(profile, 119);
		assertEquals(Phone.str(R.string.UserInfo_sex_women), Phone.text(profile, R.id.info_sex_text));
		assertEquals("30", Phone.text(profile, R.id.info_age_text));
		assertEquals("120 m²", Phone.text(profile, R.id.info_area_text));

		profile.updateLogo(null);
		Intent pick = shadowOf(profile).getNextStartedActivity();
		assertEquals(SelectPicActivity.class.getName(), pick.getComponent().getClassName());
		// Simulates SelectPicActivity returning a red picture under "photo_path".
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("photo_path", png(Color.RED)));
		Phone.waitFor(() -> shows(profile, R.id.logo_img, Color.RED));

		// goBack saves the profile, and the screen finishes only after the save; main then shows
		// the new name and picture.
		profile.goBack(null);
		Phone.waitFor(profile::isFinishing);
		Phone.back(main, profile);
		Phone.waitFor(() -> Phone.text(main, R.id.main_user_name).equals("Gussie") && shows(main, R.id.iv_bottom, Color.RED));

		UserInfo saved = Phone.cloudLogin("gus@mail.example", "secret").getUser_data();
		// The cloud is expected to hold sex 1 for the women choice.
		assertEquals("Gussie 1 30 120", saved.getNickname() + " " + saved.getSex() + " " + saved.getAge() + " "
				+ saved.getFamily_area());
		// The uploaded logo is fetched back through its URL and must still be red.
		assertEquals(Color.RED, HttpUtils.getbitmap(saved.getLogo_url()).getPixel(5, 5));

		// a save that the cloud refuses (the sign-in has expired) says so and keeps the screen
		UserJson gus = Phone.cloudLogin("gus@mail.example", "secret");
		// Built directly with an expired token, so the save is refused; the cloud's message shows
		// and the screen stays open.
		UpdateUserInfoActivity stale = Robolectric.buildActivity(UpdateUserInfoActivity.class, new Intent()
				.putExtra("userid", gus.getUserid()).putExtra("AccessToken", "expired")
				.putExtra("userData", gus.getUser_data())).setup().get();
		stale.goBack(null);
		Phone.toast("userid or access_token is not valid");
		assertFalse(stale.isFinishing());
	}

	@Test
	public void profileChangesThePhoneWithACodeResetsThePasswordAndLogsOut() throws Exception {
		Phone.cloudUser("hal@mail.example", "secret");
		MainActivity main = login("hal@mail.example", "secret");
		UpdateUserInfoActivity profile = profile(main, "hal@mail.example");
		// A new user is expected to show sex 1 as women, age 28 and area 100.
		assertEquals(Phone.str(R.string.UserInfo_sex_women), Phone.text(profile, R.id.info_sex_text)); // new user: sex 1
		assertEquals("28", Phone.text(profile, R.id.info_age_text));
		assertEquals("100 m²", Phone.text(profile, R.id.info_area_text));

		profile.goUpdatePhone(null);
		UpdateUserPhoneActivity phone = Phone.next(profile);
		Phone.type(phone, R.id.update_phone_edit, "13800138000");
		tapShows(phone, R.id.send_verify_btn, Phone.str(R.string.Password_Str_Sending_Success));
		Phone.type(phone, R.id.verify_edit, CloudStandIn.lastCode("13800138000"));
		// The phone change shows the cloud's own "success" text, and the profile shows the new
		// number on return.
		tapShows(phone, R.id.phone_update_btn, "success");
		Phone.back(profile, phone);
		assertEquals("13800138000", Phone.text(profile, R.id.info_phone_text));

		profile.goVerify(null);
		// goVerify opens the reset screen, and the new number now receives the code.
		reset(Phone.next(profile), "13800138000", "fresh");
		assertEquals("200", Phone.cloudLogin("hal@mail.example", "fresh").getResult());

		// Logout clears the stored account and opens the login screen.
		profile.Logout(null);
		assertTrue(Phone.next(profile) instanceof WXEntryActivity);
		assertEquals("", new Account(profile).GetDefault().getUserName());

		profile.goUpdatePhone(null);
		phone = Phone.next(profile);
		// A number with a leading + must also reach the cloud intact, which the last assertion
		// checks.
		Phone.type(phone, R.id.update_phone_edit, "+8613800138001");
		tapShows(phone, R.id.send_verify_btn, Phone.str(R.string.Password_Str_Sending_Success));
		Phone.type(phone, R.id.verify_edit, CloudStandIn.lastCode("+8613800138001"));
		tapShows(phone, R.id.phone_update_btn, "success");
		assertEquals("+8613800138001", Phone.cloudLogin("hal@mail.example", "fresh").getUser_data().getMobile());
	}

	// --- MainActivity

	@Test
	public void mainShowsTheNicknameAndPictureAfterLogin() throws Exception {
		Phone.cloudUser("ivy@mail.example", "secret");
		UserJson u = Phone.cloudLogin("ivy@mail.example", "secret");
		post("info", Phone.auth(u) + "&nickname=Ivy");
		// The empty sex is sent together with area 80, and the test later expects the area to stay
		// 80.
		post("info", Phone.auth(u) + "&sex=&family_area=80"); // no sex given
		String[] reply = new String[1];
		// Uploads a blue logo directly with UploadUtil, without any screen. onUploadDone runs on
		// the upload thread.
		UploadUtil upload = UploadUtil.getInstance(RuntimeEnvironment.getApplication());
		upload.setOnUploadProcessListener(new UploadUtil.OnUploadProcessListener() {
			public void onUploadDone(int code, String message) {
				reply[0] = message;
			}

			public void onUploadProcess(int size) {
			}

			public void initUpload(int size) {
			}
		});
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", u.getUserid());
		params.put("access_token", u.getAccess_token());
		upload.uploadFile(png(Color.BLUE), "logo_file", "https://cloud.example/api/user/logo", params);
		// A message arrives in both outcomes, so this waits for the end of the upload, not for
		// success.
		Phone.waitFor(() -> reply[0] != null);

		MainActivity main = login("ivy@mail.example", "secret");
		Phone.waitFor(() -> Phone.text(main, R.id.main_user_name).equals("Ivy") && shows(main, R.id.iv_bottom, Color.BLUE));
		UpdateUserInfoActivity profile = profile(main, "Ivy");
		// Main must show the blue logo and nickname, and the profile must show the area set on the
		// cloud.
		assertEquals("80 m²", Phone.text(profile, R.id.info_area_text));
		profile.goBack(null);
		Phone.waitFor(profile::isFinishing);
		// Leaving the profile saves it, and the cloud's area is still 80 afterwards.
		assertEquals("80", Phone.cloudLogin("ivy@mail.example", "secret").getUser_data().getFamily_area());
	}
}
