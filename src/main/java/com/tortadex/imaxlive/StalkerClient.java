/*
 * Runs a StalkerThread on its own Java thread. start makes a fresh worker each time, isRunning
 * checks that thread, and stop asks the worker to stop and then waits for it.
 */
package com.tortadex.imaxlive;

import android.content.Context;

public class StalkerClient {
	
	Context context;
	StalkerThreadListener listener;
	Thread thread;
	StalkerThread sthread;
	
	public StalkerClient (Context context, StalkerThreadListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	public void start () {
		sthread = new StalkerThread(context, listener);
		thread = new Thread(sthread);
		thread.start();		
	}
	
	public boolean isRunning() {
		if (thread == null) {
			return false;
		}
		
		return thread.isAlive();
	}

	/**
	 * Needs start to have run first, because sthread stays null until then.
	 */
	public void stop () {
		try {
			sthread.stop();
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
