package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import com.solvivan.gba.gameboyadvancedemulator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/** Rules the emulator screen rests on: stored preferences, the restartable thread, the skip pattern. */
@RunWith(RobolectricTestRunner.class)
public class EmuRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	@Test
	public void preferencesReadNumbersStoredAsStringsAndKeepChoices() {
		// The layout editor and list preferences store numbers as strings.
		prefs.edit().putString(context.getString(R.string.pref_key_input_vpad_size_landscape), "-2")
				.putString(context.getString(R.string.pref_key_graphics_frame_size), "1.5")
				.putInt(context.getString(R.string.pref_key_audio_volume), 40).commit();
		assertEquals(-2, EmuPreferences.getInt(context, R.string.pref_key_input_vpad_size_landscape, 0));
		assertEquals(1.5f, EmuPreferences.getFloat(context, R.string.pref_key_graphics_frame_size, -1), 0);
		assertEquals(40, EmuPreferences.getInt(context, R.string.pref_key_audio_volume, 100));
		assertEquals(7, EmuPreferences.getInt(context, R.string.pref_key_graphics_aspect_ratio, 7));

		// Defaults never replace a stored choice.
		EmuActivity.setDefaultPreferences(context);
		assertEquals(-2, EmuPreferences.getInt(context, R.string.pref_key_input_vpad_size_landscape, 0));
		assertEquals(0, EmuPreferences.getInt(context, R.string.pref_key_graphics_aspect_ratio, 7));
		assertEquals(2.0f, EmuPreferences.getFloat(context, R.string.pref_key_other_ff_speed2, 0), 0);
		EmuPreferences.setFloat(context, R.string.pref_key_other_ff_speed2, 8.0f);
		EmuPreferences.setDefFloat(context, R.string.pref_key_other_ff_speed2, 2.0f);
		assertEquals(8.0f, EmuPreferences.getFloat(context, R.string.pref_key_other_ff_speed2, 0), 0);
	}

	@Test
	public void threadRestartsAndStopWaitsForTheLoop() throws Exception {
		AtomicInteger steps = new AtomicInteger();
		AtomicInteger stops = new AtomicInteger();
		int[] limit = {Integer.MAX_VALUE};
		EmuThread thread = new EmuThread(new EmuThread.Callback() {
			public void onEmulationThreadStart() {
			}

			public void onEmulationThreadStop() {
				stops.incrementAndGet();
			}

			public boolean runStep() {
				return steps.incrementAndGet() < limit[0];
			}
		});
		for (int run = 1; run <= 2; run++) {
			int before = steps.get();
			thread.start();
			for (int i = 0; i < 500 && steps.get() == before; i++) Thread.sleep(10);
			assertTrue(steps.get() > before);
			assertTrue(thread.isStarted() && thread.isAlive());
			thread.stop();
			assertFalse(thread.isStarted() || thread.isAlive());
			assertEquals(run, stops.get());
			int after = steps.get();
			Thread.sleep(20);
			assertEquals(after, steps.get());
		}
		// A step returning false ends the loop; the thread counts as started until stop().
		limit[0] = steps.get() + 3;
		thread.start();
		for (int i = 0; i < 500 && stops.get() < 3; i++) Thread.sleep(10);
		assertEquals(3, stops.get());
		assertEquals(limit[0], steps.get());
		assertTrue(thread.isStarted());
		assertFalse(thread.isAlive());
	}

	private static String pattern(FrameSkipHelper helper, int frames) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < frames; i++) {
			helper.onFrameStart();
			s.append(helper.shouldRenderFrame() ? 'R' : helper.isAtSpeedStep() ? 's' : '-');
		}
		return s.toString();
	}

	@Test
	public void frameSkipPatternFollowsPreferenceAndSpeed() {
		FrameSkipHelper helper = new FrameSkipHelper(context, new FrameLayout(context));
		prefs.edit().putString(context.getString(R.string.pref_key_graphics_frame_skip), "2").commit();
		helper.initialize(context, null);
		assertEquals("RssRssR", pattern(helper, 7));

		// At 4x only every fourth frame is a step with sound, and only steps are drawn.
		prefs.edit().putString(context.getString(R.string.pref_key_graphics_frame_skip), "0").commit();
		helper.initialize(context, null);
		helper.setSpeed(4.0f);
		assertEquals("R---R---R", pattern(helper, 9));
		helper.setSpeed(0.5f);
		helper.resetPattern();
		assertEquals("RRR", pattern(helper, 3));

		// Automatic skipping draws every frame while on time.
		prefs.edit().putString(context.getString(R.string.pref_key_graphics_frame_skip), "-2").commit();
		helper.initialize(context, null);
		assertEquals("RRRR", pattern(helper, 4));
	}
}
