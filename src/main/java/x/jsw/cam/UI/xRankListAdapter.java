/*
 * Adapter for rank rows on the stock two-line layout. It uses ItemHolder in each row's tag to
 * avoid repeat lookups.
 */
package x.jsw.cam.UI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import x.jsw.cam.Bean.TopWorkDate;

/**
 * Rank rows: "rank. nickname" over the work time.
 */
public class xRankListAdapter extends BaseAdapter {

	/**
	 * Shared with the caller, not copied; after changing it, call notifyDataSetChanged.
	 */
	private ArrayList<TopWorkDate> DataSource;
	private LayoutInflater mGroupInflater;

	public xRankListAdapter(Context context, ArrayList<TopWorkDate> items) {
		mGroupInflater = LayoutInflater.from(context);
		DataSource = items;
	}

	@Override
	public int getCount() {
		// A null list gives no rows rather than failing.
		return DataSource == null ? 0 : DataSource.size();
	}

	@Override
	public Object getItem(int position) {
		return DataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		// Only a new row inflates and looks up its views; a recycled row brings its holder in its
		// tag.
		if (convertView == null) {
			convertView = mGroupInflater.inflate(
					android.R.layout.simple_list_item_2, parent, false);
			holder = new ItemHolder();
			holder.title = (TextView) convertView.findViewById(android.R.id.text1);
			holder.subtitle = (TextView) convertView.findViewById(android.R.id.text2);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		TopWorkDate top = DataSource.get(position);
		// Rank 3 shows "3. " followed by the nickname.
		holder.title.setText(top.getRank() + ". " + top.getNickname());
		holder.subtitle.setText(top.getWork_time());
		return convertView;
	}
}
