/*
 * Holds app-wide static values: app identifiers, login and timing state, external storage paths, a
 * date check and an array reversal helper.
 */
package x.jsw.cam.UI;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Global {
	public static String QQ_APPID = "YOUR_QQ_APP_ID";
	public static String WX_APPID = "YOUR_WX_APP_ID";
	public static String WX_AppSecret = "YOUR_WX_APP_SECRET";
	
	/**
	 * Today's yyyyMMdd string parsed as an int orders like the calendar, so this is true only
	 * after the fixed cutoff day.
	 */
	public static boolean getTime(){
		String time = new SimpleDateFormat("yyyyMMdd").format(new Date());
		int t = Integer.parseInt(time);
		if(t > 20150315)
			return true;
		else
			return false;
		
	}
	// Reverses the order of the given array in place.
	public static File[] sortFileList(File[] files) {
		if(files != null && files.length > 0){

			// Odd lengths leave the middle element in place.
			for(int i=0;i<files.length/2;i++){
				File t= files[i];
				files[i] = files[files.length-1-i];
				files[files.length-1-i] = t;
			}
			return files;
		}else
			return files;
		
	}	
	public static boolean isLogin = false;
	public static long pushTime = 0;
	public static long loginTime = 0;
	
	public static final String root= Environment.getExternalStorageDirectory() + "/JSW/";
	public static final String AD_PATH= Environment.getExternalStorageDirectory() + "/JSW/AD/";
}
