/*
 * start and stop are guarded by the object's lock and by the volatile running flag. The worker
 * calls onEmulationThreadStart, loops on runStep, then calls onEmulationThreadStop on its own
 * thread before ending.
 */
package com.dormevex.common;

/**
 * Runs the callback's steps on a worker thread until stop() or a step returns false. Each start()
 * makes a new thread, so the loop can be started again after stop().
 */
public class EmuThread {
	public interface Callback {
		void onEmulationThreadStart();
		void onEmulationThreadStop();
		boolean runStep();
	}

	private final Callback callback;
	private Thread thread = null;
	private volatile boolean running = false;

	public EmuThread(Callback callback) {
		this.callback = callback;
	}

	public synchronized void start() {
		// A second start while a thread exists is ignored.
		if (thread != null) return;
		running = true;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				callback.onEmulationThreadStart();
				// running is re-read after each step, so stop takes effect once the current step
				// returns, and runStep returning false ends the loop from inside.
				while (running && callback.runStep()) {
				}
				callback.onEmulationThreadStop();
			}
		});
		thread.start();
	}

	/**
	 * Ends the loop and waits until the thread has finished.
	 */
	public void stop() {
		Thread t;
		// The thread is cleared under the lock but joined outside it, so isStarted and isAlive
		// stay callable while waiting; interrupts are swallowed and the join retried until the
		// thread is dead.
		synchronized (this) {
			t = thread;
			thread = null;
			running = false;
		}
		while (t != null && t.isAlive()) {
			try {
				t.join();
			} catch (InterruptedException e) {
			}
		}
	}

	public synchronized boolean isStarted() {
		return thread != null;
	}

	public synchronized boolean isAlive() {
		return thread != null && thread.isAlive();
	}
}
