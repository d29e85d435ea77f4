/*
 * Fills the grid inside each folder row with one cell per FileInfo, showing the file name. Names
 * ending in .png also get a 100 by 100 thumbnail decoded from Global.root plus the folder path.
 * Any other file shows the flag image instead. The thumbnail helpers first shrink the decode with
 * a sample size, then center-crop to the exact size.
 */
package x.jsw.cam.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import x.jsw.cam.Bean.FileInfo;
import x.jsw.cam.R;

public class xFileListGridViewAdapter extends BaseAdapter {
	
	private Context context;
	private LayoutInflater mGroupInflater;
	private View.OnClickListener IconOnClickListener;
	public List<FileInfo> DataSource;
	private String path;
	public  xFileListGridViewAdapter(Context context,List<FileInfo> dataSource,String path)
	{
	   this.context=context;
	   this.mGroupInflater=  (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	   this.DataSource=dataSource;
	   this.path=path;
	}

	@Override
	public int getCount() {
		return DataSource == null ? 0 : DataSource.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Decodes bounds only, then picks the smaller of the width and height ratios so the sampled
	 * bitmap stays at least as large as the target on both sides. For a 1280x720 file and a
	 * 100x100 target the ratios are 12 and 7, so be is 7. The decoder rounds this down to a power
	 * of two, giving 320x180 before the crop.
	 */
	@SuppressWarnings("deprecation")
	private Bitmap getImageThumbnail(String filePath, int width, int height)
	{  
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;   
	    BitmapFactory.decodeFile(filePath, options);
	    options.inJustDecodeBounds = false;   
	    int h = options.outHeight;
	    int w = options.outWidth;
	    int beWidth = w / width;
	    int beHeight = h / height;
	    int be = 1;
	    if(beWidth < beHeight)
	        be = beWidth;
	    else
	        be = beHeight;
	    // Integer division gives 0 when the image is smaller than the target or its bounds could
	    // not be read, and a sample size must be at least 1.
	    if(be <= 0)
	        be = 1;
	    options.inSampleSize = be;
	    
	    Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
	    bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	    
	    return bitmap;
	}

	/**
	 * Takes one frame of the video for the given kind and crops it to the target size.
	 * extractThumbnail recycles that frame.
	 */
	private Bitmap getVideoThumbnail(String uri, int width, int height, int kind)
	{
		Bitmap bitmap=ThumbnailUtils.createVideoThumbnail(uri, kind);
		System.out.println("w"+bitmap.getWidth());
		System.out.println("h"+bitmap.getHeight());
	    return ThumbnailUtils.extractThumbnail(bitmap,width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 ItemHolder holder;
		 try{
		 if (convertView==null)
		{
			convertView=mGroupInflater.inflate(R.layout.item_filelist_gridview, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));				
			holder=new ItemHolder();
			convertView.setTag(holder);
			holder.image=(ImageView)convertView.findViewById(R.id.file_img);
			holder.flag=(ImageView)convertView.findViewById(R.id.file_flag);
			holder.subtitle=(TextView)convertView.findViewById(R.id.file_name);	
		}
		else
		{
			holder=(ItemHolder)convertView.getTag();
		}
		
		FileInfo fileInfo=(DataSource==null?null:DataSource.get(position));
		if(fileInfo!=null&&holder!=null)
		{
			String fileName=fileInfo.getfileName();
			holder.subtitle.setText(fileInfo.getfileName());	
			// The path is built from Global.root, then the folder name passed to the constructor,
			// then the file name.
			String filePath=Global.root+this.path+"/"+fileName;			
			if(fileName.endsWith(".png"))
			{
				holder.image.setImageBitmap(getImageThumbnail(filePath, 100, 100));
				holder.flag.setVisibility(View.GONE);	
			}
			else
			{
				holder.flag.setVisibility(View.VISIBLE);	
			}
		}
		 }catch(Exception ex)
		 {
			 ex.printStackTrace();
		 }
		 return convertView;
		 
	}

}
