/*
 * Lists media folders as rows, each with the folder name, a formatted file count and an embedded
 * grid of the folder's files. Folder names come from FileFolerList and are appended to Global.root
 * to reach the directory. getFileList reads that directory afresh on every getView. Its result
 * feeds the count, a new xFileListGridViewAdapter and a click listener. Tapping a grid cell opens
 * GalleryActivity with the folder path and the tapped index.
 */
package x.jsw.cam.UI;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import x.jsw.cam.Bean.FileInfo;
import x.jsw.cam.GalleryActivity;
import x.jsw.cam.R;

public class xFileListAdapter extends BaseAdapter

               {	
	public List<FileInfo> FileFolerList;
	private LayoutInflater mGroupInflater;
	private View.OnClickListener IconOnClickListener;
	private Context context;

	private String tag;

	public xFileListAdapter(Context ctx, List<FileInfo> folders) {
		tag = this.getClass().getName();
		context = ctx;
		mGroupInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FileFolerList=folders;
	}

	/**
	 * Lists the entries of Global.root plus the folder name at position. File.listFiles gives null
	 * when the path is not a readable directory, which yields an empty list. Entry order is
	 * whatever listFiles returns.
	 */
	private List<FileInfo>getFileList(int position){
		List<FileInfo> files=new ArrayList<FileInfo>();
		File subFile = new File(Global.root + FileFolerList.get(position).getfileName());
		if(subFile.listFiles()!=null)
		{
			for (File file : subFile.listFiles()) {
				files.add(new FileInfo(file.getName()));
			}
		}
		return files;
		
	}
	@Override
	public int getCount() {
		return FileFolerList == null ? 0 : FileFolerList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		try {
			List<FileInfo>files=getFileList(position);
			if (convertView == null) {
				convertView = mGroupInflater.inflate(
						R.layout.item_file_list, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));
				holder = new ItemHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.file_date);
				holder.subtitle = (TextView) convertView
						.findViewById(R.id.file_count);
				holder.gridView=(xListGridView)convertView.findViewById(R.id.file_gridview);
				convertView.setTag(holder);
			} else {

				holder = (ItemHolder) convertView.getTag();
			}

			holder.title.setText(FileFolerList.get(position).getfileName());
			String titlestr = context.getResources().getString(R.string.FileList_Count);
			// The FileList_Count resource is used as a format string; a folder with 3 entries
			// passes 3 to its placeholder.
			titlestr = String.format(titlestr, files.size());
			holder.subtitle.setText(titlestr);
			// A fresh grid adapter and listener are built on every bind, so a recycled row's grid
			// shows the folder of its current position.
			xFileListGridViewAdapter gridviewAdapter=new xFileListGridViewAdapter(context, files,FileFolerList.get(position).getfileName());
			holder.gridView.setAdapter(gridviewAdapter);
			holder.gridView.setOnItemClickListener(new FileSetlectOnItemClickListener(files,position));
			return convertView;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return convertView;
	}
	/**
	 * Keeps the file list and folder index of the row it was made for, so a click resolves the
	 * folder by that index, not by the grid cell's position.
	 */
	class FileSetlectOnItemClickListener implements  AdapterView.OnItemClickListener
	{
		private List<FileInfo> fileInfo;
		private int index;
		public FileSetlectOnItemClickListener(List<FileInfo> files,int index)
		{
			this.fileInfo=files;
			this.index=index;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
            String folder=FileFolerList.get(index).getfileName();
            fileInfo.get(position).getfileName();
			Intent intent=new Intent();
			intent.putExtra("path",Global.root+folder);
			// This is the cell's index within the listing built by getFileList; the third cell
			// sends 2.
			intent.putExtra("position",position);
			intent.setClass(xFileListAdapter.this.context, GalleryActivity.class);
			xFileListAdapter.this.context.startActivity(intent);
		}
		
		
	}
}
