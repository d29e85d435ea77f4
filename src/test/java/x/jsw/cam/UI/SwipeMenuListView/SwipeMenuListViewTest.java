/*
 * Checks that a SwipeMenuListView row swiped left opens to show the menu its SwipeMenuCreator
 * built, and that tapping a menu item reports the row's position and the item's index to the
 * OnMenuItemClickListener. The list gets a three-row ArrayAdapter and is laid out by idling the
 * main looper. It then receives a hand-built touch sequence through dispatchTouchEvent.
 */
package x.jsw.cam.UI.SwipeMenuListView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeMenuListViewTest {

	@Test
	public void swipedRowRevealsMenuAndItemReportsPositionAndIndex() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SwipeMenuListView list = new SwipeMenuListView(activity);
		list.setMenuCreator(new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				for (int i = 0; i < 2; i++) {
					SwipeMenuItem item = new SwipeMenuItem(null);
					item.setTitle("item" + i);
					item.setWidth(60);
					menu.addMenuItem(item);
				}
			}
		});
		// Position and index as the listener saw them; -1 means it was never called.
		final int[] clicked = new int[] { -1, -1 };
		list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				clicked[0] = position;
				clicked[1] = index;
				return false;
			}
		});
		list.setAdapter(new ArrayAdapter<String>(activity,
				android.R.layout.simple_list_item_1, new String[] { "a", "b", "c" }));
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup row = (ViewGroup) list.getChildAt(1);
		int y = (row.getTop() + row.getBottom()) / 2;
		long t = SystemClock.uptimeMillis();
		// Down at x 300 in the middle of row 1, then five moves of 30 px every 50 ms, then up at x
		// 150: a 150 px drag left, more than the two 60 px items.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
		for (int i = 1; i <= 5; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 300 - i * 30, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 150, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// computeScroll steps the row's scroll; after a second of looper time it has settled at
		// 120, the two items' width, 2 x 60.
		row.computeScroll();
		assertEquals(120, row.getScrollX());

		// The second item, index 1, is reached as child 2 of the row's first child.
		View second = ((ViewGroup) row.getChildAt(0)).getChildAt(2);
		second.performClick();
		assertEquals(1, clicked[0]);
		assertEquals(1, clicked[1]);
	}
}
