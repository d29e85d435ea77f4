/*
 * Shows a ranking list filled with ten generated entries rather than loaded data.
 */
package x.jsw.cam;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import x.jsw.cam.Bean.TopWorkDate;
import x.jsw.cam.UI.xRankListAdapter;

public class MainRankActivity extends Activity {
	
	private ListView rankListView;
	private xRankListAdapter adapter;
	
	
	private ArrayList<TopWorkDate> getRankList(){
		ArrayList<TopWorkDate>rankList = new ArrayList<TopWorkDate>();
		// Counts i down from 10 to 1, so the first entry gets label suffix 10, third argument "10"
		// and fourth 11.
		for(int i = 10;i>0;i--){
			rankList.add(new TopWorkDate("用户_"+i, "", ""+i, i+1));
		}
		return rankList;
	}
	
	private void initView(){
		rankListView =(ListView)findViewById(R.id.rank_list);
		adapter = new xRankListAdapter(
				MainRankActivity.this, getRankList());
		rankListView.setAdapter(adapter);
	}
	public void goBack(View view) {
		finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_rank);
		MyApplication.getInstance().addActivity(this);
		initView();
	}
}
