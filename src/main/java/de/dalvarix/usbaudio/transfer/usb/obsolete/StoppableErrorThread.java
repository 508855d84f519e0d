/*
 * Base thread with a volatile running flag, and an error reporter that prints a fixed line plus
 * the message to standard error.
 */
package de.dalvarix.usbaudio.transfer.usb.obsolete;

public class StoppableErrorThread extends Thread
{
	protected volatile boolean running;


	protected void reportError(String error) {
		System.err.println("Error occurred!!!!");
		System.err.println(error);
	}

	public void requestStop()
	{
		running = true;
	}
}
