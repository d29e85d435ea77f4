/*
 * ListView that wraps the caller's adapter so every row becomes a MenuRow. A MenuRow is a
 * HorizontalScrollView holding the caller's view, stretched to the list width, then the menu
 * items. getView reuses a row while the caller returns the same content view, and asks
 * mMenuCreator for a new menu otherwise. A row snaps open to menuWidth or shut to 0 on release,
 * and item taps go to mOnMenuItemClickListener with the row's current position.
 */
package x.jsw.cam.UI.SwipeMenuListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * A ListView whose rows slide sideways to show the menu items the SwipeMenuCreator made for them.
 * Each row is the adapter's view followed by the menu items, in a horizontal scroller as wide as
 * the list; dragging a row toward the menu opens it, anything else closes it.
 */
public class SwipeMenuListView extends ListView {

	/**
	 * Must be set before the adapter makes rows, since getView calls it unconditionally.
	 */
	private SwipeMenuCreator mMenuCreator;
	/**
	 * Must be set before a menu item can be tapped.
	 */
	private OnMenuItemClickListener mOnMenuItemClickListener;

	public interface OnMenuItemClickListener {
		/**
		 * index is the item's place in the menu; returning false closes the row.
		 */
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	public SwipeMenuListView(Context context) {
		super(context);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		mMenuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mOnMenuItemClickListener = listener;
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		super.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return adapter.getCount();
			}

			@Override
			public Object getItem(int position) {
				return adapter.getItem(position);
			}

			@Override
			public long getItemId(int position) {
				return adapter.getItemId(position);
			}

			// the list listens to the caller's adapter, so its notifyDataSetChanged reaches the list
			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
				// Delegating the observers means a notifyDataSetChanged on the caller's adapter
				// refreshes this list.
				adapter.registerDataSetObserver(observer);
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
				adapter.unregisterDataSetObserver(observer);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Any recycled view came from this adapter, so it is always a MenuRow.
				MenuRow row = (MenuRow) convertView;
				// The old content is offered so the caller's adapter can reuse it.
				View content = adapter.getView(position, row == null ? null : row.content, parent);
				// Content is fixed inside a row's layout, so a different view from the caller
				// needs a new row and a new menu.
				if (row == null || row.content != content) {
					SwipeMenu menu = new SwipeMenu();
					mMenuCreator.create(menu);
					row = new MenuRow(getContext(), content, menu);
				}
				// Updated on every bind so a reused row reports its current position on item taps.
				row.position = position;
				// Rows shown again always start closed.
				row.scrollTo(0, 0);
				return row;
			}
		});
	}

	class MenuRow extends HorizontalScrollView {

		View content;
		int position;
		/**
		 * Sum of item widths, which is also the scroll offset where the menu is fully shown.
		 */
		private int menuWidth;
		private int downScrollX;

		MenuRow(Context context, View content, final SwipeMenu menu) {
			super(context);
			this.content = content;
			setHorizontalScrollBarEnabled(false);
			LinearLayout layout = new LinearLayout(context);
			// Zero width is a placeholder until onMeasure sets the real one.
			layout.addView(content, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			List<SwipeMenuItem> items = menu.getMenuItems();
			for (int i = 0; i < items.size(); i++) {
				SwipeMenuItem item = items.get(i);
				final int index = i;
				TextView view = new TextView(context);
				view.setGravity(Gravity.CENTER);
				view.setText(item.getTitle());
				view.setTextSize(item.getTitleSize());
				view.setTextColor(item.getTitleColor());
				view.setBackground(item.getBackground());
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Returning true keeps the row open; this reads position at tap time.
						if (!mOnMenuItemClickListener.onMenuItemClick(position, menu, index)) {
							smoothScrollTo(0, 0);
						}
					}
				});
				layout.addView(view, new LinearLayout.LayoutParams(item.getWidth(),
						LinearLayout.LayoutParams.MATCH_PARENT));
				menuWidth += item.getWidth();
			}
			addView(layout);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// the content fills the row; the menu lies past its right edge
			content.getLayoutParams().width = MeasureSpec.getSize(widthMeasureSpec);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				// Recorded on the intercept path so a drag that starts on the content is also
				// measured from here.
				downScrollX = getScrollX();
			}
			return super.onInterceptTouchEvent(ev);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			boolean handled = super.onTouchEvent(ev);
			int action = ev.getActionMasked();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				// Ending further right than at the touch down opens the menu; ending equal or
				// further left closes it, so a closed row dragged to 50 opens to menuWidth.
				smoothScrollTo(getScrollX() > downScrollX ? menuWidth : 0, 0);
			}
			return handled;
		}
	}
}
