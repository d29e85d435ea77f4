/*
 * Turns a string of hex digits into a sequence of 50 ms sine tones and plays them through an
 * AudioTrack. play maps each digit to a frequency, brackets the sequence with start and end tones,
 * and writes it on a new thread while the caller waits. The thread field is shared with stop():
 * each loop checks it between tones, so clearing or replacing it ends the old playback.
 */
package voice.encoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import voice.Util;

/**
 * Plays hex-digit data as tones, one tone per symbol, on a thread of its own. Of the 19
 * frequencies set, digits 0 to 15 use the first 16; the last three mark the start, the end, and a
 * digit equal to the one before it, so that a run of equal digits can be told apart.
 */
public class VoicePlayer
{
	static final int SAMPLE_RATE = 44100;
	// 50 ms per symbol
	static final int TONE_SAMPLES = SAMPLE_RATE / 20;
	static final int START = 16;
	static final int END = 17;
	static final int REPEAT = 18;
	private int[] freqs;
	// The thread that is playing; play() replaces it and stop() clears it, which ends the old one
	private volatile Thread thread;

	public void setFreqs(int[] freqs)
	{
		this.freqs = freqs;
	}

	/**
	 * Plays the data playCount times with the frequencies set at this call, each round followed by
	 * muteInterval ms of silence, and ends any playing before. Returns when it has played or stop()
	 * has ended it: the callers time their pauses from the end of a play, and the wizard plays the
	 * other band right after one.
	 */
	public void play(byte[] data, final int playCount, final int muteInterval)
	{
		// One slot per digit plus the start and end tones; freqs needs at least 19 entries and
		// data only hex digits.
		final int[] tones = new int[data.length + 2];
		tones[0] = freqs[START];
		int last = -1;
		for (int i = 0; i < data.length; ++i)
		{
			int symbol = Util.hexChar2Int(data[i]);
			// After a repeat marker last is reset, so "0001" plays 0, REPEAT, 0, 1 and no two
			// neighbouring tones are equal.
			if (symbol == last)
			{
				tones[i + 1] = freqs[REPEAT];
				last = -1;
			}
			else
			{
				tones[i + 1] = freqs[symbol];
				last = symbol;
			}
		}
		tones[data.length + 1] = freqs[END];
		Thread playing = new Thread()
		{
			@Override
			public void run()
			{
				AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
								AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
				track.play();
				// Each 16-bit mono sample takes two bytes, so 1000 ms of silence is 88200 bytes.
				byte[] mute = new byte[2 * (SAMPLE_RATE * muteInterval / 1000)];
				// Checked each round and each tone, so stop() or a newer play() ends this loop
				// within one tone.
				for (int round = 0; (round < playCount) && (thread == this); ++round)
				{
					for (int i = 0; (i < tones.length) && (thread == this); ++i)
						writeTone(track, tones[i]);
					// Also lets the last tone play out before release() cuts the track
					track.write(mute, 0, mute.length);
				}
				track.stop();
				track.release();
			}
		};
		// Set before start so the new thread passes its own check and any older thread fails it.
		thread = playing;
		playing.start();
		try
		{
			// If the caller is interrupted, play returns at once while the tones go on.
			playing.join();
		}
		catch (InterruptedException e)
		{
		}
	}

	public void stop()
	{
		thread = null;
	}

	// 16-bit little-endian PCM of a sine at the frequency
	private static void writeTone(AudioTrack track, int freq)
	{
		byte[] pcm = new byte[2 * TONE_SAMPLES];
		for (int i = 0; i < TONE_SAMPLES; ++i)
		{
			// Each tone starts at phase zero, at 80% of full scale to leave headroom.
			short sample = (short)(Math.sin(2 * Math.PI * freq * i / SAMPLE_RATE) * 0.8 * Short.MAX_VALUE);
			pcm[2 * i] = (byte)sample;
			pcm[2 * i + 1] = (byte)(sample >> 8);
		}
		track.write(pcm, 0, pcm.length);
	}
}
