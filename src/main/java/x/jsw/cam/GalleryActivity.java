/*
 * Shows one entry of a folder's listing: its name always, and the bitmap only when the name ends
 * in ".png". prev and next step through the same array and stop at either end.
 */
package x.jsw.cam;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * One file of a folder at a time; "path" is the folder and "position" the index of the file in its
 * listing (the order xFileListAdapter's grid shows). Pictures are shown, records by name.
 */
public class GalleryActivity extends Activity {

	private File[] files;
	private int index;
	private ImageView image;
	private TextView name;

	private void show() {
		File f = files[index];
		name.setText(f.getName());
		// The test is case-sensitive, so ".PNG" files get the play icon.
		if (f.getName().endsWith(".png")) {
			image.setImageBitmap(BitmapFactory.decodeFile(f.getPath()));
		} else {
			image.setImageResource(android.R.drawable.ic_media_play);
		}
	}

	public void prev(View view) {
		if (index > 0) {
			index--;
			show();
		}
	}

	public void next(View view) {
		// At the last file this does nothing, so the index stays valid.
		if (index < files.length - 1) {
			index++;
			show();
		}
	}

	public void goBack(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_gallery);
		MyApplication.getInstance().addActivity(this);
		image = (ImageView) findViewById(R.id.gallery_img);
		name = (TextView) findViewById(R.id.gallery_name);
		// The path must name a readable folder that holds a file at the given position.
		files = new File(getIntent().getStringExtra("path")).listFiles();
		index = getIntent().getIntExtra("position", 0);
		show();
	}
}
