// Stand-in for the vendor's cloud (accounts, sign-in codes, device binding, the pictures and pages of
// www.vendor.example) and for WeChat's two sign-in endpoints on api.weixin.qq.com. It answers every host
// alike on 127.0.0.1 port 80 and, when -Dfake.keystore names a PKCS12 key store (password "changeit"),
// port 443. State lives in memory; codes are "sent" by appending "toer code" to the outbox file. The paths
// of API requests that came over plain HTTP are listed in the system property cloud.plain.
package cloud;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudStandIn {

	// How many users may bind one device.
	public static final int MAX_USERS_PER_DEVICE = 3;
	// Seconds an access_token stays valid.
	static final int EXPIRE = 7200;

	// The file the codes are "sent" to, one "toer code" line each.
	public static File outbox;

	static class User {
		String userid;
		String password;
		String openid;
		// user_data as the app reads it (UserInfo field names)
		Map<String, String> profile = new LinkedHashMap<String, String>();
		Map<String, Long> tokens = new HashMap<String, Long>();
	}

	static class Binding {
		String userid;
		String remark;
		String bindTime;
	}

	static final Map<String, User> users = new LinkedHashMap<String, User>();
	// toer -> {code, expiry millis}
	static final Map<String, String[]> codes = new HashMap<String, String[]>();
	// devid -> its holders in binding order
	static final Map<String, List<Binding>> devices = new LinkedHashMap<String, List<Binding>>();
	static final Map<String, byte[]> logos = new HashMap<String, byte[]>();
	// WeChat access_token -> openid
	static final Map<String, String> wxTokens = new HashMap<String, String>();
	static final Random random = new Random();
	static final Gson gson = new Gson();

	/**
	 * Starts the servers once per JVM (the flag is a system property, so a second class loader finds it).
	 */
	public static synchronized void start() {
		if (Boolean.getBoolean("cloud.started"))
			return;
		try {
			String path = System.getProperty("cloud.outbox");
			outbox = path != null ? new File(path) : File.createTempFile("cloud-outbox", ".txt");
			System.setProperty("cloud.outbox", outbox.getPath());
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			http.createContext("/", CloudStandIn::handle);
			http.start();
			String keystore = System.getProperty("fake.keystore");
			if (keystore != null) {
				char[] pass = "changeit".toCharArray();
				KeyStore ks = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(keystore)) {
					ks.load(in, pass);
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, pass);
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(kmf.getKeyManagers(), null, null);
				HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
				https.setHttpsConfigurator(new HttpsConfigurator(ssl));
				https.createContext("/", CloudStandIn::handle);
				https.start();
			}
			System.setProperty("cloud.started", "true");
			System.out.println("cloud stand-in on 127.0.0.1:80" + (keystore != null ? " and :443" : "")
					+ ", outbox " + outbox);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		Thread.currentThread().join();
	}

	/**
	 * The newest code sent to toer, read from the outbox file; null if none.
	 */
	public static String lastCode(String toer) throws IOException {
		String code = null;
		for (String line : Files.readAllLines(new File(System.getProperty("cloud.outbox")).toPath())) {
			if (line.startsWith(toer + " "))
				code = line.substring(toer.length() + 1);
		}
		return code;
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = new HashMap<String, String>();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			parse(ex.getRequestURI().getRawQuery(), p);
			if (type != null && type.startsWith("multipart/form-data"))
				multipart(body, type.substring(type.indexOf("boundary=") + 9), p, files);
			else
				parse(new String(body, StandardCharsets.UTF_8), p);
			String path = ex.getRequestURI().getRawPath();
			if (!(ex instanceof HttpsExchange) && path.startsWith("/api/")) // kept as a property, which every class loader sees
				System.setProperty("cloud.plain", System.getProperty("cloud.plain", "") + path + " ");
			Object reply;
			synchronized (CloudStandIn.class) {
				reply = route(ex.getRequestMethod() + " " + path, path, p, files, ex.getRequestHeaders().getFirst("Host"));
			}
			if (reply == null)
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			else if (reply instanceof Map)
				send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
			else if (((String) reply).startsWith("<"))
				send(ex, 200, "text/html; charset=utf-8", ((String) reply).getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, logos.containsKey(reply) ? "application/octet-stream" : "image/png", picture((String) reply));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * A JSON reply as a Map, an HTML page, a picture key (see picture), or null for "not found".
	 */
	static Object route(String request, String path, Map<String, String> p, Map<String, byte[]> files, String host) {
		switch (request) {
		case "POST /api/user/":
			return register(p);
		case "POST /api/user/login":
			return login(p);
		case "POST /api/user/sso_login":
			return ssoLogin(p);
		case "POST /api/user/captcha":
			return captcha(p);
		case "POST /api/user/password":
			return password(p);
		case "POST /api/user/info":
			return info(p);
		case "POST /api/user/logo":
			return logo(p, files, host);
		case "POST /api/user/mobile":
			return mobile(p);
		case "GET /api/dev/":
			return bind(p);
		case "GET /api/dev/user":
			return devUsers(p);
		case "DELETE /api/dev/":
			return unbind(p);
		case "GET /sns/oauth2/access_token":
			return wxAccessToken(p);
		case "GET /sns/userinfo":
			return wxUserInfo(p);
		}
		// MainActivity asks for a token with its encoded form appended to this path, with no "?"
		if (path.startsWith("/api/user/access_token")) {
			parse(path.substring("/api/user/access_token".length()), p);
			return login(p);
		}
		if (path.startsWith("/logo/"))
			return logos.containsKey(path) ? path : null;
		if (path.matches("/(en|cn)/ad/images/[^/]+\\.png") || path.matches("/headimg/[^/]+\\.png"))
			return path;
		if (path.equals("/en/open"))
			return "<html><body><h1>Open platform</h1><p>Cameras, apps and services from the vendor.</p></body></html>";
		if (path.equals("/cn/open"))
			return "<html><head><meta charset=\"utf-8\"></head><body><h1>开放平台</h1><p>摄像机、应用与服务。</p></body></html>";
		return null;
	}

	static Map<String, Object> register(Map<String, String> p) {
		String name = p.get("username");
		if (name == null || name.isEmpty() || p.get("password") == null || p.get("password").isEmpty())
			return reply("201", "username and password are required");
		if (byName(name) != null)
			return reply("201", "username already taken");
		User u = newUser();
		u.password = p.get("password");
		u.profile.put("username", name);
		u.profile.put("nickname", name);
		for (String k : new String[] { "mobile", "email" }) {
			if (p.get(k) != null && !p.get(k).isEmpty())
				u.profile.put(k, p.get(k));
		}
		Map<String, Object> m = ok();
		m.put("userid", u.userid);
		return m;
	}

	static Map<String, Object> login(Map<String, String> p) {
		User u = byName(p.get("username"));
		if (u == null || !p.get("password").equals(u.password))
			return reply("201", "wrong username or password");
		return loggedIn(u);
	}

	static Map<String, Object> ssoLogin(Map<String, String> p) {
		User u = null;
		for (User x : users.values()) {
			if (p.get("openid").equals(x.openid))
				u = x;
		}
		if (u == null) {
			u = newUser();
			u.openid = p.get("openid");
			u.profile.put("nickname", p.get("nickname"));
			u.profile.put("logo_url", p.get("logourl"));
		}
		return loggedIn(u);
	}

	static Map<String, Object> captcha(Map<String, String> p) {
		String code = String.format("%06d", random.nextInt(1000000));
		long expiry = System.currentTimeMillis() + Long.parseLong(p.get("expire_time")) * 1000;
		codes.put(p.get("toer"), new String[] { code, String.valueOf(expiry) });
		try {
			Files.write(outbox.toPath(), (p.get("toer") + " " + code + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return ok();
	}

	static Map<String, Object> password(Map<String, String> p) {
		String toer = p.get("toer");
		User u = null;
		for (User x : users.values()) {
			if (toer.equals(x.profile.get("username")) || toer.equals(x.profile.get("mobile"))
					|| toer.equals(x.profile.get("email")))
				u = x;
		}
		if (u == null)
			return reply("201", "no user with that name, mobile or email");
		if (!useCode(toer, p.get("captcha")))
			return reply("201", "wrong or expired captcha");
		u.password = p.get("password");
		return ok();
	}

	static Map<String, Object> info(Map<String, String> p) {
		User u = auth(p);
		if (u == null)
			return badToken();
		for (String k : new String[] { "nickname", "sex", "age", "family_area" }) {
			if (p.containsKey(k))
				u.profile.put(k, p.get(k));
		}
		return ok();
	}

	static Map<String, Object> logo(Map<String, String> p, Map<String, byte[]> files, String host) {
		User u = auth(p);
		if (u == null)
			return badToken();
		if (files.get("logo_file") == null)
			return reply("201", "logo_file is missing");
		String path = "/logo/" + u.userid + "-" + (logos.size() + 1);
		logos.put(path, files.get("logo_file"));
		u.profile.put("logo_url", "http://" + host + path);
		Map<String, Object> m = ok();
		m.put("logo_url", u.profile.get("logo_url"));
		return m;
	}

	static Map<String, Object> mobile(Map<String, String> p) {
		User u = auth(p);
		if (u == null)
			return badToken();
		if (!useCode(p.get("mobile"), p.get("captcha")))
			return reply("201", "wrong or expired captcha");
		u.profile.put("mobile", p.get("mobile"));
		return ok();
	}

	static Map<String, Object> bind(Map<String, String> p) {
		User u = auth(p);
		if (u == null)
			return badToken();
		List<Binding> holders = devices.computeIfAbsent(p.get("devid"), k -> new ArrayList<Binding>());
		Binding b = binding(holders, u);
		if (b == null) {
			if (holders.size() >= MAX_USERS_PER_DEVICE) {
				Map<String, Object> m = reply("203", "the device already has " + MAX_USERS_PER_DEVICE + " users");
				m.put("user_data", holders(holders));
				return m;
			}
			b = new Binding();
			b.userid = u.userid;
			b.bindTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			holders.add(b);
		}
		b.remark = p.get("remark");
		return ok();
	}

	static Map<String, Object> devUsers(Map<String, String> p) {
		if (auth(p) == null)
			return badToken();
		Map<String, Object> m = ok();
		m.put("user_data", holders(devices.getOrDefault(p.get("devid"), new ArrayList<Binding>())));
		return m;
	}

	static Map<String, Object> unbind(Map<String, String> p) {
		User u = auth(p);
		if (u == null)
			return badToken();
		List<Binding> holders = devices.getOrDefault(p.get("devid"), new ArrayList<Binding>());
		if (!holders.remove(binding(holders, u)))
			return reply("201", "the device is not bound to this user");
		return ok();
	}

	/**
	 * WeChat's /sns/oauth2/access_token also requires appid, secret and grant_type, takes each
	 * code only once, and returns expires_in, refresh_token and scope as well. This stub ignores
	 * every parameter but code and accepts any non-empty code any number of times. Its openid is
	 * "o" plus the code, so one code always maps to the same user.
	 */
	static Map<String, Object> wxAccessToken(Map<String, String> p) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		if (p.get("code") == null || p.get("code").isEmpty()) {
			m.put("errcode", 40029);
			m.put("errmsg", "invalid code");
			return m;
		}
		// one WeChat user per code
		String token = UUID.randomUUID().toString().replace("-", "");
		wxTokens.put(token, "o" + p.get("code"));
		m.put("access_token", token);
		m.put("openid", wxTokens.get(token));
		return m;
	}

	/**
	 * WeChat's /sns/userinfo also returns fields such as sex, province, city and country, and its
	 * tokens expire after 7200 seconds. This stub returns only openid, a nickname built from it
	 * and a head image URL that route serves itself, and its wxTokens never expire.
	 */
	static Map<String, Object> wxUserInfo(Map<String, String> p) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		String openid = wxTokens.get(p.get("access_token"));
		if (openid == null || !openid.equals(p.get("openid"))) {
			m.put("errcode", 40001);
			m.put("errmsg", "invalid access_token");
			return m;
		}
		m.put("openid", openid);
		m.put("nickname", "WeChat " + openid);
		m.put("headimgurl", "http://api.weixin.qq.com/headimg/" + openid + ".png");
		return m;
	}

	static User newUser() {
		User u = new User();
		u.userid = String.valueOf(10001 + users.size());
		// every user has these; a new one gets the values the app itself falls back to
		u.profile.put("sex", "1");
		u.profile.put("age", "28");
		u.profile.put("family_area", "100");
		users.put(u.userid, u);
		return u;
	}

	static User byName(String name) {
		for (User u : users.values()) {
			if (name.equals(u.profile.get("username")))
				return u;
		}
		return null;
	}

	static User auth(Map<String, String> p) {
		User u = users.get(p.get("userid"));
		if (u == null)
			return null;
		Long expiry = u.tokens.get(p.get("access_token"));
		return expiry != null && expiry > System.currentTimeMillis() ? u : null;
	}

	static Map<String, Object> loggedIn(User u) {
		String token = UUID.randomUUID().toString().replace("-", "");
		u.tokens.put(token, System.currentTimeMillis() + EXPIRE * 1000L);
		List<Map<String, String>> devs = new ArrayList<Map<String, String>>();
		for (Map.Entry<String, List<Binding>> d : devices.entrySet()) {
			Binding b = binding(d.getValue(), u);
			if (b != null) {
				Map<String, String> dev = new LinkedHashMap<String, String>();
				dev.put("devid", d.getKey());
				dev.put("remark", b.remark);
				devs.add(dev);
			}
		}
		Map<String, Object> m = ok();
		m.put("userid", u.userid);
		m.put("access_token", token);
		m.put("expire", String.valueOf(EXPIRE));
		m.put("user_data", u.profile);
		m.put("dev_data", devs);
		return m;
	}

	static boolean useCode(String toer, String captcha) {
		String[] c = codes.get(toer);
		if (c == null || !c[0].equals(captcha) || Long.parseLong(c[1]) < System.currentTimeMillis())
			return false;
		codes.remove(toer);
		return true;
	}

	static Binding binding(List<Binding> holders, User u) {
		for (Binding b : holders) {
			if (b.userid.equals(u.userid))
				return b;
		}
		return null;
	}

	// the holders as UserInfo: nickname, level (1 for the first to bind), bind_time
	static List<Map<String, String>> holders(List<Binding> holders) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Binding b : holders) {
			Map<String, String> h = new LinkedHashMap<String, String>();
			h.put("nickname", users.get(b.userid).profile.get("nickname"));
			h.put("level", String.valueOf(list.size() + 1));
			h.put("bind_time", b.bindTime);
			list.add(h);
		}
		return list;
	}

	static Map<String, Object> ok() {
		return reply("200", "success");
	}

	static Map<String, Object> badToken() {
		return reply("202", "userid or access_token is not valid");
	}

	static Map<String, Object> reply(String result, String msg) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("result", result);
		m.put("msg", msg);
		return m;
	}

	static void parse(String s, Map<String, String> p) {
		if (s == null)
			return;
		// MainActivity sends its whole form URL-encoded as one piece (login body, access_token path)
		if (s.indexOf('=') < 0)
			s = URLDecoder.decode(s, StandardCharsets.UTF_8);
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(Pattern.quote("--" + boundary.replace("\"", "")))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(part);
			if (head < 0 || !name.find() || name.start() > head)
				continue;
			byte[] content = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			if (part.substring(0, head).contains("filename="))
				files.put(name.group(1), content);
			else
				p.put(name.group(1), new String(content, StandardCharsets.UTF_8));
		}
	}

	// an uploaded logo, or a picture drawn from the path (ads, WeChat head images)
	static byte[] picture(String path) throws IOException {
		if (logos.containsKey(path))
			return logos.get(path);
		boolean ad = path.contains("/ad/");
		BufferedImage img = new BufferedImage(ad ? 640 : 132, ad ? 240 : 132, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		Random r = new Random(path.hashCode());
		for (int i = 0; i < 8; i++) {
			g.setColor(new Color(r.nextInt(0xffffff)));
			g.fillRect(i * img.getWidth() / 8, 0, img.getWidth() / 8 + 1, img.getHeight());
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
