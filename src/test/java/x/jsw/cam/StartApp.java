/*
 * Runs the app from StartupActivity and follows it screen by screen. start saves each activity it
 * reaches as a numbered PNG under target/screens and prints its class; next waits for the next
 * started activity and builds it from its Intent. The loop ends once eight seconds pass with no
 * new activity. The gateway address passed to Phone.setUp can be set with the start.gateway system
 * property.
 */
package x.jsw.cam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): launches StartupActivity with the stand-ins running, follows the app to the
 * screen it settles on, and saves a PNG of each screen it reaches in target/screens/.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Phone.setUp(System.getProperty("start.gateway", "192.168.1.1"));
		File dir = new File("target/screens");
		dir.mkdirs();
		Activity screen = Robolectric.buildActivity(StartupActivity.class).setup().get();
		// n numbers the screens from 1, so the files read 1-StartupActivity.png, 2-..., in the
		// order reached.
		for (int n = 1; screen != null; n++) {
			save(screen, new File(dir, n + "-" + screen.getClass().getSimpleName() + ".png"));
			System.out.println("start: screen " + n + ": " + screen.getClass().getName());
			screen = next();
		}
	}

	/** The next screen the app starts within 8 seconds, or null once it settles. */
	private static Activity next() throws Exception {
		// Wall-clock deadline: each pass advances the looper 100 ms of scheduled time, then sleeps
		// 50 ms of real time so other threads can post work too.
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// getNextStartedActivity consumes the Intent, so one without a component is dropped
			// and the wait goes on.
			if (it != null && it.getComponent() != null) {
				Class<? extends Activity> cls = Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class);
				return Robolectric.buildActivity(cls, it).setup().get();
			}
			Thread.sleep(50);
		}
		return null;
	}

	private static void save(Activity screen, File file) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = screen.getWindow().getDecorView();
		// A fixed 480 x 800 layout, so every PNG has the same size whatever the sandbox's display
		// is.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
