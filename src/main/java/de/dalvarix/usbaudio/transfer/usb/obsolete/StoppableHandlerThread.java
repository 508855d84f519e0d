/*
 * Base thread that posts status strings to a Handler held in a protected field, plus a volatile
 * running flag.
 */
package de.dalvarix.usbaudio.transfer.usb.obsolete;

import android.os.Handler;
import android.os.Message;

public class StoppableHandlerThread extends Thread
{
	protected Handler handler;

	protected volatile boolean running;

	protected void sendStatus(String s)
	{
		// The handler is never assigned here, so a subclass must set it before sendStatus runs.
		Message msg = handler.obtainMessage();
		msg.obj = s;
		handler.sendMessage(msg);
	}

	public void requestStop()
	{
		running = true;
	}
}
