/*
 * Bottom sheet of buttons shown as a fragment over the activity's content view. Builder collects
 * the titles and the outside-touch flag into the arguments and hands the listener to the fragment.
 * onCreateView builds the views from those arguments. A tap removes the fragment through dismiss,
 * and onDestroyView then reports the outcome. For titles {"Camera", "Album"}, tapping Album calls
 * onOtherButtonClick(sheet, 1) and then onDismiss(sheet, false).
 */
package x.jsw.cam.UI;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A sheet of buttons over the bottom of the screen: the other buttons, then the cancel button.
 * Made with createBuilder(...)...show(); it tells its listener which other button was pressed
 * (counted from 0) and, when it goes away, whether it was cancelled.
 */
public class ActionSheet extends Fragment {

	private static final String ARG_CANCEL_TITLE = "cancel_title";
	private static final String ARG_OTHER_TITLES = "other_titles";
	private static final String ARG_CANCELABLE_ONTOUCHOUTSIDE = "cancelable_ontouchoutside";

	/**
	 * Set directly by Builder.show, not kept in the arguments bundle.
	 */
	private ActionSheetListener mListener;
	/**
	 * Only an other-button tap clears it, so an outside tap, the cancel button or any other
	 * removal reports a cancel.
	 */
	private boolean isCancel = true;

	public interface ActionSheetListener {
		void onDismiss(ActionSheet actionSheet, boolean isCancel);

		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}

	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(context, fragmentManager);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Context context = inflater.getContext();
		Bundle args = getArguments();
		int pad = DensityUtil.dip2px(context, 8);

		FrameLayout root = new FrameLayout(context);
		// Black at alpha 136 of 255 dims the screen behind the sheet.
		root.setBackgroundColor(Color.argb(136, 0, 0, 0));
		// Clickable even when outside taps don't cancel, so touches never reach the views beneath.
		root.setClickable(true);
		if (args.getBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE)) {
			root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}

		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(pad, pad, pad, pad);
		// Clickable so a tap on the panel's padding is not taken as an outside tap.
		panel.setClickable(true);
		String[] titles = args.getStringArray(ARG_OTHER_TITLES);
		for (int i = 0; i < titles.length; i++) {
			// Copied into a final local so each listener reports its own index.
			final int index = i;
			Button button = new Button(context);
			button.setText(titles[i]);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cleared before dismiss so the later onDismiss reports false; the listener
					// hears the choice before the sheet is removed.
					isCancel = false;
					if (mListener != null) {
						mListener.onOtherButtonClick(ActionSheet.this, index);
					}
					dismiss();
				}
			});
			panel.addView(button);
		}
		Button cancel = new Button(context);
		// If no cancel title was set, this is null and the button has no text.
		cancel.setText(args.getString(ARG_CANCEL_TITLE));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		panel.addView(cancel);

		root.addView(panel, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		return root;
	}

	private void dismiss() {
		// The removal runs when the transaction commits, and that leads to onDestroyView.
		getFragmentManager().beginTransaction().remove(this).commit();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Runs whenever the view is torn down, including when the activity itself goes.
		if (mListener != null) {
			mListener.onDismiss(this, isCancel);
		}
	}

	public static class Builder {

		private Context mContext;
		private FragmentManager mFragmentManager;
		private String mCancelButtonTitle;
		/**
		 * Defaults to empty, so a sheet may hold only the cancel button.
		 */
		private String[] mOtherButtonTitles = new String[0];
		private boolean mCancelableOnTouchOutside;
		private ActionSheetListener mListener;

		public Builder(Context context, FragmentManager fragmentManager) {
			mContext = context;
			mFragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(int resId) {
			// Takes a resource id and resolves it right away with the builder's context.
			mCancelButtonTitle = mContext.getString(resId);
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			mOtherButtonTitles = titles;
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			mCancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			mListener = listener;
			return this;
		}

		public ActionSheet show() {
			Bundle args = new Bundle();
			args.putString(ARG_CANCEL_TITLE, mCancelButtonTitle);
			args.putStringArray(ARG_OTHER_TITLES, mOtherButtonTitles);
			args.putBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, mCancelableOnTouchOutside);
			ActionSheet sheet = new ActionSheet();
			sheet.setArguments(args);
			sheet.mListener = mListener;
			// Added over android.R.id.content, so the sheet covers the whole content area; the
			// views appear once the commit runs.
			mFragmentManager.beginTransaction()
					.add(android.R.id.content, sheet, "actionSheet").commit();
			return sheet;
		}
	}
}
