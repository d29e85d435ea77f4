/*
 * Tests the Wi-Fi pairing screens end to end and decodes what the phone played. setUp records
 * every MediaPlayer data source in sounds and appends all PCM each AudioTrack receives to pcm, one
 * buffer per track. heard splits each buffer into 50 ms tones, takes the band from the start tone,
 * finds each tone's loudest frequency with a Goertzel filter and hands the hex digits to
 * DataDecoder. Smart-link sends are read from the fields of IoTManagerNative.last.
 * JswUtil.bindedDevice is static and reset before and after each test, since it decides which
 * camera ends the wait.
 */
package x.jsw.cam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mediatek.android.IoTManager.IoTManagerNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import voice.SSIDWiFiInfo;
import voice.decoder.DataDecoder;

import x.jsw.cam.Bean.DevInfo;

import x1.Studio.Core.Util.JswUtil;

/**
 * Wi-Fi pairing. The wizard ViewOfSettingWifiNew in sound and smart mode (opened from
 * MainActivity's drawer), ViewOfSettingSoundWifi and ViewOfSettingSmartLink. What the tones carry is
 * read back from the PCM the phone's AudioTrack got; what smart link sends, from the
 * IoTManagerNative stand-in. Loading voiceRecog is part of starting the two sound screens.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiPairingTest {

	// the two bands the sound screens play in
	private static final int[] LOW = { 4000, 4200, 4600, 4800, 5000, 5200, 5400, 5600, 5800, 6000, 6200, 6400, 6600,
			6800, 7000, 7200, 7400, 7600, 7800 };
	/**
	 * Index i of either band is the tone for hex digit i (0 to 15); each band has 19 entries, so
	 * indexes 16 to 18 are the control tones.
	 */
	private static final int[] HIGH = { 15000, 15200, 15400, 15600, 15800, 16000, 16200, 16400, 16600, 16800, 17000,
			17200, 17400, 17600, 17800, 18000, 18200, 18400, 18600 };
	// 50 ms of 16-bit samples at 44.1 kHz; tones 16, 17 and 18 are start, end and repeat
	private static final int RATE = 44100, TONE = 2 * RATE / 20;
	/**
	 * Maps a tone index from 0 to 15 to its lowercase hex digit.
	 */
	private static final String HEX = "0123456789abcdef";

	/**
	 * LinkedHashMap keeps tracks in the order they first delivered data, so heard lists plays in
	 * order; every access locks the map, as the audio listener and the test may run on different
	 * threads.
	 */
	private final Map<AudioTrack, ByteArrayOutputStream> pcm = new LinkedHashMap<AudioTrack, ByteArrayOutputStream>();
	/**
	 * The media sources in the order they were set, locked the same way.
	 */
	private final List<DataSource> sounds = new ArrayList<DataSource>();

	@Before
	public void setUp() {
		Phone.setUp("192.168.1.1");
		JswUtil.bindedDevice = null;
		// Records each data source the phone's MediaPlayer is given; lastSound reads the newest.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			synchronized (sounds) {
				sounds.add(ds);
			}
			return new ShadowMediaPlayer.MediaInfo();
		});
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (pcm) {
				pcm.computeIfAbsent(track, t -> new ByteArrayOutputStream()).write(data, 0, data.length);
			}
		});
	}

	@After
	public void tearDown() {
		JswUtil.bindedDevice = null;
	}

	// ---- the phone's side: sounds, tones, clock

	/** The sound the phone's MediaPlayer was given last. */
	private DataSource lastSound() {
		synchronized (sounds) {
			// Throws if no sound was set yet, as the index is then -1.
			return sounds.get(sounds.size() - 1);
		}
	}

	private static DataSource sound(int raw) {
		// Builds the android.resource URI form for a raw resource, so DataSource equality can
		// compare it with what the screen set.
		return DataSource.toDataSource("android.resource://x.jsw.cam/" + raw);
	}

	/** What each play that ran to its end tone carried, in order: "low|high ssid/password". */
	private List<String> heard() {
		List<String> heard = new ArrayList<String>();
		synchronized (pcm) {
			for (ByteArrayOutputStream track : pcm.values()) {
				byte[] b = track.toByteArray();
				// The band is chosen by which start tone, index 16, is louder in the first 50 ms:
				// a low play has more power at LOW[16] than at HIGH[16]. A track shorter than one
				// tone counts as high.
				boolean low = b.length >= TONE && power(b, 0, LOW[16]) > power(b, 0, HIGH[16]);
				String hex = hex(b, low ? LOW : HIGH);
				// Plays still running, or cut off before their end tone, give null and are left
				// out, so the list grows only as plays complete.
				if (hex != null) {
					// The hex digits go to DataDecoder as ASCII bytes; decodeInfoType reads the
					// info type from them before decodeSSIDWiFi takes out the ssid and password.
					SSIDWiFiInfo info = DataDecoder.decodeSSIDWiFi(DataDecoder.decodeInfoType(hex.getBytes()), hex.getBytes());
					heard.add((low ? "low " : "high ") + info.ssid + "/" + info.pwd);
				}
			}
		}
		return heard;
	}

	/** Waits for n plays to finish and gives the first n. */
	private List<String> heard(int n) {
		List<List<String>> h = new ArrayList<List<String>>();
		// Each poll appends a fresh decode to h; add always returns true, so the condition is just
		// the size check on the newest list, which is then returned cut to n.
		Phone.waitFor(() -> h.add(heard()) && h.get(h.size() - 1).size() >= n);
		return h.get(h.size() - 1).subList(0, n);
	}

	// the digits between the start and the end tone, or null if the end tone was not played
	private static String hex(byte[] b, int[] freqs) {
		StringBuilder hex = new StringBuilder();
		// Starts at TONE to skip the start tone in the first slot; only whole 50 ms slots are
		// read, so a partial slot at the end is ignored.
		for (int at = TONE; at + TONE <= b.length; at += TONE) {
			int loudest = 0;
			// The loudest index over the whole band, control tones 16 to 18 included.
			for (int f = 1; f < freqs.length; ++f)
				if (power(b, at, freqs[f]) > power(b, at, freqs[loudest]))
					loudest = f;
			if (loudest == 17)
				return hex.toString();
			// Tone 18 repeats the digit before it, so digits 3, 3 arrive as tones 3 then 18.
			hex.append(loudest == 18 ? hex.charAt(hex.length() - 1) : HEX.charAt(loudest));
		}
		return null;
	}

	// Goertzel power of one tone's samples at the frequency
	private static double power(byte[] pcm, int offset, int freq) {
		// TONE is a byte count, 2 x 44100 / 20 = 4410, so the loop runs over TONE / 2 = 2205
		// samples; coeff is 2cos(2 pi f / RATE), about 1.68 for 4000 Hz.
		double coeff = 2 * Math.cos(2 * Math.PI * freq / RATE), s1 = 0, s2 = 0;
		for (int i = 0; i < TONE / 2; ++i) {
			// The low byte is masked to 0-255 and the high byte shifted up, and the short cast
			// gives the signed little-endian 16-bit sample.
			double s = (short) (pcm[offset + 2 * i] & 255 | pcm[offset + 2 * i + 1] << 8) + coeff * s1 - s2;
			s2 = s1;
			s1 = s;
		}
		// Squared magnitude of the bin after the last sample; it is only compared between
		// frequencies, never against a fixed level.
		return s1 * s1 + s2 * s2 - coeff * s1 * s2;
	}

	private static void idle(int seconds) {
		// Advances the main looper's clock by that many seconds, running the delayed work that
		// falls due on the way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	// ---- the screens

	private static ActivityController<MainActivity> main(String devData) {
		// Sets the static login flags, then opens MainActivity with a jsonData reply whose
		// dev_data is the given JSON array; DOOR lists one camera, [] none.
		JswUtil.isAp = false;
		JswUtil.isLogin = true;
		Intent it = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		it.putExtra("jsonData", "{\"result\":\"200\",\"userid\":\"7\",\"access_token\":\"t\","
				+ "\"user_data\":{\"username\":\"ann\",\"nickname\":\"Ann\"},\"dev_data\":" + devData + "}");
		return Robolectric.buildActivity(MainActivity.class, it).setup();
	}

	private static final String DOOR = "[{\"devid\":\"JSW100001\",\"remark\":\"Door\"}]";

	private static void drawer(MainActivity main, int position) {
		((ListView) main.findViewById(R.id.lv)).performItemClick(null, position, position);
	}

	private static ViewOfSettingWifiNew wizard(boolean smart) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ViewOfSettingWifiNew.class);
		// The smart extra selects the wizard's mode: false for sound, true for smart link.
		return Robolectric.buildActivity(ViewOfSettingWifiNew.class, it.putExtra("smart", smart)).setup().get();
	}

	private static int page(Activity a) {
		// The flipper's child index is the wizard's zero-based step, so page 1 is the second step
		// and 4 the wait.
		return ((ViewFlipper) a.findViewById(R.id.flipper)).getDisplayedChild();
	}

	/** The step's picture changes frame. */
	private static void animates(View img) {
		// Compared by identity: a new frame means the background object was replaced.
		Drawable first = img.getBackground();
		Phone.waitFor(() -> img.getBackground() != first);
	}

	/** Tapping help shows a page with this text. */
	private static void helpShows(View help, String text) {
		help.performClick();
		Dialog page = ShadowDialog.getLatestDialog();
		assertTrue(page.isShowing());
		// The text is also the failure message, so a missing text names itself.
		assertNotNull(text, Phone.find(page.getWindow().getDecorView(), text));
		page.dismiss();
	}

	private static String sent() {
		IoTManagerNative s = IoTManagerNative.last;
		// One string, so a single assert compares ssid, password, bssid, auth mode and whether
		// sending is on.
		return s.ssid + " " + s.password + " " + s.bssid + " " + s.authMode + " " + (s.sending ? "sending" : "stopped");
	}

	// ---- the wizard in sound mode

	@Test
	public void soundWizardTonesTheWifiAndMainPlaysTheBoundCameraThatShowsUp() throws Exception {
		// With no cameras, drawer item 3 shows only the Video_Unbind alert and starts nothing.
		MainActivity nobody = main("[]").get();
		drawer(nobody, 3);
		assertEquals(Phone.str(R.string.Video_Unbind), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertNull(shadowOf(nobody).getNextStartedActivity());

		JswUtil.bindedDevice = "JSW100001"; // as binding it left it
		ActivityController<MainActivity> mainScreen = main(DOOR);
		MainActivity main = mainScreen.get();
		drawer(main, 3);
		// With a camera, item 3 starts the wizard for a result with SOUND_CODE, in sound mode.
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ViewOfSettingWifiNew.class.getName(), asked.intent.getComponent().getClassName());
		assertEquals(MainActivity.SOUND_CODE, asked.requestCode);
		assertFalse(asked.intent.getBooleanExtra("smart", false));
		// Main is paused before the wizard is built, so it can later take the result and be
		// resumed through mainScreen.
		mainScreen.pause();
		ActivityController<ViewOfSettingWifiNew> wizard = Robolectric.buildActivity(ViewOfSettingWifiNew.class, asked.intent).setup();
		ViewOfSettingWifiNew w = wizard.get();

		assertEquals(Phone.str(R.string.setting_sound_step1_title), Phone.text(w, R.id.setting_sound_title));
		assertEquals(sound(R.raw.sound_help_setp1), lastSound());
		animates(w.findViewById(R.id.sound_step_1_img));
		helpShows(w.findViewById(R.id.help_step1), "Power on the camera and wait until it beeps.");
		// showNext(null) moves on as the button would; each step must set its own title and play
		// its own help sound.
		w.showNext(null);
		assertEquals(Phone.str(R.string.RootConfig_Sound_title), Phone.text(w, R.id.setting_sound_title));
		assertEquals(sound(R.raw.tip_en), lastSound());
		assertEquals(Phone.SSID, Phone.text(w, R.id.ssid_text));
		helpShows(w.findViewById(R.id.help_step2), "Enter the password of the Wi-Fi network the phone is on.");
		Phone.type(w, R.id.wifi_pwd, "secret123");
		w.showNext(null);
		assertEquals(Phone.str(R.string.setting_sound_step3_title), Phone.text(w, R.id.setting_sound_title));
		assertEquals(sound(R.raw.sound_help_setp3), lastSound());
		animates(w.findViewById(R.id.sound_step_3_img));
		w.showNext(null);
		assertEquals(Phone.str(R.string.setting_sound_step4_title), Phone.text(w, R.id.setting_sound_title));
		assertEquals(sound(R.raw.sound_help_setp4), lastSound());
		helpShows(w.findViewById(R.id.help_step4), "Hold the phone close to the camera and tap Send.");

		// Send: low band, 3 s, high band, round after round, while the bar fills in 30 s
		w.findViewById(R.id.sound_step_4_img).performClick();
		ProgressBar bar = w.findViewById(R.id.sound_step_4_pb);
		assertEquals(View.VISIBLE, bar.getVisibility());
		animates(w.findViewById(R.id.sound_step_4_img));
		assertEquals(Arrays.asList("low HomeNet/secret123", "high HomeNet/secret123"), heard(2));
		idle(10);
		// After 10 s the bar is part way, strictly between 0 and 30, so progress counts seconds up
		// to 30.
		assertTrue(bar.getProgress() > 0 && bar.getProgress() < 30);
		Phone.waitFor(Duration.ofSeconds(1), () -> bar.getProgress() == 30);
		heard(8); // five rounds end the send, and Send sends again
		// bSendVocie goes back to 0 when sending ends; the next tap plays again, raising the
		// finished plays to at least 11.
		Phone.waitFor(() -> w.bSendVocie == 0);
		w.findViewById(R.id.sound_step_4_img).performClick();
		heard(11);

		// step 5: 90 s countdown, the LAN refreshed each second; the bound camera answers
		w.showNext(null);
		assertEquals(Phone.str(R.string.setting_sound_step5_title), Phone.text(w, R.id.setting_sound_title));
		// The countdown starts at 90 and drops one per second of looper time: 90, then 89 below.
		assertEquals(Phone.str(R.string.setting_sound_step5_tip3, "90"), Phone.text(w, R.id.count_tv));
		assertEquals(sound(R.raw.add_device), lastSound());
		assertEquals(View.GONE, bar.getVisibility());
		animates(w.findViewById(R.id.sound_step_5_img));
		helpShows(w.findViewById(R.id.help_step5), "Wait for the camera to join the network. This can take a minute.");
		idle(1);
		assertEquals(Phone.str(R.string.setting_sound_step5_tip3, "89"), Phone.text(w, R.id.count_tv));
		// The bound camera showing up on the LAN finishes the wizard, clears bindedDevice and
		// returns its DevInfo with result code SOUND_CODE.
		Phone.waitFor(w::isFinishing);
		assertNull(JswUtil.bindedDevice);
		assertEquals(MainActivity.SOUND_CODE, shadowOf(w).getResultCode());
		DevInfo found = (DevInfo) shadowOf(w).getResultIntent().getSerializableExtra("devInfo");
		assertEquals("JSW100001 1 H264 G711", found.getDevId() + " " + found.getHkid() + " " + found.getVideotype() + " "
				+ found.getAudioType());

		// back on the main screen, which plays it
		wizard.pause();
		// Hands the wizard's result to main as a real return would, then resumes main;
		// battery_info turning visible shows main took up the returned camera.
		shadowOf(main).receiveResult(asked.intent, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		mainScreen.resume();
		wizard.stop().destroy();
		View battery = main.findViewById(R.id.battery_info);
		Phone.waitFor(Duration.ofSeconds(1), () -> battery.getVisibility() == View.VISIBLE);
		idle(1); // the destroyed wizard animates no more
		// After destroy, the step 5 picture keeps the same frame across real and looper time, so
		// its animation was stopped.
		View step5 = w.findViewById(R.id.sound_step_5_img);
		Drawable frame = step5.getBackground();
		Thread.sleep(700);
		idle(1);
		assertSame(frame, step5.getBackground());
	}

	@Test
	public void waitIgnoresOtherCamerasAndAtZeroOffersHelpOrANewTry() throws Exception {
		JswUtil.bindedDevice = "JSW100002"; // bound, but not the camera on the LAN
		ViewOfSettingWifiNew w = wizard(false);
		// Four showNext calls from step 1 reach step 5, the wait.
		for (int step = 1; step < 5; ++step)
			w.showNext(null);
		w.showPrevious(null); // back from the wait ends the countdown
		idle(3);
		// Coming back restarts the countdown from 90 instead of going on from where back stopped
		// it.
		assertEquals(Phone.str(R.string.setting_sound_step5_tip3, "90"), Phone.text(w, R.id.count_tv));
		w.showNext(null);
		Phone.waitFor(Duration.ofSeconds(1),
				() -> Phone.text(w, R.id.count_tv).equals(Phone.str(R.string.setting_sound_step5_tip3, "0")));
		// At 0 the wizard stays open; the failure dialog shows only after two more seconds.
		assertFalse(w.isFinishing());
		idle(2);
		Dialog tip = ShadowDialog.getLatestDialog();
		assertTrue(tip.isShowing());
		assertNotNull(Phone.find(tip.getWindow().getDecorView(), Phone.str(R.string.Video_Connecting_fail)));
		helpShows(tip.findViewById(R.id.help_step5), "Wait for the camera to join the network. This can take a minute.");
		assertFalse(tip.isShowing());

		// a new try: back to step 5 and out of time again; the other button goes to the Wi-Fi page
		w.showPrevious(null);
		w.showNext(null);
		Phone.waitFor(Duration.ofSeconds(1), tip::isShowing);
		// Video_Network_config closes the dialog and returns to page 1, the password step, without
		// finishing.
		Phone.find(tip.getWindow().getDecorView(), Phone.str(R.string.Video_Network_config)).performClick();
		assertFalse(tip.isShowing());
		assertEquals(1, page(w));
		assertFalse(w.isFinishing());
	}

	// ---- the wizard in smart mode

	@Test
	public void smartWizardSendsWithTheScannedAuthModeAndStopsOnLeaving() {
		// Two networks are scanned; only the entry whose SSID matches the phone's decides the auth
		// mode, here 9 for WPA and WPA2 PSK together.
		Phone.scan("Neighbour", "[WEP][ESS]", Phone.SSID, "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]");
		MainActivity main = main(DOOR).get();
		drawer(main, 4);
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(ViewOfSettingWifiNew.class.getName(), it.getComponent().getClassName());
		assertTrue(it.getBooleanExtra("smart", false));
		ActivityController<ViewOfSettingWifiNew> wizard = Robolectric.buildActivity(ViewOfSettingWifiNew.class, it).setup();
		ViewOfSettingWifiNew w = wizard.get();

		w.showNext(null);
		assertEquals(Phone.str(R.string.RootConfig_OneKey_title), Phone.text(w, R.id.setting_sound_title));
		assertEquals(Phone.str(R.string.RootConfig_OneKey_title), Phone.text(w, R.id.setwifi_btn));
		Phone.type(w, R.id.wifi_pwd, "secret123");
		w.findViewById(R.id.setwifi_btn).performClick();
		// Sent with the broadcast bssid and auth mode 9 from the matching entry, and the wizard
		// jumps to page 4, the wait.
		assertEquals("HomeNet secret123 FF:FF:FF:FF:FF:FF 9 sending", sent());
		assertEquals(4, page(w));
		assertEquals(Phone.str(R.string.setting_sound_step5_title), Phone.text(w, R.id.setting_sound_title));
		assertEquals(Phone.str(R.string.setting_sound_step5_tip3, "90"), Phone.text(w, R.id.count_tv));
		assertEquals(sound(R.raw.add_device), lastSound());
		w.showPrevious(null); // back from the wait stops sending
		assertEquals("HomeNet secret123 FF:FF:FF:FF:FF:FF 9 stopped", sent());
		// Sending again re-enters the wait; with bindedDevice null from setUp, any camera found
		// ends it, and leaving stops sending.
		w.findViewById(R.id.setwifi_btn).performClick();

		// with no binding pending, the first camera on the LAN ends the wait
		idle(1);
		Phone.waitFor(w::isFinishing);
		wizard.pause();
		assertEquals("HomeNet secret123 FF:FF:FF:FF:FF:FF 9 stopped", sent());
	}

	@Test
	public void authModeFollowsTheScannedCapabilities() {
		// Pairs of scanned capabilities and expected auth mode; the wizard and
		// ViewOfSettingSmartLink must both map each the same way, e.g. WPA and WPA2 PSK together
		// give 9, WPA2 PSK alone 7, no security 0.
		String[] modes = { "[WEP][ESS]", "0", "[WPA-PSK-TKIP][WPA2-PSK-CCMP]", "9", "[WPA2-PSK-CCMP]", "7", "[WPA-PSK-TKIP]",
				"4", "[WPA-EAP-CCMP][WPA2-EAP-CCMP]", "8", "[WPA2-EAP-CCMP]", "6", "[WPA-EAP-TKIP]", "3", "[ESS]", "0" };
		for (int i = 0; i < modes.length; i += 2) {
			Phone.scan(Phone.SSID, modes[i]);
			ViewOfSettingWifiNew w = wizard(true);
			// Two showNext calls in smart mode get past the password step, so the send has set
			// authMode.
			w.showNext(null);
			w.showNext(null);
			// The capability string is the message, naming the case that failed.
			assertEquals(modes[i], modes[i + 1], "" + IoTManagerNative.last.authMode);
			Robolectric.buildActivity(ViewOfSettingSmartLink.class).setup().get().findViewById(R.id.smartlink_ok).performClick();
			assertEquals(modes[i], modes[i + 1], "" + IoTManagerNative.last.authMode);
		}
	}

	// ---- Sound Wi-Fi from the device settings

	@Test
	public void soundWifiRefusesShortPasswordsElseTonesBothBandsForNinetySeconds() throws Exception {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), MainSettingActivity.class);
		Bundle bundle = new Bundle();
		// The camera's DevInfo, which MainSettingActivity reads from the devInfo extra.
		bundle.putSerializable("devInfo", new DevInfo("JSW100001", 1, "H264", "G711", 1));
		MainSettingActivity settings = Robolectric.buildActivity(MainSettingActivity.class, it.putExtras(bundle)).setup().get();
		settings.goSoundWifi(null);
		ViewOfSettingSoundWifi s = Phone.next(settings);
		assertEquals(Phone.SSID, Phone.text(s, R.id.ssid_text));
		View input = s.findViewById(R.id.sound_input_layout), sending = s.findViewById(R.id.sound_sending_layout);

		// A seven-character password is refused with a toast and the input stays; the
		// nine-character one below is accepted.
		Phone.type(s, R.id.wifi_pwd, "short12");
		s.setWifi(null);
		Phone.toast(Phone.str(R.string.RootConfig_Sound_ChangPassword_tooShort));
		assertEquals(View.VISIBLE, input.getVisibility());

		Phone.type(s, R.id.wifi_pwd, "secret123");
		s.setWifi(null);
		assertEquals(View.GONE, input.getVisibility());
		assertEquals(View.VISIBLE, sending.getVisibility());
		AnimationDrawable frames = (AnimationDrawable) s.findViewById(R.id.sound_sending).getBackground();
		assertTrue(frames.isRunning());
		assertEquals(Arrays.asList("low HomeNet/secret123", "high HomeNet/secret123"), heard(2));
		assertEquals(sound(R.raw.tip_en), lastSound());

		// Ninety seconds of looper time end the send: input shown again, animation stopped,
		// bSendVocie back to 0.
		idle(90);
		assertEquals(View.VISIBLE, input.getVisibility());
		assertEquals(View.GONE, sending.getVisibility());
		assertFalse(frames.isRunning());
		assertEquals(0, s.bSendVocie);
	}

	// ---- smart link

	@Test
	public void smartLinkSendsForNinetySecondsAndBackStops() {
		// Only WPA2 PSK is scanned for the phone's network, so auth mode 7 is expected.
		Phone.scan(Phone.SSID, "[WPA2-PSK-CCMP][ESS]");
		ViewOfSettingSmartLink s = Robolectric.buildActivity(ViewOfSettingSmartLink.class).setup().get();
		assertEquals(Phone.SSID, Phone.text(s, R.id.smart_ssid_text));
		View input = s.findViewById(R.id.sound_input_layout), sending = s.findViewById(R.id.sound_sending_layout);
		Phone.type(s, R.id.smart_wifi_pwd, "secret123");
		s.findViewById(R.id.smartlink_ok).performClick();
		assertEquals("HomeNet secret123 FF:FF:FF:FF:FF:FF 7 sending", sent());
		assertEquals(View.VISIBLE, sending.getVisibility());
		assertTrue(((AnimationDrawable) s.findViewById(R.id.sound_sending).getBackground()).isRunning());
		// Still sending at 89 s and stopped at 90 s: the send lasts exactly 90 seconds of looper
		// time.
		idle(89);
		assertEquals("HomeNet secret123 FF:FF:FF:FF:FF:FF 7 sending", sent());
		idle(1);
		assertEquals("HomeNet secret123 FF:FF:FF:FF:FF:FF 7 stopped", sent());
		assertEquals(View.VISIBLE, input.getVisibility());

		// A new send, then goBack: leaving must stop sending and finish the screen.
		s.findViewById(R.id.smartlink_ok).performClick();
		s.goBack(null);
		assertEquals("HomeNet secret123 FF:FF:FF:FF:FF:FF 7 stopped", sent());
		assertTrue(s.isFinishing());
	}
}
