/*
 * Binds a list of DevInfo records to rows showing device id, remark and a delete button. Rows are
 * recycled through an ItemHolder kept in each row's tag. Every delete button shares the listener
 * passed to the constructor, which finds its row through the position stored in the button's tag.
 */
package x.jsw.cam.UI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import x.jsw.cam.Bean.DevInfo;
import x.jsw.cam.R;

public class xDevListAdapter extends BaseAdapter {

	private Context context;
	public ArrayList<DevInfo> DataSource = null;
	private LayoutInflater mGroupInflater;

	private View.OnClickListener IconOnClickListener;
	
	

	public xDevListAdapter(Context mContext, ArrayList<DevInfo> dataSource,
			final View.OnClickListener iconOnClickListener) {
		super();
		context = mContext;
		mGroupInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		IconOnClickListener = iconOnClickListener;
		DataSource = dataSource;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (DataSource != null)
			count = DataSource.size();
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Items are not exposed here; the row position indexes DataSource instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ItemHolder holder;
		try {
			if (view == null) {
				// Inflating with a null parent drops the layout params, so list params are set
				// explicitly next.
				view = mGroupInflater.inflate(R.layout.item_dev_list, null);
				view.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));

				holder = new ItemHolder();

				view.setTag(holder);
				holder.devIdView = (TextView) view.findViewById(R.id.devid);
				holder.nameView = (TextView) view.findViewById(R.id.name);
				holder.deleteButton = (Button) view
						.findViewById(R.id.deldev_btn);
				// Set once per inflated row; recycled rows keep this listener and only their tag
				// changes.
				holder.deleteButton.setOnClickListener(IconOnClickListener);
			} else {
				// A recycled row reuses its holder, which avoids repeating the findViewById
				// lookups.
				holder = (ItemHolder) view.getTag();
			}

			DevInfo info = null;
			if (DataSource != null)
				info = DataSource.get(position);
			if (info != null && holder != null) {
				holder.devIdView.setText(info.getDevId());
				holder.nameView.setText(info.getRemark());
				info.getStatus();
				// The row position lets the click listener know which device to delete.
				holder.deleteButton.setTag(position);
			}

		} catch (Exception e) {
			// Any failure, such as a position past the list, is only logged, and the view may
			// still show a recycled row's old text.
			e.printStackTrace();
		}
		return view;
	}

}
