/*
 * Binds a list of DevInfo objects to the rows of a list on the main screen, showing each device's
 * remark text in one TextView per row. DataSource is held by reference, so changes to that list
 * appear once the adapter is refreshed, and getCount treats a null list as empty. Rows are
 * recycled through an ItemHolder kept in the view tag, so each row's TextView is looked up only
 * once.
 */
package x.jsw.cam.UI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import x.jsw.cam.Bean.DevInfo;
import x.jsw.cam.R;

/****************
 * 
 * xDevListForMainAdapter
 * 
 * 描述：
 * 主页的摄像头列表
 *
 */


public class xDevListForMainAdapter extends BaseAdapter{

	public List<DevInfo> DataSource;
	@SuppressWarnings("unused")
	private LayoutInflater mGroupInflater;
	private View.OnClickListener IconOnClickListener;
	private Context context;

    public xDevListForMainAdapter(Context ctx, List<DevInfo> items) 
    {
    	context=ctx;
		mGroupInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		IconOnClickListener = this.IconOnClickListener;
		DataSource =items;
    }
    
	@Override
	public int getCount() {
		return DataSource==null?0:DataSource.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so callers must read the DevInfo from DataSource by
		// index.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		try{
			if (convertView==null)
			{
				convertView=mGroupInflater.inflate(R.layout.item_dev_list_for_main, null);
				// Inflating with no parent drops the size given on the layout's root element, so
				// these list-row params set full width and content height.
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));				
				holder=new ItemHolder();
				convertView.setTag(holder);
				holder.title=(TextView)convertView.findViewById(R.id.devid);
			}
			else
			{
				holder=(ItemHolder)convertView.getTag();
			}
			
			DevInfo dev=(DataSource==null?null:DataSource.get(position));
			if(dev!=null&&holder!=null)
			{				
				System.out.println(dev.getRemark()+"....");
				holder.title.setText(dev.getRemark());				
				dev.getStatus();
			}
			return convertView;
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return convertView;
	}
  

}
