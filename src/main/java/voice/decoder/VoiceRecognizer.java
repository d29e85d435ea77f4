/*
 * Wraps a native audio recognizer. The constructors pass a sample rate, 44100 Hz by default, to
 * native init. start() hands the native side the minimum AudioRecord buffer size for mono 16-bit
 * PCM at that rate. Pausing, stopping, the stop check and frequency setting are native too.
 */
package voice.decoder;

import android.media.AudioFormat;
import android.media.AudioRecord;

public class VoiceRecognizer {
	public static final int Status_ECCError = -2;
	public static final int Status_NotEnoughSignal = 100;
	public static final int Status_NotHeaderOrTail = 101;
	public static final int Status_RecogCountZero = 105;
	public static final int Status_Success = 0;
	private VoiceRecognizerListener listener;
	private int sampleRate = 44100;

	public VoiceRecognizer() {
		init(this.sampleRate);
	}

	public VoiceRecognizer(int sampleRate) {
		this.sampleRate = sampleRate;
		init(sampleRate);
	}

	private native void init(int sampleRate);

	private native void start(int bufferSize);

	/**
	 * Forwards to the listener when one is set; with none set, the result is dropped.
	 */
	public void onRecognizeEnd(float volume, int status, String content) {
		if (this.listener != null) {
			this.listener.onRecognizeEnd(volume, status, content);
		}
	}

	public void onRecognizeStart(float volume) {
		if (this.listener != null) {
			this.listener.onRecognizeStart(volume);
		}
	}

	public void setListener(VoiceRecognizerListener listener) {
		this.listener = listener;
	}

	public void start() {
		start(AudioRecord.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT));
	}

	public native boolean isStopped();

	public native void pause(int time);

	public native void setFreqs(int[] freqs);

	public native void stop();
}
