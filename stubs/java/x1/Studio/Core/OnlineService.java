// Stand-in for the camera SDK (x1.Studio.Core.OnlineService): simulates the cameras listed in stubs/cameras.txt.
package x1.Studio.Core;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import x.jsw.cam.UI.Global;

/**
 * The cameras as the app reaches them through the SDK. It reads them from the file named by the
 * system property cameras.file (else stubs/cameras.txt), keeps each one's settings records, picture
 * position and battery, and answers through the callback set last with setCallBackData, from its
 * own thread. Every 100 ms each open video call gets a frame of a picture made here: a gradient
 * that pans and tilts with the camera, and a square moving across it.
 */
public class OnlineService {
	// settings records, by the codes the app reads and writes them with
	private static final int SYS = 201, RESTORE = 202, WIFI = 204, ALARM = 205, EMAIL = 305;

	private static OnlineService instance;

	private final List<Camera> cameras = new ArrayList<Camera>();
	private final Map<String, Call> calls = new LinkedHashMap<String, Call>();
	private final ScheduledExecutorService sdk;
	private volatile IVideoDataCallCack callback;
	private String lastError;
	private int lastCallId, ticks;
	private Frame lastFrame;
	private Avi avi;
	private boolean recording;

	public static synchronized OnlineService getInstance() {
		if (instance == null)
			instance = new OnlineService();
		return instance;
	}

	private OnlineService() {
		try {
			for (String line : Files.readAllLines(Paths.get(System.getProperty("cameras.file", "stubs/cameras.txt")))) {
				if (!line.trim().isEmpty() && !line.startsWith("#"))
					cameras.add(new Camera(line.trim().split("\\s+")));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		sdk = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "OnlineService");
			t.setDaemon(true);
			return t;
		});
		sdk.scheduleAtFixedRate(this::sendFrames, 100, 100, TimeUnit.MILLISECONDS);
	}

	public void setCallBackData(IVideoDataCallCack callback) {
		this.callback = callback;
	}

	// ---- LAN search, server login and device state

	public void initLan() {
		refreshLan();
	}

	/** Each LAN camera answers: (devid, video type, hkid, channel 0, flag 0, audio type). */
	public void refreshLan() {
		for (final Camera c : cameras) {
			if (c.net.equals("lan"))
				answer(cb -> cb.OnCallbackFunForLanDate(c.devid, c.video, c.hkid, 0, 0, c.audio));
		}
	}

	/**
	 * Answers logged in whatever user, password and server are given; the SDK logs in to that
	 * server.
	 */
	public void login(String user, String password, String server) {
		answer(cb -> cb.OnCallbackFunForComData(0, 0, 0, ""));
	}

	public void doRegWanService() {
	}

	public void regionVideoDataServer() {
	}

	public void regionAudioDataServer() {
	}

	/** Answers 119 for a known camera; status 1 unless the camera is off. */
	public void getState(String devid) {
		final Camera c = find(devid, 0, "lan wan off");
		if (c != null)
			answer(cb -> cb.OnCallbackFunForComData(119, 0, 0, "devid=" + c.devid + ";pwd=" + c.pwd + ";status="
					+ (c.net.equals("off") ? 0 : 1) + ";devtype=" + c.video + ";audiotype=" + c.audio));
	}

	/** devids is "devid0=..;devid1=..;": answers getState for each. */
	public void getDevStatusEx(String devids, int count) {
		for (String entry : devids.split(";")) {
			if (entry.indexOf('=') > 0)
				getState(entry.substring(entry.indexOf('=') + 1));
		}
	}

	// ---- settings: records of "key=value;" entries

	public String getWanSysDevInfo(String devid, int cmd) {
		return record(find(devid, 0, "lan wan"), SYS);
	}

	public String getLanSysDevInfo(int hkid, String devid) {
		return record(find(null, hkid, "lan"), SYS);
	}

	/** 201 system (devid, mac), 204 Wi-Fi, 205 alarm; "" for a camera not on the LAN. */
	public String getLanSysInfo(int cmd, String devid) {
		return record(find(devid, 0, "lan"), cmd);
	}

	/** 202 restores every record to its default; other codes merge data into that record. */
	public synchronized int setLanSysInfo(int hkid, int cmd, String data) {
		Camera c = find(null, hkid, "lan");
		if (c != null && cmd == RESTORE) {
			c.restore();
			return 0;
		}
		return set(c, cmd, data);
	}

	/** data carries the camera's mac; stores the Wi-Fi record with open (1 on, 0 off). */
	public synchronized int setLanWifi(int type, int open, String data) {
		String mac = parse(data).get("mac");
		for (Camera c : cameras) {
			if (c.net.equals("lan") && c.mac.equals(mac))
				return set(c, WIFI, data + ";open=" + open);
		}
		return -1;
	}

	/** Answers "301" with the networks the camera sees. */
	public void getLanGetWifiSid(int hkid, String mac, int flag) {
		final Camera c = find(null, hkid, "lan");
		if (c != null)
			answer(cb -> cb.OnCallbackFunForLanDate("301", String.join(":", c.wifi), 0, 0, 0, ""));
	}

	/** Answers "305" with the alarm e-mail record. */
	public void getLanAlarmEmail(int hkid) {
		final String email = record(find(null, hkid, "lan"), EMAIL);
		if (!email.isEmpty())
			answer(cb -> cb.OnCallbackFunForLanDate("305", "", 0, 0, 0, email));
	}

	/** Answers 120 with the alarm e-mail record of a camera online over WAN. */
	public void getWanAlarmEmail(String devid) {
		final String email = record(find(devid, 0, "lan wan"), EMAIL);
		if (!email.isEmpty())
			answer(cb -> cb.OnCallbackFunForComData(120, 0, 0, email));
	}

	public synchronized int setLanAlarmEmail(int hkid, String data) {
		return set(find(null, hkid, "lan"), EMAIL, data);
	}

	public synchronized int setWanAlarmEmail(String devid, String data) {
		return set(find(devid, 0, "lan wan"), EMAIL, data);
	}

	private synchronized String record(Camera c, int cmd) {
		return c == null ? "" : c.get(cmd);
	}

	private synchronized int set(Camera c, int cmd, String data) {
		if (c == null)
			return -1;
		if (data != null)
			c.put(cmd, data);
		return 0;
	}

	// ---- calls: stream type 0 is 640x360, 1 is 320x180

	public String callLanVideo(int hkid, String videoType, int channel, int streamType) {
		return video(find(null, hkid, "lan"), streamType);
	}

	/** A WAN call needs the camera's password; a wrong one gets no call (null). */
	public String callWanVideoForAccess(int flag, String devid, String password, String videoType, int streamType) {
		Camera c = find(devid, 0, "lan wan");
		return video(c != null && c.pwd.equals(password) ? c : null, streamType);
	}

	public String callLanAudioListen(int hkid, AudioManager audioManager, String audioType) {
		return open(find(null, hkid, "lan"), 0, 0);
	}

	public void closeLanVideo(String callId) {
		close(callId);
	}

	public void closeWanVideo(String devid, String callId) {
		close(callId);
	}

	public void closeLanAudio(String callId) {
		close(callId);
	}

	public void closeWanAudio(String devid, String callId) {
		close(callId);
	}

	public void closeLanAudioSay(String callId) {
		close(callId);
	}

	public void closeWanAudioSay(String devid, String callId) {
		close(callId);
	}

	/** Closes every call and the recording. */
	public synchronized void quitSysm() {
		calls.clear();
		lastFrame = null;
		stopRecordClose();
	}

	private String video(Camera c, int streamType) {
		return streamType == 1 ? open(c, 320, 180) : open(c, 640, 360);
	}

	/** A call id, or null for a camera that cannot be reached. An audio call has no frames (0 x 0). */
	private synchronized String open(Camera c, int width, int height) {
		if (c == null)
			return null;
		String id = String.valueOf(++lastCallId);
		calls.put(id, new Call(c, width, height));
		return id;
	}

	private synchronized void close(String callId) {
		calls.remove(callId);
		if (lastFrame != null && lastFrame.call.equals(callId))
			lastFrame = null;
	}

	// ---- pan/tilt: direction 1 left, 2 right, 3 up, 4 down, 0 stop; auto mode 0 stops, others pan to and fro

	public synchronized void setLanPTZ(int hkid, int direction, int speed) {
		turn(find(null, hkid, "lan"), direction);
	}

	public synchronized void setWanPTZ(String devid, int direction, int speed) {
		turn(find(devid, 0, "lan wan"), direction);
	}

	public synchronized void setLanPTZAutoControl(int hkid, int mode, int speed) {
		auto(find(null, hkid, "lan"), mode);
	}

	public synchronized void setWanPTZAutoControl(String devid, int mode, int speed) {
		auto(find(devid, 0, "lan wan"), mode);
	}

	private void turn(Camera c, int direction) {
		if (c != null)
			c.direction = direction;
	}

	private void auto(Camera c, int mode) {
		if (c != null)
			c.autoStep = mode == 0 ? 0 : 8;
	}

	// ---- battery: 106 (40%), 107 (70%), 108 (100%); charging adds a step every 10 s

	/** Answers "302" with the level in the third argument and 105 in the fourth. */
	public void chongDian(int hkid, int arg1, int arg2) {
		final int level = charge(find(null, hkid, "lan"));
		if (level > 0)
			answer(cb -> cb.OnCallbackFunForLanDate("302", "", level, 105, 0, ""));
	}

	/** Answers 107 with the level and 105. */
	public void chongDianWan(String devid, int arg1, int arg2) {
		final int level = charge(find(devid, 0, "lan wan"));
		if (level > 0)
			answer(cb -> cb.OnCallbackFunForComData(107, level, 105, ""));
	}

	/** Starts charging if not yet charging and gives the level; 0 for no camera. */
	private synchronized int charge(Camera c) {
		if (c == null)
			return 0;
		if (c.chargeStart == 0)
			c.chargeStart = System.currentTimeMillis();
		return (int) Math.min(108, 106 + (System.currentTimeMillis() - c.chargeStart) / 10000);
	}

	// ---- picture: capture and recording

	/** Saves the last frame of an open call as a PNG file name in the directory path. */
	public void capture(String path, String name, Context context) {
		Frame f;
		synchronized (this) {
			f = lastFrame;
		}
		if (f == null)
			return;
		Bitmap bitmap = Bitmap.createBitmap(f.width, f.height, Bitmap.Config.RGB_565);
		bitmap.copyPixelsFromBuffer(f.buffer());
		try (FileOutputStream out = new FileOutputStream(new File(path, name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			System.err.println("OnlineService: capture failed: " + e);
		}
	}

	/** Makes the file path/name, an AVI of frameRate frames a second, width x height. */
	public synchronized void initAviInfo(int videoType, int frameRate, int width, int height, int audioType,
			String path, String name) {
		try {
			avi = new Avi(new File(path, name), frameRate, width, height);
		} catch (IOException e) {
			System.err.println("OnlineService: cannot record: " + e);
		}
	}

	/** From now on the frames of the calls go into the file. */
	public synchronized void aviRecordVideo() {
		recording = avi != null;
	}

	public synchronized void stopRecordClose() {
		recording = false;
		if (avi != null) {
			try {
				avi.close();
			} catch (IOException e) {
				System.err.println("OnlineService: recording not finished: " + e);
			}
			avi = null;
		}
	}

	// ---- advertising picture

	/** Fetches url into Global.AD_PATH/ad.jpg. */
	public void downloadAd(final String url) {
		new Thread(() -> {
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
				con.setConnectTimeout(5000);
				con.setReadTimeout(5000);
				if (con.getResponseCode() != 200)
					return;
				byte[] data;
				try (InputStream in = con.getInputStream()) {
					data = in.readAllBytes();
				}
				new File(Global.AD_PATH).mkdirs();
				Files.write(new File(Global.AD_PATH, "ad.jpg").toPath(), data);
			} catch (IOException e) {
				System.err.println("OnlineService: ad not fetched: " + e);
			}
		}, "OnlineService-ad").start();
	}

	// ---- the SDK's thread

	private void answer(final Consumer<IVideoDataCallCack> answer) {
		sdk.execute(() -> deliver(answer));
	}

	private void deliver(Consumer<IVideoDataCallCack> answer) {
		IVideoDataCallCack cb = callback;
		if (cb == null)
			return;
		try {
			answer.accept(cb);
		} catch (RuntimeException e) {
			// A callback that throws must not stop the SDK's thread; each new failure is printed once.
			if (!e.toString().equals(lastError)) {
				lastError = e.toString();
				e.printStackTrace();
			}
		}
	}

	/** One tick: the cameras move, each video call gets a frame, the recording takes it. */
	private void sendFrames() {
		List<Frame> frames = new ArrayList<Frame>();
		synchronized (this) {
			ticks++;
			for (Camera c : cameras)
				c.move();
			for (Map.Entry<String, Call> e : calls.entrySet()) {
				if (e.getValue().width == 0)
					continue;
				lastFrame = render(e.getKey(), e.getValue());
				frames.add(lastFrame);
				if (recording) {
					try {
						avi.add(lastFrame);
					} catch (IOException ex) {
						System.err.println("OnlineService: recording stopped: " + ex);
						recording = false;
					}
				}
			}
		}
		for (final Frame f : frames)
			deliver(cb -> cb.OnCallbackFunForDataServer(f.call, f.buffer(), f.width, f.height, 0, 0));
	}

	/** The picture in a 640x360 space scaled to the call's size; the gradient follows the camera's pan and tilt. */
	private Frame render(String callId, Call call) {
		int w = call.width, h = call.height;
		short[] pixels = new short[w * h];
		int square = ticks * 6 % 1120;
		if (square > 560)
			square = 1120 - square;
		for (int y = 0; y < h; y++) {
			int sy = y * 360 / h, gy = sy + call.camera.panY + 90;
			for (int x = 0; x < w; x++) {
				int sx = x * 640 / w, gx = sx + call.camera.panX + 320;
				boolean inSquare = sx >= square && sx < square + 80 && sy >= 140 && sy < 220;
				pixels[y * w + x] = (short) (inSquare ? 0xFFFF
						: ((gx >> 4) & 31) << 11 | ((gy >> 3) & 63) << 5 | ((gx + gy) >> 5) & 31);
			}
		}
		return new Frame(callId, w, h, pixels);
	}

	private Camera find(String devid, int hkid, String nets) {
		for (Camera c : cameras) {
			if ((devid == null ? c.hkid == hkid : c.devid.equals(devid)) && nets.contains(c.net))
				return c;
		}
		return null;
	}

	private static Map<String, String> parse(String data) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String entry : data.split(";")) {
			int i = entry.indexOf('=');
			if (i > 0)
				map.put(entry.substring(0, i), entry.substring(i + 1));
		}
		return map;
	}

	/** One line of the cameras file, and the camera's state. */
	private static class Camera {
		final String devid, pwd, mac, video, audio, net;
		final int hkid;
		final String[] wifi;
		final Map<Integer, Map<String, String>> records = new HashMap<Integer, Map<String, String>>();
		int direction, autoStep, panX, panY;
		long chargeStart;

		Camera(String[] f) {
			devid = f[0];
			hkid = Integer.parseInt(f[1]);
			pwd = f[2];
			mac = f[3];
			video = f[4];
			audio = f[5];
			net = f[6];
			wifi = f[7].split(":");
			restore();
		}

		void restore() {
			String[] on = wifi[0].split(";");
			records.clear();
			put(SYS, "devid=" + devid + ";mac=" + mac);
			put(WIFI, "mac=" + mac + ";open=1;sid=" + on[0] + ";entype=" + on[1] + ";satype=" + on[2]);
			put(ALARM, "sens=0;audio=1");
			put(EMAIL, "sedemail=;reemail=;smtpser=;port=25;user=;pwd=;count=0;entype=0");
		}

		void put(int cmd, String data) {
			if (!records.containsKey(cmd))
				records.put(cmd, new LinkedHashMap<String, String>());
			records.get(cmd).putAll(parse(data));
		}

		String get(int cmd) {
			StringBuilder sb = new StringBuilder();
			if (records.containsKey(cmd)) {
				for (Map.Entry<String, String> e : records.get(cmd).entrySet())
					sb.append(e.getKey()).append('=').append(e.getValue()).append(';');
			}
			return sb.toString();
		}

		/** One tick of the motors; the view turns within +-320 across and +-90 up and down. */
		void move() {
			if (autoStep != 0 && Math.abs(panX + autoStep) > 320)
				autoStep = -autoStep;
			panX = Math.max(-320, Math.min(320, panX + autoStep + (direction == 1 ? -8 : direction == 2 ? 8 : 0)));
			panY = Math.max(-90, Math.min(90, panY + (direction == 3 ? -8 : direction == 4 ? 8 : 0)));
		}
	}

	private static class Call {
		final Camera camera;
		final int width, height;

		Call(Camera camera, int width, int height) {
			this.camera = camera;
			this.width = width;
			this.height = height;
		}
	}

	private static class Frame {
		final String call;
		final int width, height;
		final short[] pixels;

		Frame(String call, int width, int height, short[] pixels) {
			this.call = call;
			this.width = width;
			this.height = height;
			this.pixels = pixels;
		}

		/** RGB565 in the byte order Bitmap.copyPixelsFromBuffer reads. */
		ByteBuffer buffer() {
			ByteBuffer b = ByteBuffer.allocate(pixels.length * 2).order(ByteOrder.nativeOrder());
			b.asShortBuffer().put(pixels);
			return b;
		}
	}

	/** An AVI file of one video stream of uncompressed 16-bit frames (RGB555, rows bottom-up). */
	private static class Avi {
		private static final int HEADER = 224;
		private final RandomAccessFile file;
		private final int rate, width, height;
		private final List<Integer> sizes = new ArrayList<Integer>();

		Avi(File f, int rate, int width, int height) throws IOException {
			file = new RandomAccessFile(f, "rw");
			file.setLength(0);
			file.seek(HEADER);
			this.rate = rate;
			this.width = width;
			this.height = height;
		}

		void add(Frame f) throws IOException {
			ByteBuffer b = chunk("00db", f.pixels.length * 2);
			for (int y = f.height - 1; y >= 0; y--) {
				for (int x = 0; x < f.width; x++) {
					int v = f.pixels[y * f.width + x];
					b.putShort((short) ((v >> 1) & 0x7FE0 | v & 0x1F));
				}
			}
			file.write(b.array());
			sizes.add(f.pixels.length * 2);
		}

		/** Writes the index, then the header with the counts, and closes the file. */
		void close() throws IOException {
			ByteBuffer idx = chunk("idx1", 16 * sizes.size());
			int offset = 4;
			for (int size : sizes) {
				idx.put(fourcc("00db")).putInt(0x10).putInt(offset).putInt(size);
				offset += 8 + size;
			}
			file.write(idx.array());
			int n = sizes.size(), frameSize = width * height * 2;
			ByteBuffer h = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN);
			h.put(fourcc("RIFF")).putInt((int) file.length() - 8).put(fourcc("AVI ")).put(fourcc("LIST")).putInt(192).put(fourcc("hdrl"));
			h.put(fourcc("avih")).putInt(56).putInt(1000000 / rate).putInt(frameSize * rate).putInt(0).putInt(0x10)
					.putInt(n).putInt(0).putInt(1).putInt(frameSize).putInt(width).putInt(height)
					.putInt(0).putInt(0).putInt(0).putInt(0);
			h.put(fourcc("LIST")).putInt(116).put(fourcc("strl"));
			h.put(fourcc("strh")).putInt(56).put(fourcc("vids")).put(fourcc("DIB ")).putInt(0).putInt(0)
					.putInt(0).putInt(1).putInt(rate).putInt(0).putInt(n).putInt(frameSize).putInt(-1).putInt(0)
					.putShort((short) 0).putShort((short) 0).putShort((short) width).putShort((short) height);
			h.put(fourcc("strf")).putInt(40).putInt(40).putInt(width).putInt(height).putShort((short) 1)
					.putShort((short) 16).putInt(0).putInt(frameSize).putInt(0).putInt(0).putInt(0).putInt(0);
			h.put(fourcc("LIST")).putInt(offset).put(fourcc("movi"));
			file.seek(0);
			file.write(h.array());
			file.close();
		}

		/** A buffer for a chunk of that id and size, its 8-byte head already written. */
		private static ByteBuffer chunk(String id, int size) {
			return ByteBuffer.allocate(8 + size).order(ByteOrder.LITTLE_ENDIAN).put(fourcc(id)).putInt(size);
		}

		private static byte[] fourcc(String id) {
			return id.getBytes(StandardCharsets.US_ASCII);
		}
	}
}
