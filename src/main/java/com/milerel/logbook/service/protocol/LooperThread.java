/*
 * Gives the calling thread a message loop: the constructor prepares its Looper, quit2 queues this
 * runnable, and loop blocks until that runnable stops the looper.
 */
package com.milerel.logbook.service.protocol;

import android.os.Handler;
import android.os.Looper;

public class LooperThread implements Runnable {

	private final Handler handler;
	private boolean running;

	/**
	 * Must be built on the thread that will call loop, and that thread must not already have a
	 * Looper.
	 */
	public LooperThread() {
		Looper.prepare();
		this.handler = new Handler();
		this.running = true;
	}

	public void loop() {
		Looper.loop();
	}

	public void quit2() {
		this.running = false;
		this.handler.post(this);
	}

	public boolean isRunning() {
		return this.running;
	}

	@Override
	public void run() {
		this.running = false;
		this.handler.getLooper().quit();
	}

}
