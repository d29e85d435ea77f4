package x.jsw.cam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudStandIn;

/**
 * The phone's part under Robolectric (Wi-Fi and DHCP state, media info for the raw sounds) and the
 * stand-ins the app talks to; used by the tests and the start.
 */
public class Phone {

	public static final String SSID = "HomeNet";

	/** A phone on the home Wi-Fi whose gateway is the given IPv4 address, with the cloud running. */
	public static void setUp(String gateway) {
		CloudStandIn.start();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = new DhcpInfo();
		String[] b = gateway.split("\\.");
		for (int i = 3; i >= 0; i--)
			dhcp.gateway = (dhcp.gateway << 8) | Integer.parseInt(b[i]);
		shadowOf(wifi).setDhcpInfo(dhcp);
		shadowOf(wifi.getConnectionInfo()).setSSID(SSID);
	}

	/** Runs the main looper and lets the app's threads work until cond holds (15 s at most). */
	public static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for from to start another screen, and starts that screen. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		Intent[] it = new Intent[1];
		waitFor(() -> (it[0] = shadowOf(from).getNextStartedActivity()) != null);
		try {
			Class<T> cls = (Class<T>) Class.forName(it[0].getComponent().getClassName());
			return Robolectric.buildActivity(cls, it[0]).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for a toast with this text. */
	public static void toast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	public static String str(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}
}
