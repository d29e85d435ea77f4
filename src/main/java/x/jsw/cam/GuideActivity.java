/*
 * First-run guide: a tap on the flipper advances one page, and on the last page it opens
 * WXEntryActivity and closes the guide.
 */
package x.jsw.cam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ViewFlipper;

import x.jsw.cam.wxapi.WXEntryActivity;

/**
 * Shown on the first run: a tap shows the next guide page; a tap on the last one opens the login screen.
 */
public class GuideActivity extends Activity {

	public void next(View view) {
		// Bound as the flipper's own click handler, so the view passed in is the ViewFlipper.
		ViewFlipper flipper = (ViewFlipper) view;
		if (flipper.getDisplayedChild() < flipper.getChildCount() - 1) {
			flipper.showNext();
		} else {
			Intent it = new Intent();
			it.setClass(this, WXEntryActivity.class);
			startActivity(it);
			// Finishing means Back from the login screen does not return to the guide.
			this.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_guide);
		MyApplication.getInstance().addActivity(this);
	}
}
