/*
 * Sign-in tests run under the zh-rCN locale: a tap on the login_util row drives QQ or WeChat
 * sign-in, then each test follows the started MainActivity, reads the reply in its jsonData extra
 * and checks the account saved by Account. setUp signs the QQ instance out before every test, so a
 * session left valid by an earlier test cannot change which branch the screens take. The @After
 * check fails any test that leaves the cloud.plain property set.
 */
package x.jsw.cam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.tencent.tauth.Tencent;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.tencent.mm.sdk.modelmsg.SendAuth;

import x.jsw.cam.Bean.UserJson;
import x.jsw.cam.DataBase.Account;
import x.jsw.cam.UI.Global;
import x.jsw.cam.wxapi.WXEntryActivity;

/** QQ and WeChat sign-in, as a Chinese user sees the login and register screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class SignInTest {

	/**
	 * Created for Global.QQ_APPID; the tests read the open id and the session's validity through
	 * it.
	 */
	private Tencent qq;

	@Before
	public void setUp() {
		Phone.setUp("192.168.1.1");
		// the phone's QQ app starts signed out (its stand-in keeps one session per app id)
		qq = Tencent.createInstance(Global.QQ_APPID, RuntimeEnvironment.getApplication());
		qq.logout(RuntimeEnvironment.getApplication());
	}

	@After
	public void noPlainHttp() {
		assertNull("API requests over plain HTTP", System.getProperty("cloud.plain"));
	}

	/** Taps the sign-in button (0 QQ, 1 WeChat) of the screen's login_util row. */
	private static void tap(Activity screen, int button) {
		ViewGroup util = screen.findViewById(R.id.login_util);
		assertEquals(View.VISIBLE, util.getVisibility());
		util.getChildAt(button).performClick();
		// Runs the main looper's queued work, so what the click posted has happened before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** MainActivity, once it shows the user's nickname; returns the reply it was opened with. */
	private static UserJson mainShows(MainActivity main, String nickname) {
		// Waits first because the nickname appears only after work the screen starts itself; the
		// checks then read the reply the screen was opened with.
		Phone.waitFor(() -> nickname.equals(Phone.text(main, R.id.main_user_name)));
		UserJson reply = new Gson().fromJson(main.getIntent().getStringExtra("jsonData"), UserJson.class);
		assertEquals("success", reply.getMsg());
		assertEquals(nickname, reply.getUser_data().getNickname());
		return reply;
	}

	private static Account stored() {
		return new Account(RuntimeEnvironment.getApplication()).GetDefault();
	}

	@Test
	public void qqOnLoginAndRegisterScreens() {
		WXEntryActivity login = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		tap(login, 0);
		String openid = qq.getQQToken().getOpenId();
		// The expected nickname is QQ plus the first six characters of the open id, so an open id
		// shorter than six makes substring throw.
		String nickname = "QQ" + openid.substring(0, 6);
		UserJson reply = mainShows(Phone.next(login), nickname);
		assertEquals(openid, stored().getUserId());
		assertEquals("1", stored().getFlag());

		// the session is still valid: the register screen's first tap signs out, the next signs in again
		MainRegisterActivity register = Robolectric.buildActivity(MainRegisterActivity.class).setup().get();
		tap(register, 0);
		// With the session still valid, the first tap ends in the Login_Fail toast, a closed
		// dialog and an invalid session; only the second tap signs in.
		Phone.toast(Phone.str(R.string.Login_Fail));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(qq.isSessionValid());
		tap(register, 0);
		assertEquals(reply.getUserid(), mainShows(Phone.next(register), nickname).getUserid());
		tap(Robolectric.buildActivity(WXEntryActivity.class).setup().get(), 0); // the session is valid again
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void weChatOnLoginScreen() {
		WXEntryActivity login = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		tap(login, 1);
		// Two hops: the login screen starts a WXEntryActivity for the answer, and that one starts
		// MainActivity.
		WXEntryActivity answer = Phone.next(login);
		String openid = "owxcode-" + Global.WX_APPID;
		mainShows(Phone.next(answer), "WeChat " + openid);
		assertEquals(openid, stored().getUserId());

		WXEntryActivity again = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		// loginWX(null) starts a sign-in directly; the cancelling onResp must then leave no dialog
		// showing.
		again.loginWX(null);
		SendAuth.Resp cancel = new SendAuth.Resp();
		cancel.errCode = -2; // the user cancels in WeChat
		again.onResp(cancel);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void nextStartSignsInWithStoredQQAccount() {
		WXEntryActivity login = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		tap(login, 0);
		String nickname = "QQ" + qq.getQQToken().getOpenId().substring(0, 6);
		String userid = mainShows(Phone.next(login), nickname).getUserid();

		// A fresh start after the QQ sign-in must reach MainActivity with the same user id, using
		// the account the first sign-in saved.
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		// the start waits two seconds before it opens the main screen
		MainActivity main = Phone.next(Duration.ofMillis(100), startup);
		assertEquals(userid, mainShows(main, nickname).getUserid());
	}
}
