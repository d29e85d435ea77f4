/*
 * Robolectric tests that drive four screens: the file list and gallery over PNGs written under
 * Global.root, picking a picture through an ACTION_PICK result, the guide's taps, and the about
 * screen. Each test builds an activity with setup(), acts on its views, then checks the Intent it
 * starts or the result it sets through the activity's shadow.
 */
package x.jsw.cam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import x.jsw.cam.Bean.FileInfo;
import x.jsw.cam.UI.Global;
import x.jsw.cam.UI.xFileListGridViewAdapter;
import x.jsw.cam.UI.xListGridView;
import x.jsw.cam.wxapi.WXEntryActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Writes a 32 x 24 PNG to dir + name after creating dir; dir must end with a slash, since the
	 * path is a plain concatenation.
	 */
	private static void png(String dir, String name) throws Exception {
		new File(dir).mkdirs();
		FileOutputStream out = new FileOutputStream(dir + name);
		Bitmap.createBitmap(32, 24, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void filesListsDateFoldersNewestFirstAndGalleryMovesOn() throws Exception {
		// Two date folders, the newer one holding two pictures, so both the list's newest-first
		// order and the per-folder count can be checked.
		png(Global.root + "2024-01-01/", "08:00:00.png");
		png(Global.root + "2024-01-02/", "09:00:00.png");
		png(Global.root + "2024-01-02/", "10:00:00.png");
		new File(Global.AD_PATH).mkdirs(); // the ad pictures' folder is not a date folder
		MainFileActivity files = Robolectric.buildActivity(MainFileActivity.class).setup().get();
		ListView list = files.findViewById(R.id.file_list);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("2024-01-02", Phone.text(row, R.id.file_date));
		assertEquals("2 files", Phone.text(row, R.id.file_count));
		assertEquals("2024-01-01", Phone.text(list.getAdapter().getView(1, null, list), R.id.file_date));

		// The grid inside a date row lists that folder's files; its DataSource order is the order
		// the gallery steps through, so entries 0 and 1 are the names expected after the click and
		// after Next.
		xListGridView grid = row.findViewById(R.id.file_gridview);
		List<FileInfo> shown = ((xFileListGridViewAdapter) grid.getAdapter()).DataSource;
		ImageView thumb = grid.getAdapter().getView(0, null, grid).findViewById(R.id.file_img);
		// The thumbnail is 100 wide while the file is 32 wide, so the grid shows a scaled copy and
		// the gallery below must show the full 32-pixel picture.
		assertEquals(100, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
		grid.performItemClick(null, 0, 0);
		// The click only records the Intent; the gallery is then built from it by hand, so its
		// extras reach GalleryActivity.
		Intent it = shadowOf(files).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), it.getComponent().getClassName());
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, it).setup().get();
		assertEquals(shown.get(0).getfileName(), Phone.text(gallery, R.id.gallery_name));
		ImageView image = gallery.findViewById(R.id.gallery_img);
		assertEquals(32, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		gallery.findViewById(R.id.gallery_next).performClick();
		assertEquals(shown.get(1).getfileName(), Phone.text(gallery, R.id.gallery_name));
	}

	@Test
	public void pickedPictureIsReturnedAsPhotoPath() throws Exception {
		SelectPicActivity select = Robolectric.buildActivity(SelectPicActivity.class).setup().get();
		select.findViewById(R.id.select_pic_gallery).performClick();
		Intent pick = shadowOf(select).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The content resolver must be able to open the picked Uri; its three bytes are what the
		// copy at photo_path must hold.
		shadowOf(select.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] {1, 2, 3}));
		// Delivers the pick's answer as if the picker had returned it, which runs the activity's
		// result handling.
		shadowOf(select).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		String path = shadowOf(select).getResultIntent().getStringExtra("photo_path");
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void guideEndsOnTheLoginScreen() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		View pages = guide.findViewById(R.id.guide_flipper);
		// The first two taps start nothing; the third opens the login screen and finishes the
		// guide.
		pages.performClick();
		pages.performClick();
		assertNull(shadowOf(guide).getNextStartedActivity());
		pages.performClick();
		assertEquals(WXEntryActivity.class.getName(),
				shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}

	@Test
	public void aboutShowsTheVersion() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("1.0", Phone.text(about, R.id.about_version));
	}
}
