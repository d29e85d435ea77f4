/*
 * Builds a multipart/form-data POST by hand. Each params entry becomes a text part, the file part
 * then streams from disk, and a closing boundary ends the body. uploadFile runs this on a new
 * thread, so every listener callback arrives on that thread and not on the UI thread. The
 * connection comes from HttpUtils.open with the same timeouts, and the reply is read with
 * HttpUtils.read.
 */
package x1.Studio.Core.Util;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.UUID;

/**
 * multipart/form-data 上传一个文件和若干表单项，在自己的线程上进行，结果交给 OnUploadProcessListener
 */
public class UploadUtil {

	private static final int UPLOAD_SUCCESS_CODE = 1;
	private static final int UPLOAD_FAIL_CODE = 2;
	private static final String LINE_END = "\r\n";
	private static final String PREFIX = "--";

	/**
	 * There is a single shared instance, so a listener set from one screen replaces the listener
	 * set from another.
	 */
	private static UploadUtil uploadUtil;
	private OnUploadProcessListener onUploadProcessListener;

	private UploadUtil() {
	}

	public static UploadUtil getInstance(Context context) {
		if (uploadUtil == null)
			uploadUtil = new UploadUtil();
		return uploadUtil;
	}

	public void setOnUploadProcessListener(OnUploadProcessListener onUploadProcessListener) {
		this.onUploadProcessListener = onUploadProcessListener;
	}

	/**
	 * Sends the file at filePath as part fileKey, with params as the other parts, to requestURL.
	 * The listener gets initUpload, onUploadProcess as bytes go out, then onUploadDone: 1 with the
	 * reply body, or 2 with why it failed.
	 */
	public void uploadFile(final String filePath, final String fileKey, final String requestURL,
			final Map<String, String> params) {
		// The listener is captured when the upload starts, so setting a different listener
		// afterwards does not redirect an upload already under way.
		final OnUploadProcessListener listener = onUploadProcessListener;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onUploadDone(UPLOAD_SUCCESS_CODE, toUploadFile(new File(filePath), fileKey, requestURL, params, listener));
				} catch (IOException e) {
					e.printStackTrace();
					listener.onUploadDone(UPLOAD_FAIL_CODE, e.toString());
				}
			}
		}).start();
	}

	private String toUploadFile(File file, String fileKey, String requestURL, Map<String, String> params,
			OnUploadProcessListener listener) throws IOException {
		// A random UUID as the boundary is very unlikely to appear inside the file bytes or the
		// form values.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = HttpUtils.open(requestURL, "POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// Chunked mode with the default chunk size means the total length need not be known in
		// advance and the body is not buffered whole.
		conn.setChunkedStreamingMode(0);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());

		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> param : params.entrySet()) {
			sb.append(PREFIX + boundary + LINE_END);
			// Two CRLFs leave a blank line that separates each part's header from its value. The
			// value ends with CRLF before the next boundary.
			sb.append("Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END + LINE_END);
			sb.append(param.getValue() + LINE_END);
		}
		sb.append(PREFIX + boundary + LINE_END);
		sb.append("Content-Disposition: form-data; name=\"" + fileKey + "\"; filename=\"" + file.getName() + "\"" + LINE_END);
		sb.append("Content-Type: application/octet-stream" + LINE_END + LINE_END);
		out.write(sb.toString().getBytes("utf-8"));

		// initUpload gets the file size before any file byte is sent. onUploadProcess then gets
		// the running total; for example, a 10000-byte file reports 4096, 8192, then 10000.
		listener.initUpload((int) file.length());
		InputStream is = new FileInputStream(file);
		byte[] bytes = new byte[4096];
		int len;
		int curLen = 0;
		while ((len = is.read(bytes)) != -1) {
			out.write(bytes, 0, len);
			curLen += len;
			listener.onUploadProcess(curLen);
		}
		is.close();
		// The leading CRLF ends the file's data, and the boundary followed by an extra "--" marks
		// the end of the whole body.
		out.write((LINE_END + PREFIX + boundary + PREFIX + LINE_END).getBytes("utf-8"));
		out.close();
		// The reply is read only after the body is closed. If that read throws, the exception
		// reaches uploadFile's catch and is reported with code 2.
		return HttpUtils.read(conn, "utf-8");
	}

	public interface OnUploadProcessListener {
		// code 1: done, message is the reply body; otherwise message says why it failed
		void onUploadDone(int responseCode, String message);

		void onUploadProcess(int uploadSize);

		void initUpload(int fileSize);
	}
}
