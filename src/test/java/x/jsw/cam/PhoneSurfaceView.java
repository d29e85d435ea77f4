/*
 * Gives every SurfaceView in the Robolectric sandbox a holder whose lockCanvas returns a real
 * Canvas over a fresh ARGB_8888 Bitmap sized to the view, and keeps the Bitmap of the canvas last
 * posted. getHolder and getFakeSurfaceHolder both return the one Holder, so the view's drawing
 * code and the tests share its state. picture reads the posted Bitmap under the holder's monitor,
 * the same lock that lockCanvas and unlockCanvasAndPost hold.
 */
package x.jsw.cam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The phone's screen behind a SurfaceView. Robolectric's holder gives no Canvas (lockCanvas is
 * null); this one gives a Canvas on a Bitmap the size of the view and keeps the last picture
 * posted. Listed in robolectric.properties, so every test runs in the same sandbox.
 */
@Implements(SurfaceView.class)
public class PhoneSurfaceView extends ShadowSurfaceView {

	private final Holder holder = new Holder();

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return holder;
	}

	/** The last picture posted to the view's surface, or null. */
	public static Bitmap picture(SurfaceView view) {
		PhoneSurfaceView shadow = Shadow.extract(view);
		synchronized (shadow.holder) {
			return shadow.holder.posted;
		}
	}

	private class Holder extends FakeSurfaceHolder {
		/**
		 * Maps each Canvas handed out to its Bitmap by identity, so posting finds the exact canvas
		 * returned; an entry lives from lock until post.
		 */
		private final Map<Canvas, Bitmap> locked = new IdentityHashMap<Canvas, Bitmap>();
		private Bitmap posted;

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public synchronized Canvas lockCanvas(Rect dirty) {
			// Math.max(1, ...) keeps createBitmap from getting a zero size, which it rejects; a
			// view not yet laid out (0 x 0) gets a 1 x 1 bitmap.
			Bitmap b = Bitmap.createBitmap(Math.max(1, realView.getWidth()), Math.max(1, realView.getHeight()),
					Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			locked.put(c, b);
			return c;
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			// A canvas that was never locked here, or was already posted, gives null, which clears
			// posted.
			posted = locked.remove(canvas);
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, realView.getWidth(), realView.getHeight());
		}
	}
}
