/*
 * Receives the start and end of a recognition, with volume, status and content.
 */
package voice.decoder;

public abstract interface VoiceRecognizerListener {

	public abstract void onRecognizeEnd(float volume, int status, String content);

	public abstract void onRecognizeStart(float volume);

}
