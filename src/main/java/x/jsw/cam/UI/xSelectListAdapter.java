/*
 * Single-choice list adapter on the stock layout. A row shows as checked when its text equals the
 * public field name.
 */
package x.jsw.cam.UI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

/**
 * Rows of a single-choice list; the row whose text equals name is shown checked.
 */
public class xSelectListAdapter extends BaseAdapter {

	/**
	 * Change it, then call notifyDataSetChanged, to move the check mark.
	 */
	public String name;
	private String[] DataSource;
	private LayoutInflater mGroupInflater;

	public xSelectListAdapter(Context context, String[] items, String name) {
		mGroupInflater = LayoutInflater.from(context);
		DataSource = items;
		this.name = name;
	}

	@Override
	public int getCount() {
		// A null array gives no rows.
		return DataSource == null ? 0 : DataSource.length;
	}

	@Override
	public Object getItem(int position) {
		return DataSource[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mGroupInflater.inflate(
					android.R.layout.simple_list_item_single_choice, parent, false);
		}
		CheckedTextView row = (CheckedTextView) convertView;
		row.setText(DataSource[position]);
		// Every row whose text equals name is checked, and a null name checks none.
		row.setChecked(DataSource[position].equals(name));
		return convertView;
	}
}
