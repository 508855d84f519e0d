/*
 * Counts outstanding asynchronous actions so a caller can block until all have finished: each
 * action calls increment() before it starts and decrement() when it ends, and waitUntilIdle()
 * sleeps on this object's monitor until the count returns to zero.
 */
package com.torlemex.musicbox.proxies;

import android.util.Log;

public class ActionCounter {
	private String logTag;
	private int count = 0;
	
	public ActionCounter( String logTag) {
		this.logTag = logTag;
	}

	synchronized void decrement()
	{
		// A decrement below zero only prints a stack trace; the count stays negative and nothing
		// is notified.
		if (--count >= 0) {
			if ( count == 0)
				notify();
		} else {
			try {
				throw new NumberFormatException();
			} catch( Exception e) {
				e.printStackTrace();
			}
		}
	}

	synchronized void increment()
	{
		++count;
	}

	synchronized void waitUntilIdle()
	{
		if ( count == 0)
			return;
		Log.d( "ActionCounter", logTag + "wait: counter " + count);
		boolean interrupted = false;
		while ( count > 0) {
			try {
				wait();
			} catch (InterruptedException e) {
				interrupted = true;
				e.printStackTrace();
			}
		}
		if (interrupted)
			Thread.currentThread().interrupt();
		Log.d("ActionCounter", logTag + "after wait: counter " + count);
	}
}
