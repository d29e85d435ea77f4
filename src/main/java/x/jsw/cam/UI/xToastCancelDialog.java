/*
 * Builds the connection-failure dialog in code, with no layout file. The message sits above a
 * horizontal row that holds the help icon and a network-setup button. The caller supplies both
 * click listeners and shows the returned dialog. The dialog itself never dismisses on either
 * click, so each listener must close it when that is wanted.
 */
package x.jsw.cam.UI;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import x.jsw.cam.R;

/**
 * The dialog shown when the Wi-Fi setup found no camera in time: a help button and a button to
 * set the network again. The help button has the id help_step5, so a showHelp(View) that switches
 * on the id shows the help of the waiting step.
 */
public class xToastCancelDialog {

	public Dialog createDialog(Context context, View.OnClickListener helpListener,
			View.OnClickListener reconfigListener) {
		Dialog dialog = new Dialog(context, R.style.dialog);
		// One padding value, 16 dp turned into pixels by DensityUtil.dip2px, serves both as the
		// outer padding on all four sides and as the gap under the message.
		int pad = DensityUtil.dip2px(context, 16);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);

		TextView msg = new TextView(context);
		msg.setText(R.string.Video_Connecting_fail);
		msg.setGravity(Gravity.CENTER);
		msg.setPadding(0, 0, 0, pad);
		layout.addView(msg);

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.CENTER_VERTICAL);

		ImageButton help = new ImageButton(context);
		help.setId(R.id.help_step5);
		help.setImageResource(android.R.drawable.ic_menu_help);
		help.setOnClickListener(helpListener);
		buttons.addView(help);

		Button reconfig = new Button(context);
		reconfig.setText(R.string.Video_Network_config);
		reconfig.setOnClickListener(reconfigListener);
		// Width 0 with weight 1 gives the button all of the row's width left over after the help
		// icon's natural width.
		buttons.addView(reconfig, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		layout.addView(buttons);

		dialog.setContentView(layout);
		return dialog;
	}
}
