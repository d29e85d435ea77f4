/*
 * Plays a three-symbol string through VoicePlayer under Robolectric and collects every PCM byte
 * written to AudioTrack. For each tone slot, it finds which of the 19 frequencies has the highest
 * Goertzel power.
 */
package voice.encoder;

import static org.junit.Assert.*;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class VoicePlayerTest {
	/**
	 * The index in this table is the symbol the test expects, spaced 200 Hz apart. For example,
	 * index 16 is 15000 + 16 * 200 = 18200 Hz.
	 */
	private static final int[] FREQS = { 15000, 15200, 15400, 15600, 15800, 16000, 16200, 16400, 16600, 16800, 17000,
			17200, 17400, 17600, 17800, 18000, 18200, 18400, 18600 };

	@Test
	public void playsEachSymbolAsItsToneBetweenStartAndEnd() throws Exception {
		final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				synchronized (pcm) {
					pcm.write(data, 0, data.length);
				}
			}
		});
		VoicePlayer player = new VoicePlayer();
		player.setFreqs(FREQS);
		player.play("0ff".getBytes(), 1, 100);

		// start, 0, f, repeat, end, then 100 ms of silence
		int[] expected = { 16, 0, 15, 18, 17 };
		// Each tone is TONE_SAMPLES 16-bit samples, which is two bytes per sample.
		int toneBytes = 2 * VoicePlayer.TONE_SAMPLES;
		// The total is five tones plus 4410 two-byte samples of silence.
		int total = expected.length * toneBytes + 2 * 4410;
		byte[] out = new byte[0];
		// Playback writes from another thread, so the test polls every 50 ms for up to 100 rounds,
		// about 5 s. It copies under the same lock the listener writes under.
		for (int wait = 0; wait < 100 && out.length < total; ++wait) {
			Thread.sleep(50);
			synchronized (pcm) {
				out = pcm.toByteArray();
			}
		}
		assertEquals(total, out.length);
		for (int t = 0; t < expected.length; ++t) {
			int loudest = 0;
			for (int f = 1; f < FREQS.length; ++f)
				if (power(out, t * toneBytes, FREQS[f]) > power(out, t * toneBytes, FREQS[loudest]))
					loudest = f;
			assertEquals("tone " + t, expected[t], loudest);
		}
		// The silence after the last tone must have exactly zero power.
		assertEquals(0, power(out, expected.length * toneBytes, FREQS[0]), 0);
	}

	// Goertzel power of one tone's worth of 16-bit little-endian samples at the frequency
	private static double power(byte[] pcm, int offset, int freq) {
		double coeff = 2 * Math.cos(2 * Math.PI * freq / VoicePlayer.SAMPLE_RATE);
		double s1 = 0, s2 = 0;
		for (int i = 0; i < VoicePlayer.TONE_SAMPLES; ++i) {
			// The low byte is masked to stop sign extension. The high byte keeps its sign when
			// shifted, which gives a signed little-endian sample.
			short sample = (short) (pcm[offset + 2 * i] & 255 | pcm[offset + 2 * i + 1] << 8);
			double s = sample + coeff * s1 - s2;
			s2 = s1;
			s1 = s;
		}
		// This is the squared magnitude at freq, computed from the last two filter states.
		return s1 * s1 + s2 * s2 - coeff * s1 * s2;
	}
}
