// Stand-in for the native audio output and time-stretch library (not served by any registry here)
package com.dormevex.audioengine;

import java.nio.ByteBuffer;

/**
 * Plays nothing: written buffers count as queued until the time they would take to play has passed.
 * The stretcher leaves the sound as it is.
 */
public class AudioEngine {
	private static int bytesPerSecond = 1;
	private static boolean playing = false;
	private static long clock = 0;
	private static long queuedNanos = 0;
	private static long bufferNanos = 0;

	public static synchronized boolean openOutput(int sampleRate, int channels, int bufferCount) {
		bytesPerSecond = sampleRate * channels * 2;
		queuedNanos = 0;
		return true;
	}

	public static void closeOutput() {
		stop();
	}

	private static void drain() {
		long now = System.nanoTime();
		if (playing) queuedNanos = Math.max(0, queuedNanos - (now - clock));
		clock = now;
	}

	public static synchronized void play() {
		drain();
		playing = true;
	}

	public static synchronized void pause() {
		drain();
		playing = false;
	}

	public static synchronized void stop() {
		playing = false;
		queuedNanos = 0;
	}

	public static synchronized void flush() {
		queuedNanos = 0;
	}

	public static void setVolume(int volume) {
	}

	public static synchronized void write(ByteBuffer buf, int bytes) {
		drain();
		bufferNanos = bytes * 1000000000L / bytesPerSecond;
		queuedNanos += bufferNanos;
	}

	public static synchronized int getBufferingCount() {
		drain();
		return (bufferNanos > 0) ? (int) ((queuedNanos + bufferNanos - 1) / bufferNanos) : 0;
	}

	public static void audioStretchOpen(int channels, int sampleRate) {
	}

	public static void audioStretchClose() {
	}

	public static void audioStretchSetStretch(float factor) {
	}

	public static int audioStretchProcess(int channels, byte[] buf, int bytes) {
		return bytes;
	}

	public static int audioStretchProcessDirect(int channels, ByteBuffer buf, int bytes) {
		return bytes;
	}
}
