/*
 * Builds the six main menu entries in display order. Each entry is a map with an "img" drawable
 * resource id and a "title" string read from resources through ctx.
 */
package x.jsw.cam.UI;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import x.jsw.cam.R;

public class xMainMenu {

	/**
	 * xMenuListAdapter reads these maps by the same keys and casts the values to String and
	 * Integer, so a renamed key or a changed value type breaks row binding. Each call builds a new
	 * list.
	 */
	public static List<Map<String,Object>> getMenuItem(Context ctx) {
		List<Map<String,Object>> items = new ArrayList<Map<String,Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("img", R.drawable.mian_contorl_icon);
		map.put("title", ctx.getResources().getString(R.string.TabbarItem_Title_Mian));
		items.add(map);
		map = new HashMap<String, Object>();
		map.put("img", R.drawable.mian_file_icon);
		map.put("title", ctx.getResources().getString(R.string.TabbarItem_Title_File));
		items.add(map);
		map = new HashMap<String, Object>();
		map.put("img", R.drawable.mian_device_icon);
		map.put("title", ctx.getResources().getString(R.string.TabbarItem_Title_Camera));
		items.add(map);
		map = new HashMap<String, Object>();
		map.put("img", R.drawable.mian_sound_icon);
		map.put("title", ctx.getResources().getString(R.string.RootConfig_Sound_title));
		items.add(map);
		map = new HashMap<String, Object>();
		map.put("img", R.drawable.main_smartlink_icon);
		map.put("title", ctx.getResources().getString(R.string.RootConfig_OneKey_title));
		items.add(map);		
		map = new HashMap<String, Object>();
		map.put("img", R.drawable.mian_app_icon);
		map.put("title", ctx.getResources().getString(R.string.TabbarItem_Title_App));
		items.add(map);
		return items;
	}
}
