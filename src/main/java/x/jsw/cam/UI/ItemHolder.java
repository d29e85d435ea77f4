/*
 * Plain holder of view references. Each adapter fills only the fields its row layout has and
 * leaves the rest null; xRankListAdapter, for one, sets only title and subtitle.
 */
package x.jsw.cam.UI;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one list row, kept in the row's tag by the adapters of this package.
 */
public class ItemHolder {
	public TextView title;
	public TextView subtitle;
	public TextView time;
	public TextView devIdView;
	public TextView nameView;
	public Button deleteButton;
	public ImageView image;
	public ImageView flag;
	public ImageView arrow;
	public xListGridView gridView;
}
