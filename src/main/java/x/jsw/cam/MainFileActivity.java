/*
 * Lists the folders under Global.root, skipping the ad folder. Names are sorted ascending, then
 * reordered by Global.sortFileList. The result is given to xFileListAdapter.
 */
package x.jsw.cam;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import x.jsw.cam.Bean.FileInfo;
import x.jsw.cam.UI.Global;
import x.jsw.cam.UI.xFileListAdapter;

/**
 * The date folders (yyyy-MM-dd) that capture and record fill under Global.root, newest first.
 */
public class MainFileActivity extends Activity {

	private ListView fileListView;

	private List<FileInfo> getFolderList() {
		List<FileInfo> folderList = new ArrayList<FileInfo>();
		final File ad = new File(Global.AD_PATH);
		File[] folders = new File(Global.root).listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				// Only directories are kept, and the ad folder is left out even though it sits
				// under root.
				return f.isDirectory() && !f.equals(ad);
			}
		});
		// listFiles gives null when root is missing, which yields an empty list.
		if (folders != null) {
			// yyyy-MM-dd names sort by date, so the ascending order here is oldest first.
			Arrays.sort(folders);
			for (File f : Global.sortFileList(folders)) {
				folderList.add(new FileInfo(f.getName()));
			}
		}
		return folderList;
	}

	public void goBack(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_file);
		MyApplication.getInstance().addActivity(this);
		fileListView = (ListView) findViewById(R.id.file_list);
		fileListView.setAdapter(new xFileListAdapter(this, getFolderList()));
	}
}
