package x.jsw.cam.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class xListGridView extends GridView {

	public xListGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	// Measure with an unbounded height so every item is shown inside a scrolling list
	@Override  
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {  
    	  try 
    	  {   
  		  // The top two bits of a MeasureSpec hold the mode, so MAX_VALUE >> 2 is the largest
  		  // size. AT_MOST with it lets the grid take its full content height.
  		  int expandSpec = MeasureSpec.makeMeasureSpec( 
  		         Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);   
  		   
  	   
  		  super.onMeasure(widthMeasureSpec, expandSpec); 
    	  } 
    	  catch(Exception ex)
    	  {
    		  
    	  }
    } 
	

}
