/*
 * Drives CaptureActivity under Robolectric by handing synthetic NV21 preview frames to the
 * camera's preview callback. setUp builds a blank white frame sized from the camera's preview
 * size. One test paints a QR code into that frame and expects the activity to finish with
 * RESULT_OK and the decoded text. The other expects a blank frame to leave the activity scanning.
 */
package x1.zxing.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import x.jsw.cam.MainDeviceActivity;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
	private CaptureActivity activity;
	private Camera camera;
	private byte[] frame;
	private int width;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(CaptureActivity.class);
		// The field is read by its name "camera", so it must already be open after setupActivity,
		// and renaming it breaks these tests.
		camera = ReflectionHelpers.getField(activity, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		width = size.width;
		// NV21: a white luminance plane, then neutral chroma
		frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
	}

	@Test
	public void frameWithQrCodeReturnsItsText() throws Exception {
		BitMatrix qr = new QRCodeWriter().encode("p2p://dev/?u=CAM001", BarcodeFormat.QR_CODE, 300, 300);
		for (int y = 0; y < qr.getHeight(); ++y)
			for (int x = 0; x < qr.getWidth(); ++x)
				if (qr.get(x, y))
					frame[(y + 90) * width + x + 170] = 0;
		// The assertions run right after this call, so the decode and the finish are expected to
		// happen within it.
		shadowOf(camera).invokePreviewCallback(frame);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("p2p://dev/?u=CAM001",
				shadowOf(activity).getResultIntent().getStringExtra(MainDeviceActivity.DataTransportKEY));
	}

	@Test
	public void frameWithoutCodeKeepsScanning() {
		// A plain white frame holds no code, so the activity must not finish.
		shadowOf(camera).invokePreviewCallback(frame);

		assertFalse(activity.isFinishing());
	}
}
