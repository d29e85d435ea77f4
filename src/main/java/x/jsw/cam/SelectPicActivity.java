/*
 * Lets the user take or pick a photo and hands back a local file path. takePhoto and pickPhoto
 * start the camera or gallery app. onActivityResult turns the returned Uri into a path through
 * getPath and finishes. photoUri carries the camera target between the request and its result.
 */
package x.jsw.cam;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a photo with the camera app or picks one from the gallery and returns its file path as
 * "photo_path" with RESULT_OK; Cancel returns RESULT_CANCELED.
 */
public class SelectPicActivity extends Activity {

	/**
	 * Request codes that tell onActivityResult which Uri to use.
	 */
	private static final int TAKE_PHOTO = 1;
	private static final int PICK_PHOTO = 2;
	private Uri photoUri;

	// The camera app writes into a new MediaStore entry (a file:// Uri may not leave the app).
	public void takePhoto(View view) {
		// Kept in a field because the capture result carries no Uri of its own.
		photoUri = getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(intent, TAKE_PHOTO);
	}

	public void pickPhoto(View view) {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, PICK_PHOTO);
	}

	public void cancel(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	// A content Uri is copied to a file in the cache dir.
	private String getPath(Uri uri) throws IOException {
		// A file Uri already names a path, so it is returned without copying.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// The name is fixed, so each copy replaces the one before.
		File file = new File(getCacheDir(), "photo.jpg");
		InputStream in = getContentResolver().openInputStream(uri);
		OutputStream out = new FileOutputStream(file);
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		out.close();
		in.close();
		return file.getPath();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera or gallery leaves this screen open for another try.
		if (resultCode != RESULT_OK) {
			return;
		}
		try {
			// The gallery returns its Uri in the result intent.
			Uri uri = requestCode == TAKE_PHOTO ? photoUri : data.getData();
			Intent result = new Intent();
			result.putExtra("photo_path", getPath(uri));
			setResult(RESULT_OK, result);
			finish();
		} catch (IOException e) {
			// On a failed copy no result is set and the screen stays open.
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_select_pic);
		MyApplication.getInstance().addActivity(this);
	}
}
