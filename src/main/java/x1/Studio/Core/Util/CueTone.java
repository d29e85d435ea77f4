/*
 * Plays one MediaPlayer clip per wizard step and keeps at most one player alive. playingStep
 * records which step the current player belongs to, so stopping and replacing it can be tied to a
 * step number.
 */
package x1.Studio.Core.Util;

import android.content.Context;
import android.media.MediaPlayer;

import x.jsw.cam.R;

/**
 * 配网向导各步骤的提示音，按步骤号播放；同一时间只放一段
 */
public class CueTone {

	private Context context;
	private MediaPlayer player;
	private int playingStep;

	public CueTone(Context context) {
		this.context = context;
	}

	/**
	 * Stops the sound still playing, then plays the one of step.
	 */
	public void playKeySound(int step) {
		// Passing playingStep always matches the current clip, so any earlier clip is stopped and
		// released before player is overwritten.
		stopKeySound(playingStep);
		player = MediaPlayer.create(context, soundOf(step));
		playingStep = step;
		player.start();
	}

	/**
	 * Stops the sound of step if it is the one playing.
	 */
	public void stopKeySound(int step) {
		// A step that is not the one playing is ignored, so a late stop from an earlier step
		// cannot cut off the next step's clip.
		if (player != null && step == playingStep) {
			player.stop();
			player.release();
			player = null;
		}
	}

	// 1 打开设备, 2 输入 Wi-Fi（按语言）, 3 准备, 4 发送声波, 5 等设备上线
	private int soundOf(int step) {
		switch (step) {
		case 1:
			return R.raw.sound_help_setp1;
		case 2:
			return JswUtil.isZh(context) == "zh-cn" ? R.raw.tip2 : R.raw.tip_en;
		case 3:
			return R.raw.sound_help_setp3;
		case 4:
			return R.raw.sound_help_setp4;
		default:
			return R.raw.add_device;
		}
	}
}
