/*
 * Generic single-choice list used by the settings screens. The caller passes labels in "info", the
 * current label in "name" and a "function" key. A tap records the index, hands the tapped label to
 * xSelectListAdapter through its name field and redraws the list. Leaving through goBack or the
 * back key returns the index in the "result" extra, with a result code chosen from function.
 */
package x.jsw.cam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import x.jsw.cam.UI.xSelectListAdapter;

public class ViewOfSettingSelect extends Activity {

	/**
	 * Result codes, one per function. Each must equal the request code the calling screen uses,
	 * because that screen's onActivityResult compares both.
	 */
	public static final int sex_CODE = 1;
	public static final int age_CODE = 2;
	public static final int area_CODE = 3;
	public static final int wifi_CODE = 8;
	public static final int pic_CODE = 7;
	
	public static final int alarm_CODE = 5;
	public static final int sens_CODE = 4;

	public static final int security_CODE = 6;
	
	public static final int vocie_CODE = 10;


	private ListView selectList;

	private String[] entries;
	private String function; // "sex""age";
	private xSelectListAdapter listAdapter;
	private String name;
	/**
	 * Index of the tapped entry; it stays -1 until the first tap.
	 */
	private int result = -1;

	/**
	 * The result code comes from "function". result stays -1 if no item was tapped, and leaving
	 * without a choice answers RESULT_CANCELED, so the caller keeps its setting.
	 */
	public void goBack(View v) {
		Intent intent = new Intent();
		if (function.equals("sex")) {
			setResult(sex_CODE, intent);
		}
		if (function.equals("age")) {
			setResult(age_CODE, intent);
		}
		if (function.equals("area")) {
			setResult(area_CODE, intent);
		}
		if (function.equals("ssid")) {
			setResult(wifi_CODE, intent);
		}
		
		
		if (function.equals("pic")) {
			setResult(pic_CODE, intent);
		}
		if (function.equals("sens")) {
			setResult(sens_CODE, intent);
		}
		if (function.equals("security")) {
			setResult(security_CODE, intent);
		}
		
		if (function.equals("voice")) {
			setResult(vocie_CODE, intent);
		}
		
		
		intent.putExtra("result", result);
		if (result == -1) {
			setResult(RESULT_CANCELED, intent);
		}
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_select);
		MyApplication.getInstance().addActivity(this);
		entries = this.getIntent().getStringArrayExtra("info");
		function = this.getIntent().getStringExtra("function");
		name = this.getIntent().getStringExtra("name");
		listAdapter = new xSelectListAdapter(this, entries, name);
		selectList = (ListView) findViewById(R.id.setting_select_list);
		selectList.setAdapter(listAdapter);
		selectList.setOnItemClickListener(new ListViewItemClickListener());

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is routed through goBack so a result is set, and returning true stops the
			// default back handling.
			goBack(null);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	class ListViewItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// arg2 is the position in entries, the index the caller maps back to its own value.
			result = arg2;
			// The adapter's name becomes the tapped label, and the redraw shows that entry as the
			// current one.
			listAdapter.name = ViewOfSettingSelect.this.entries[arg2];
			listAdapter.notifyDataSetChanged();

		}

	}
}
