/*
 * Shows stored events from Event in a swipe-menu list where swiping a row reveals a delete action,
 * and a button clears every event. getEventList loads from the database only while no list is
 * held, creates the adapter once and afterwards only notifies it, so deletions change eventList in
 * place before calling it.
 */
package x.jsw.cam;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import java.util.List;

import x.jsw.cam.Bean.EventInfo;
import x.jsw.cam.DataBase.Event;
import x.jsw.cam.UI.DensityUtil;
import x.jsw.cam.UI.SwipeMenuListView.SwipeMenu;
import x.jsw.cam.UI.SwipeMenuListView.SwipeMenuCreator;
import x.jsw.cam.UI.SwipeMenuListView.SwipeMenuItem;
import x.jsw.cam.UI.SwipeMenuListView.SwipeMenuListView;
import x.jsw.cam.UI.xEventListAdapter;

import x1.Studio.Core.OnlineService;

public class MainEventActivity extends Activity {

	private SwipeMenuListView eventListView;
	private xEventListAdapter eventAdapter;
	private Event event;
	private List<EventInfo> eventList;
	private OnlineService ons;

	private void getEventList() {
		// Posts to the UI thread, so it may be called from any thread.
		runOnUiThread(new Runnable() {
			public void run() {
				if (eventList == null) {
					eventList = event.GetEventList();
				}
				if (eventAdapter == null) {
					eventAdapter = new xEventListAdapter(
							MainEventActivity.this, eventList);
					eventListView.setAdapter(eventAdapter);
				} else {
					System.out.println("notifyDataSetChanged...");
					eventAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void initView() {
		eventListView = (SwipeMenuListView) this.findViewById(R.id.event_list);
		// 滑动item设置
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// The menu's single delete item is 80dp wide, converted to pixels, so it is index
				// 0 in the click listener.
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
						0x3F, 0x25)));
				deleteItem.setWidth(DensityUtil.dip2px(MainEventActivity.this,
						80));
				deleteItem.setTitle(getResources().getString(
						R.string.DeviceList_Delete_Device_Title));
				deleteItem.setTitleSize(18);
				deleteItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(deleteItem);
			}
		};
		eventListView.setMenuCreator(creator);

		eventListView
				.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(int position, SwipeMenu menu,
							int index) {
						switch (index) {
						case 0:
							// The event is deleted from storage by its time, and only when that
							// succeeds is it removed from the shown list.
							if (event.Del(eventList.get(position).getTime())) {
								eventList.remove(eventList.get(position));
								getEventList();
							}
							break;
						}
						return false;
					}
				});
	}

	public void DelectEvent(View view) {
		// Clears storage and the adapter's DataSource; eventList is already set, so getEventList
		// just notifies the adapter and does not reload.
		event.Del(this);
		eventAdapter.DataSource = null;
		getEventList();
	}

	public void goBack(View view) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		this.setContentView(R.layout.activity_event);
		event = new Event(this);
		initView();
		getEventList();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
