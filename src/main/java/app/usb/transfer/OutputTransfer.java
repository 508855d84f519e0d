/*
 * Drives a downstream DataConsumer from a RecordingThread. startStream passes the stored format to
 * that consumer, starts it, and only then creates and starts the thread with the consumer
 * attached, so setCallback and setTransfer must both be called first. stopStream reverses the
 * order, ending and joining the thread before stopping the consumer.
 */
package app.usb.transfer;

import android.os.Handler;

import audio.AudioFormat;
import audio.ChainedTransfer;
import audio.DataConsumer;
import de.dalvarix.usbaudio.transfer.generic.impl.RecordingThread;

import java.io.IOException;

public class OutputTransfer implements ChainedTransfer {

	private final Handler handler;
	private RecordingThread thread;
	private AudioFormat callback;
	private DataConsumer transfer;

	public OutputTransfer(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void pauseStream() {
		// Pausing and resuming act on the consumer first, then on the thread.
		transfer.pause();
		thread.setPaused(true);
	}

	@Override
	public void startStream() throws IOException {
		transfer.setCallback(callback);
		transfer.start();
		thread = new RecordingThread(callback, transfer, handler);
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void resumeStream() {
		transfer.resume();
		thread.setPaused(false);
	}

	@Override
	public void stopStream() {
		thread.setPaused(false);
		thread.requestStop();
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		thread = null;
		transfer.stop();
	}

	@Override
	public void setCallback(AudioFormat format) {
		callback = format;
	}

	@Override
	public void setTransfer(DataConsumer transfer) {
		this.transfer = transfer;		
	}

}
