/*
 * Tests the screens that the main screen opens or that the older login reaches, each built
 * directly with Robolectric rather than through the start. The events test fills the Event table,
 * then swipes one row open, deletes it and clears the rest; the web test opens the main screen
 * with empty login data and follows the drawer; the login test runs the older login against a user
 * registered at the cloud. Phone supplies the waits, text lookups and toast checks.
 */
package x.jsw.cam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import x.jsw.cam.DataBase.Event;
import x.jsw.cam.UI.SwipeMenuListView.SwipeMenuListView;

import x1.Studio.Core.Util.JswUtil;

/** The screens not covered elsewhere: events, the web page, rank, password, the older login. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	@Test
	public void eventsListNewestFirstSwipeDeletesOneAndClearEmptiesThem() {
		// Three events at increasing times, so the newest belongs to JSW100002.
		Event table = new Event(RuntimeEnvironment.getApplication());
		table.insert("JSW100001", "motion", "2024-05-01 08:00:00");
		table.insert("JSW100001", "motion", "2024-05-01 09:00:00");
		table.insert("JSW100002", "motion", "2024-05-01 10:00:00");
		// MainScreenTest follows the main screen's Events button here
		MainEventActivity events = Robolectric.buildActivity(MainEventActivity.class).setup().get();
		SwipeMenuListView list = events.findViewById(R.id.event_list);
		Phone.waitFor(() -> list.getChildCount() == 3);
		// Newest first: the 10:00 event is in row 0.
		assertEquals("2024-05-01 10:00:00", Phone.text(list.getChildAt(0), R.id.alarm_time_text));
		assertEquals("JSW100002", Phone.text(list.getChildAt(0), R.id.alarm_title_text));

		ViewGroup row = (ViewGroup) list.getChildAt(1);
		// Row 1 holds the 09:00 event; y is its vertical centre.
		int y = (row.getTop() + row.getBottom()) / 2;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
		// Five moves 50 ms apart shift the finger left by 30 px each, from x 300 to 150, which the
		// UP then ends at.
		for (int i = 1; i <= 5; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 300 - i * 30, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 150, y, 0));
		Phone.waitFor(() -> {
			// computeScroll steps the row's scroller; a positive scrollX means the swipe menu is
			// revealed.
			row.computeScroll();
			return row.getScrollX() > 0;
		});
		// Child 0 of the row is the swipe menu, and its child 1 is the Delete item.
		TextView delete = (TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(1);
		assertEquals("Delete", delete.getText().toString());
		delete.performClick();
		Phone.waitFor(() -> list.getChildCount() == 2);
		// With the 09:00 row gone, the 08:00 event moves up to row 1.
		assertEquals("2024-05-01 08:00:00", Phone.text(list.getChildAt(1), R.id.alarm_time_text));
		assertEquals(2, new Event(events).GetEventList().size());

		// the header's Clear button (DelectEvent)
		((ViewGroup) ((ViewGroup) list.getParent()).getChildAt(0)).getChildAt(2).performClick();
		Phone.waitFor(() -> list.getChildCount() == 0);
		assertTrue(new Event(events).GetEventList().isEmpty());
	}

	@Test
	public void drawerOpensTheVendorPageInTheWebView() {
		Phone.setUp("192.168.1.1");
		JswUtil.isAp = false;
		JswUtil.isLogin = false;
		// An empty "jsonData" extra lets the main screen open with no login data.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("jsonData", "");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, it).setup().get();
		((ListView) main.findViewById(R.id.lv)).performItemClick(null, 5, 5);
		MainWebActivity web = Phone.next(main);
		WebView page = web.findViewById(R.id.webview);
		assertEquals("http://www.vendor.example/en/open", shadowOf(page).getLastLoadedUrl());
		assertTrue(page.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void rankListShowsTheTenUsers() {
		MainRankActivity rank = Robolectric.buildActivity(MainRankActivity.class).setup().get();
		ListView list = rank.findViewById(R.id.rank_list);
		// Ten users make ten rows; the first row shows rank 11 and the score 10.
		assertEquals(10, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("11. 用户_10", Phone.text(first, android.R.id.text1));
		assertEquals("10", Phone.text(first, android.R.id.text2));
	}

	@Test
	public void updatePwdOpensAndBackCloses() {
		UpdatePwdActivity pwd = Robolectric.buildActivity(UpdatePwdActivity.class).setup().get();
		// content, then its root, then the header: child 1 is the title and child 0 is Back.
		ViewGroup header = (ViewGroup) ((ViewGroup) ((ViewGroup) pwd.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals("Password", ((TextView) header.getChildAt(1)).getText().toString());
		header.getChildAt(0).performClick();
		assertTrue(pwd.isFinishing());
	}

	@Test
	public void olderLoginSignsInWithNameAndPassword() {
		Phone.setUp("192.168.1.1");
		Phone.cloudUser("olduser", "secret1");
		// The screen is filled from the extras, so the first attempt uses the wrong password.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity_.class)
				.putExtra("username", "olduser").putExtra("pwd", "wrong");
		WXEntryActivity_ login = Robolectric.buildActivity(WXEntryActivity_.class, it).setup().get();
		EditText pwd = login.findViewById(R.id.password_edit);
		assertEquals("olduser", Phone.text(login, R.id.username_edit));
		login.findViewById(R.id.login_btn).performClick();
		Phone.toast("用户名或密码错误");
		// An empty password is refused locally with its own toast before any request is sent.
		pwd.setText("");
		login.findViewById(R.id.login_btn).performClick();
		Phone.toast(Phone.str(R.string.Login_Password_Empty));
		pwd.setText("secret1");
		login.findViewById(R.id.login_btn).performClick();
		Phone.toast("成功");
		Intent next = Phone.started(login);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The cloud's login reply is handed on to the main screen as "jsonData", and the login
		// screen closes.
		assertTrue(next.getStringExtra("jsonData").contains("\"result\":\"200\""));
		assertTrue(login.isFinishing());

		// cloudUser puts the password into the form body as given, so the cloud stores the decoded
		// "a&b +1". The login below passes only if the screen encodes &, + and the space when it
		// posts.
		Phone.cloudUser("odduser", "a%26b+%2B1"); // the password "a&b +1"
		// Reuses the intent with new extras, which replace the earlier ones.
		it.putExtra("username", "odduser").putExtra("pwd", "a&b +1");
		WXEntryActivity_ odd = Robolectric.buildActivity(WXEntryActivity_.class, it).setup().get();
		odd.findViewById(R.id.login_btn).performClick();
		assertEquals(MainActivity.class.getName(), Phone.started(odd).getComponent().getClassName());
	}
}
