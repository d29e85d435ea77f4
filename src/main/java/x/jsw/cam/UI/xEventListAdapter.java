/*
 * Shows alarm events in a list. Each row takes an EventInfo's title and time from DataSource, with
 * a fixed message string resource as its middle line. getView inflates a row once, caches its
 * three TextViews in an ItemHolder stored as the view tag, and reuses them for recycled rows. A
 * null DataSource gives zero rows.
 */
package x.jsw.cam.UI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import x.jsw.cam.Bean.EventInfo;
import x.jsw.cam.R;

/**
 * 报警事件列表的ListView的Adapter
 */
public class xEventListAdapter extends BaseAdapter {

	public List<EventInfo> DataSource;
	@SuppressWarnings("unused")
	private LayoutInflater mGroupInflater;
	private View.OnClickListener IconOnClickListener;
	private Context context;

	// 调试
	private String tag;

	public xEventListAdapter(Context ctx, List<EventInfo> items) {
		tag = this.getClass().getName();
		context = ctx;
		mGroupInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		DataSource = items;
	}

	@Override
	public int getCount() {
		return DataSource == null ? 0 : DataSource.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so the event must be read from DataSource by index.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		try {
			if (convertView == null) {
				convertView = mGroupInflater.inflate(R.layout.item_event_list,
						null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));
				holder = new ItemHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.alarm_title_text);
				holder.subtitle = (TextView) convertView
						.findViewById(R.id.alarm_info_text);
				holder.time = (TextView) convertView
						.findViewById(R.id.alarm_time_text);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			EventInfo eventinfo = (DataSource == null ? null
					: DataSource.get(position));
			if (eventinfo != null && holder != null) {
				holder.title.setText(eventinfo.getTitle());
				// This is the same resource text for every event; only the title and time vary per
				// row.
				holder.subtitle.setText(R.string.AlarmConfig_Msg);
				holder.time.setText(eventinfo.getTime());
			}
			return convertView;
		} catch (Exception ex) {
			// Any exception is printed and the view is returned as it stands. One example is an
			// index past the end of a list that shrank without a refresh.
			ex.printStackTrace();
		}
		return convertView;
	}

}
