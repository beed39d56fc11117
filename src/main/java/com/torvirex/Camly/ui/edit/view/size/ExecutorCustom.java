/*
 * Runs posted Runnables one at a time on a single background HandlerThread. start must come before
 * addRunnable and removeRunnable, which otherwise throw IllegalArgumentException. stop quits the
 * thread and clears the handler, and a later start builds a fresh thread.
 */
package com.torvirex.Camly.ui.edit.view.size;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

public class ExecutorCustom {
	public static final String TAG = "ExecutorCustom";

	private Handler handlerAsynch;
	private HandlerThread handlerThread;

	/**
	 * delay is in milliseconds, counted from this call.
	 */
	public void addRunnable(Runnable runnable, int delay) {
		if (handlerAsynch == null) {
			Log.e(TAG, "addRunnable : Executor not start");
			throw new IllegalArgumentException("Executor not started");
		}
		if (runnable == null) {
			Log.d(TAG, "addRunnable : Runnable is null - nothing started");
		}
		handlerAsynch.postDelayed(runnable, delay);
	}

	public void removeRunnable(Runnable runnable) {
		if (handlerAsynch == null) {
			Log.e(TAG, "addRunnable : Executor not start");
			throw new IllegalArgumentException("Executor not started");
		}
		if (runnable == null) {
			Log.d(TAG, "addRunnable : Runnable is null - nothing removed");
		}
		handlerAsynch.removeCallbacks(runnable);
	}

	public boolean isStarted() {
		return handlerAsynch != null;
	}

	public void start() {
		if (handlerAsynch != null) {
			Log.w(TAG, "start : Executor already started");
		}
		else {
			handlerThread = new HandlerThread(TAG, android.os.Process.THREAD_PRIORITY_BACKGROUND);
			handlerThread.start();
			Looper looper = handlerThread.getLooper();
			handlerAsynch = new Handler(looper);
		}
	}

	public void stop() {
		if (handlerAsynch == null) {
			Log.d(TAG, "stop : Executor not started");
			return;
		}
		// Quitting the looper discards runnables still waiting, so queued work posted before stop
		// never runs.
		handlerThread.quit();
		handlerAsynch = null;
	}
}
