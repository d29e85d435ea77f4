/*
 * About screen that shows the app's versionName and registers with MyApplication so a full exit
 * closes it.
 */
package x.jsw.cam;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class AboutActivity extends Activity {

	public void goBack(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_about);
		MyApplication.getInstance().addActivity(this);
		try {
			// If the package lookup fails, the text view keeps its layout value.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.about_version)).setText(version);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
}
