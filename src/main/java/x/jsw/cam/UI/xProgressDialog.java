/*
 * Shows and closes one app-wide progress dialog held in a static field, so close affects whichever
 * dialog showMsg made last.
 */
package x.jsw.cam.UI;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class xProgressDialog {
	static  ProgressDialog progressDialog = null;
	public static void close()
	{
		if(progressDialog!=null&&progressDialog.isShowing())
		{
			progressDialog.dismiss();
			progressDialog=null;
		}
	}
	public static void showMsg(String title, Context ctx,DialogInterface.OnKeyListener listener)
	{
		progressDialog = ProgressDialog.show(ctx, "", title);
		// The dialog is not cancelable, so Back does not dismiss it; the given key listener
		// receives key events instead.
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(listener);
	}
	public static void showMsg(int titleGuid, Context ctx,DialogInterface.OnKeyListener listener)
	{
		progressDialog = ProgressDialog.show(ctx, "", ctx.getResources().getString(titleGuid));
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(listener);
	}
}
