/*
 * Inflates a given layout into a dialog with the dialog style. A click listener on the inflated
 * root dismisses the dialog.
 */
package x.jsw.cam.UI;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import x.jsw.cam.R;

/**
 * Shows a help layout in a dialog; a tap on it, outside it or the back key closes it.
 */
public class xToastHelpDialog {

	public static Dialog createDialog(Context context, int layoutResId) {
		final Dialog dialog = new Dialog(context, R.style.dialog);
		// With a null parent, the root's own layout_ attributes are ignored, and setContentView
		// gives it the dialog's parameters instead.
		View view = LayoutInflater.from(context).inflate(layoutResId, null);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
}
