package x.jsw.cam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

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

	/** The networks the phone's last Wi-Fi scan found, as pairs of SSID and capabilities. */
	public static void scan(String... ssidCaps) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (int i = 0; i < ssidCaps.length; i += 2) {
			ScanResult r = new ScanResult();
			r.SSID = ssidCaps[i];
			r.capabilities = ssidCaps[i + 1];
			results.add(r);
		}
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
	}

	/** Holds a QR code with this text before the camera that scanner opened: its next preview frame (NV21) shows it. */
	public static void showQr(Activity scanner, String text) {
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
		try {
			BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height * 2 / 3, size.height * 2 / 3);
			int left = (size.width - qr.getWidth()) / 2, top = (size.height - qr.getHeight()) / 2;
			for (int y = 0; y < qr.getHeight(); ++y)
				for (int x = 0; x < qr.getWidth(); ++x)
					if (qr.get(x, y))
						frame[(y + top) * size.width + x + left] = 0;
		} catch (WriterException e) {
			throw new AssertionError(e);
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}
}
