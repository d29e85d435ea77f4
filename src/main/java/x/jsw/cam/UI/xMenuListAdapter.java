/*
 * Renders the main menu rows from the maps built by xMainMenu. Each row shows the "title" text and
 * uses the "img" drawable as its icon background, next to an arrow image. Views are found once per
 * inflated row and kept in an ItemHolder on the view tag for reuse.
 */
package x.jsw.cam.UI;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import x.jsw.cam.R;

public class xMenuListAdapter extends BaseAdapter {
	private String tag;

	public List<Map<String, Object>> DataSource;
	@SuppressWarnings("unused")
	private LayoutInflater mGroupInflater;
	private View.OnClickListener IconOnClickListener;
	private Context context;

	public xMenuListAdapter(Context ctx, List<Map<String, Object>> items) {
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
				convertView = mGroupInflater.inflate(R.layout.item_mian_menu,
						null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));
				holder = new ItemHolder();

				holder.title = (TextView) convertView
						.findViewById(R.id.main_menu_text);
				holder.image = (ImageView) convertView
						.findViewById(R.id.main_menu_icon);
				holder.arrow = (ImageView) convertView
						.findViewById(R.id.main_menu_right);

				convertView.setTag(holder);

			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			// Alpha 204 of 255 is about 80 percent opacity. The text, icon and arrow all use it,
			// so the row fades evenly.
			holder.title.setTextColor(Color.argb(204, 255, 255, 255));
			// There is no null check here because getCount returns 0 for a null DataSource, so
			// getView is not asked for rows then.
			holder.title.setText((String) DataSource.get(position).get("title"));
			holder.image.setBackgroundResource((Integer) DataSource.get(
					position).get("img"));
			holder.image.getBackground().setAlpha(204);
			// getBackground is null when the layout sets no background, which throws here and goes
			// to the catch block.
			holder.arrow.getBackground().setAlpha(204);
			return convertView;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return convertView;
	}

}
