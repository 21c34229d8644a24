/*
 * The emulation thread calls onFrameStart before each engine frame and reads shouldRenderFrame and
 * isAtSpeedStep. It then calls onFrameDone with the engine's result, which updates the stats and
 * sleeps until the next slot. nextTime is an absolute schedule advanced one period per frame, so
 * short oversleeps are made up later. resetPattern and setSpeed restart that schedule.
 */
package com.dormevex.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solvivan.gba.gameboyadvancedemulator.R;

/**
 * Paces the emulation thread at 60 frames per second times the speed, or by the sound output's queue
 * while sound plays. Above normal speed only every speed-th frame is a speed step that makes sound and
 * may be drawn. The frame-skip preference n >= 0 skips n steps after each drawn one; n < 0 skips only
 * while running late, at most -n steps in a row. The stats overlay shows drawn/emulated frames per second.
 */
public class FrameSkipHelper {
	private static final long NANOS_PER_FRAME = 1000000000L / 60;
	/**
	 * Eight frames, about 133 ms: falling further behind drops the backlog instead of racing to
	 * catch up.
	 */
	private static final long MAX_LAG_NANOS = NANOS_PER_FRAME * 8;
	private static final int QUEUE_FRAMES = 3;

	private EmuAudio audio = null;
	private int frameSkip = -1;
	private volatile float speed = 1.0f;
	private long frameCount = 0;
	private long steps = 0;
	private int skipped = 0;
	private boolean atSpeedStep = true;
	private boolean render = true;
	private boolean late = false;
	private long nextTime = 0;
	private long statsTime = 0;
	private int statsFrames = 0;
	private int statsRendered = 0;
	private TextView statsView;

	public FrameSkipHelper(Context context, FrameLayout rootView) {
		statsView = new TextView(context);
		statsView.setTextColor(Color.argb(0xE0, 192, 192, 192));
		statsView.setVisibility(View.GONE);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		rootView.addView(statsView, params);
	}

	public static void setDefaultPreferences(Context context) {
		EmuPreferences.setDefInt(context, R.string.pref_key_graphics_frame_skip, -1);
	}

	public void initialize(Context context, EmuAudio audio) {
		this.audio = audio;
		frameSkip = EmuPreferences.getInt(context, R.string.pref_key_graphics_frame_skip, -1);
		resetPattern();
	}

	public void resetPattern() {
		frameCount = 0;
		steps = 0;
		skipped = 0;
		late = false;
		nextTime = 0;
		statsTime = 0;
		if (audio != null) {
			audio.syncPosition();
			audio.takeWriteNanos();
		}
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
		if (audio != null) audio.setSpeed(speed);
		nextTime = 0;
	}

	public void onFrameStart() {
		// At speed 3, frames 0, 3, 6 and so on are speed steps; the int cast makes 2.5 behave like
		// 2.
		atSpeedStep = speed <= 1.0f || frameCount % (int) speed == 0;
		frameCount++;
		render = false;
		if (atSpeedStep) {
			// Skip 2 draws steps 0, 3 and 6. Skip -2 draws while on time, and while late draws
			// only after two skipped steps in a row.
			render = (frameSkip >= 0) ? steps % (frameSkip + 1) == 0 : !late || skipped >= -frameSkip;
			steps++;
			skipped = render ? 0 : skipped + 1;
		}
	}

	public boolean shouldRenderFrame() {
		return render;
	}

	public boolean isAtSpeedStep() {
		return atSpeedStep;
	}

	public void onFrameDone(int engineResult) {
		statsFrames++;
		// Bit 0 of a positive result counts as a drawn frame for the stats.
		if (engineResult > 0 && (engineResult & 1) != 0) statsRendered++;
		long now = System.nanoTime();
		if (now - statsTime >= 1000000000L) {
			// The first pass only starts the clock, as statsTime 0 means no earlier mark.
			if (statsTime != 0) updateStats(statsRendered + "/" + statsFrames + " fps");
			statsTime = now;
			statsFrames = 0;
			statsRendered = 0;
		}

		// 16,666,666 ns at speed 1, and half that at speed 2.
		long period = (long) (NANOS_PER_FRAME / speed);
		nextTime = (nextTime == 0) ? now + period : nextTime + period;
		long wait = nextTime - now;
		// Time spent blocked writing sound is the output pacing us, not the emulation running late.
		late = wait + ((audio != null) ? audio.takeWriteNanos() : 0) < -period;
		// For example, 200 ms late is past the limit, so the schedule restarts from now and this
		// frame does not sleep.
		if (wait < -MAX_LAG_NANOS) {
			nextTime = now;
			wait = 0;
		}
		if (audio != null && audio.isActive()) {
			// Sound is the clock: wait while more than QUEUE_FRAMES frames of it are queued, or run up
			// to QUEUE_FRAMES frames ahead of the schedule to fill the queue.
			long frameSamples = audio.getFrameSamples();
			// With 800 samples per frame and 4000 queued, (4000 - 2400) * 16.67 ms / 800 gives
			// about 33 ms of sleep. With 1000 queued the result is negative, and the sleep falls
			// to whatever remains of wait minus three periods.
			long audioWait = (audio.getQueuedSamples() - frameSamples * QUEUE_FRAMES) * NANOS_PER_FRAME / frameSamples;
			// Moving the schedule out keeps later frames from treating the sound wait as lag to
			// make up.
			if (audioWait > wait) nextTime = now + audioWait;
			wait = Math.max(audioWait, wait - period * QUEUE_FRAMES);
		}
		if (wait > 0) sleepNanos(wait);
	}

	public void sleepNanos(long nanos) {
		try {
			// Thread.sleep takes whole milliseconds plus leftover nanoseconds, and an interrupt
			// simply ends the sleep early.
			Thread.sleep(nanos / 1000000L, (int) (nanos % 1000000L));
		} catch (InterruptedException e) {
		}
	}

	private void updateStats(final String text) {
		// Posted because onFrameDone runs on the emulation thread, while the view may only be
		// changed on the UI thread.
		statsView.post(new Runnable() {
			@Override
			public void run() {
				statsView.setText(text);
			}
		});
	}

	public void showStats() {
		statsView.setVisibility(View.VISIBLE);
	}

	public void hideStats() {
		statsView.setVisibility(View.GONE);
	}
}
