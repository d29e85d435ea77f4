/*
 * Shortcuts for Toast.makeText with LENGTH_SHORT, from text or a string resource id; callers must
 * still call show().
 */
package x.jsw.cam.UI;

import android.content.Context;
import android.widget.Toast;

public class xToast {

	public static Toast makeText(Context context, CharSequence text) {
		return Toast.makeText(context, text, Toast.LENGTH_SHORT);
	}

	public static Toast makeText(Context context, int resId) {
		return Toast.makeText(context, resId, Toast.LENGTH_SHORT);
	}
}
