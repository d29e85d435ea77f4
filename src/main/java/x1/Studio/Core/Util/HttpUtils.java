/*
 * Wraps HttpURLConnection for the cloud calls. open sets both timeouts and the method, and read
 * drains the reply into a string in the given charset. The public methods build on these two and
 * turn any IOException into an empty string, or a null bitmap, so an empty result means either an
 * empty body or a failed request. UploadUtil calls open and read directly, which is why those two
 * are package-visible rather than private.
 */
package x1.Studio.Core.Util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 与云端的 HTTP 请求。每个请求返回应答体；请求失败时返回 ""
 */
public class HttpUtils {

	/**
	 * The value is in milliseconds and applies separately to connecting and to each read wait, so
	 * a slow but steady reply can take longer than 10 s in total.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * POST a form body (name=value&...) written in encode; the reply is read in encode too.
	 */
	public static String submitPostData(String strUrlPath, String params, String encode) {
		try {
			// The charset is checked before any connection opens. UnsupportedEncodingException is
			// an IOException, so a bad charset name also ends in the empty string.
			byte[] data = params.getBytes(encode);
			HttpURLConnection conn = open(strUrlPath, "POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Fixed-length mode sends Content-Length taken from data.length, so exactly these
			// bytes must be written, no more and no fewer.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			return read(conn, encode);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * A form value, URL-encoded in utf-8.
	 */
	public static String encode(String value) {
		try {
			return URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * GET strUrlPath followed by params as they are (callers give the "?" themselves).
	 */
	public static String submitGetData(String strUrlPath, String params, String encode) {
		// No separator is inserted. For example, a path ending in /dev/ with params ?devid=1
		// requests .../dev/?devid=1.
		return request(strUrlPath + params, "GET", encode);
	}

	public static String submitGetData(String strUrlPath, String encode) {
		return submitGetData(strUrlPath, "", encode);
	}

	public static String submitGetData(String strUrlPath) {
		return submitGetData(strUrlPath, "", "utf-8");
	}

	public static String submitDelData(String strUrlPath, String params) {
		return request(strUrlPath + params, "DELETE", "utf-8");
	}

	private static String request(String url, String method, String encode) {
		try {
			return read(open(url, method), encode);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * The picture at url, or null when it can't be fetched or decoded.
	 */
	public static Bitmap getbitmap(String url) {
		try {
			// An error status makes getInputStream throw, which lands in the catch. A body that is
			// not an image makes decodeStream return null instead.
			InputStream is = open(url, "GET").getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	static HttpURLConnection open(String url, String method) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestMethod(method);
		return conn;
	}

	/**
	 * The whole reply body in encode; a reply that is not 2xx throws.
	 */
	static String read(HttpURLConnection conn, String encode) throws IOException {
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = is.read(buf)) != -1) {
			bos.write(buf, 0, len);
		}
		is.close();
		// The bytes are decoded only after all of them are collected, so a multibyte character
		// that spans two 4096-byte reads is not split.
		return new String(bos.toByteArray(), encode);
	}
}
