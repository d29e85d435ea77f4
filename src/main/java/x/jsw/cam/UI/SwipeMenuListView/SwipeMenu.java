/*
 * SwipeMenuListView lays these items out in list order and reports an item's index in it on click.
 * getMenuItems returns the live list.
 */
package x.jsw.cam.UI.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The items shown behind one row, left to right in the order they were added.
 */
public class SwipeMenu {

	private List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		mItems.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return mItems;
	}
}
