/*
 * Checks HttpUtils and MD5Util against a local HttpServer that echoes each request back as one
 * UTF-8 line of method, raw query and body, so each expected string shows exactly what the client
 * sent. A fresh server is started before every test and stopped after it.
 */
package x1.Studio.Core.Util;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpUtilsTest {

	private HttpServer server;
	private String base;

	// Replies with the method, the query and the request body, all in UTF-8.
	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, and base is read from the bound port, so tests
		// never clash on a fixed one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				InputStream in = ex.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) != -1)
					body.write(buf, 0, len);
				// getRawQuery gives null when there is no query, and concatenation writes it as
				// "null". A GET has an empty body, which leaves a trailing space.
				String reply = ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " "
						+ body.toString("UTF-8");
				byte[] out = reply.getBytes("UTF-8");
				ex.sendResponseHeaders(200, out.length);
				OutputStream os = ex.getResponseBody();
				os.write(out);
				os.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void postSendsTheBodyInTheGivenEncodingAndReturnsTheReply() {
		assertEquals("POST null nickname=小明&sex=1",
				HttpUtils.submitPostData(base + "/api/user/info", "nickname=小明&sex=1", "utf-8"));
	}

	@Test
	public void getAppendsTheParamsToTheUrl() {
		// The params already start with "?", so they are appended as they stand and the server
		// sees the raw query devid=abc&userid=7.
		assertEquals("GET devid=abc&userid=7 ",
				HttpUtils.submitGetData(base + "/api/dev/", "?devid=abc&userid=7", "utf-8"));
	}

	@Test
	public void nothingAnsweringGivesEmptyString() throws IOException {
		// A port that was bound and then closed very likely has no listener, so the POST cannot
		// connect and "" is expected instead of an exception.
		ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		assertEquals("", HttpUtils.submitPostData("http://127.0.0.1:" + port + "/api/user/login", "a=b", "utf-8"));
	}

	// The request sign is this digest: 32 lowercase hex digits, a leading zero kept in each byte.
	@Test
	public void md5OfAbc() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.string2MD5("abc"));
	}
}
