/*
 * Sets up the phone's state under Robolectric and talks to the cloud the app uses, for the screen
 * tests. setUp must run first in each test: it ends timeout threads and SDK calls that earlier
 * tests left, starts the cloud, and sets the Wi-Fi connection info and DHCP gateway that the start
 * reads. The waits run the main looper between polls of a condition so that posted work and the
 * app's threads can progress. Further helpers find text in view trees, follow started screens, and
 * place QR codes in scanner preview frames.
 */
package x.jsw.cam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import cloud.CloudStandIn;
import x.jsw.cam.Bean.UserJson;
import x1.Studio.Core.OnlineService;
import x1.Studio.Core.Util.HttpUtils;

/**
 * The phone's part under Robolectric (Wi-Fi and DHCP state, media info for the raw sounds) and the
 * stand-ins the app talks to; used by the tests and the start.
 */
public class Phone {

	public static final String SSID = "HomeNet";

	/**
	 * A phone on the home Wi-Fi whose gateway is the given IPv4 address, with the cloud running, and
	 * a new run of the app: the timeout threads of screens that earlier tests left open end, as with
	 * their process, and no calls are left open in the camera SDK.
	 */
	public static void setUp(String gateway) {
		// Every live thread is checked, since threads of screens from earlier tests outlive those
		// screens.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof MainActivity.DelayTimerThread)
				t.interrupt();
		OnlineService.getInstance().quitSysm();
		CloudStandIn.start();
		System.clearProperty("cloud.plain");
		// Every data source gets an empty MediaInfo, so preparing the raw sounds does not fail
		// under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = new DhcpInfo();
		String[] b = gateway.split("\\.");
		// The octets are packed with the first one in the lowest byte: for a.b.c.d the int becomes
		// d<<24 | c<<16 | b<<8 | a, and a top octet over 127 makes it negative.
		for (int i = 3; i >= 0; i--)
			dhcp.gateway = (dhcp.gateway << 8) | Integer.parseInt(b[i]);
		shadowOf(wifi).setDhcpInfo(dhcp);
		shadowOf(wifi.getConnectionInfo()).setSSID(SSID);
	}

	/** Runs the main looper and lets the app's threads work until cond holds (15 s at most). */
	public static void waitFor(BooleanSupplier cond) {
		// The 15 s limit counts wall-clock time, not the looper's clock.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				// Sleeping lets the app's background threads run between polls.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Like waitFor, but the main looper's clock moves on by step each round: the app posts delayed work. */
	public static void waitFor(Duration step, BooleanSupplier cond) {
		waitFor(() -> {
			// idleFor moves the looper's clock on by step, so delayed posts come due; a step of
			// 100 ms reaches a 2 s delay in about 20 rounds.
			shadowOf(Looper.getMainLooper()).idleFor(step);
			return cond.getAsBoolean();
		});
	}

	/** Waits for from to start another screen; its intent. */
	public static Intent started(Activity from) {
		// A one-element array, because the lambda cannot assign a local variable.
		Intent[] it = new Intent[1];
		waitFor(() -> (it[0] = shadowOf(from).getNextStartedActivity()) != null);
		return it[0];
	}

	/** Waits for from to start another screen, and starts that screen. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		Intent it = started(from);
		try {
			// The class is loaded by the name in the intent's component, so the intent must name a
			// class.
			Class<T> cls = (Class<T>) Class.forName(it.getComponent().getClassName());
			return Robolectric.buildActivity(cls, it).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Like next, but the main looper's clock moves on by step each round (the start waits 2 s). */
	public static <T extends Activity> T next(Duration step, Activity from) {
		// peek leaves the intent in the queue, so next(from) can still take it.
		waitFor(step, () -> shadowOf(from).peekNextStartedActivity() != null);
		return next(from);
	}

	/** The child has finished: hands its result to parent, as Android does. */
	public static void back(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	/** Waits for the latest dialog to be an alert showing this message; the alert. */
	public static AlertDialog alert(String message) {
		Dialog[] d = new Dialog[1];
		// String.valueOf turns a null message into "null", which does not equal the wanted
		// message, so polling continues.
		waitFor(() -> (d[0] = ShadowDialog.getLatestDialog()) instanceof AlertDialog && d[0].isShowing()
				&& message.equals(String.valueOf(shadowOf((AlertDialog) d[0]).getMessage())));
		return (AlertDialog) d[0];
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The view under v that shows this text, or null. */
	public static View find(View v, String text) {
		// A TextView, Buttons and EditTexts included, is matched on its own text and its children
		// are not searched.
		if (v instanceof TextView)
			return ((TextView) v).getText().toString().equals(text) ? v : null;
		View found = null;
		// Depth-first over the children, stopping at the first match.
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); ++i)
			found = find(((ViewGroup) v).getChildAt(i), text);
		return found;
	}

	/** Waits for a toast with this text. */
	public static void toast(String text) {
		// Only the latest toast counts, so an earlier toast with the same text still satisfies the
		// wait.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	public static String str(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	/** Registers a user at the cloud, as another phone would. */
	public static void cloudUser(String name, String pwd) {
		// name and pwd go into the form body as given; the cloud answers with "200" inside its
		// reply on success.
		assertTrue(HttpUtils.submitPostData("https://cloud.example/api/user/", "username=" + name + "&password=" + pwd,
				"utf-8").contains("\"200\""));
	}

	/** The cloud's reply to a login, as another phone would log in. */
	public static UserJson cloudLogin(String name, String pwd) {
		return new Gson().fromJson(HttpUtils.submitPostData("https://cloud.example/api/user/login",
				"username=" + name + "&password=" + pwd, "utf-8"), UserJson.class);
	}

	/** The parameters that authenticate u at the cloud. */
	public static String auth(UserJson u) {
		return "userid=" + u.getUserid() + "&access_token=" + u.getAccess_token();
	}

	/** The networks the phone's last Wi-Fi scan found, as pairs of SSID and capabilities. */
	public static void scan(String... ssidCaps) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		// The arguments must come in pairs; an odd count reads past the end of the array and
		// throws.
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
		// NV21 holds a full-size luma plane followed by interleaved chroma at a quarter size for
		// each channel: 640x480 gives 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Luma 255 makes the frame white, and chroma 128 makes it colourless.
		Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
		try {
			// The code is two thirds of the preview height on each side: for 640x480 it is 320
			// square, placed at left 160 and top 80.
			BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height * 2 / 3, size.height * 2 / 3);
			int left = (size.width - qr.getWidth()) / 2, top = (size.height - qr.getHeight()) / 2;
			for (int y = 0; y < qr.getHeight(); ++y)
				for (int x = 0; x < qr.getWidth(); ++x)
					if (qr.get(x, y))
						frame[(y + top) * size.width + x + left] = 0;
		} catch (WriterException e) {
			throw new AssertionError(e);
		}
		// Delivers the frame to the preview callback that the scanner registered.
		shadowOf(camera).invokePreviewCallback(frame);
	}
}
