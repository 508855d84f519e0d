/*
 * Hands incoming bytes and floats to a PlaybackThread that start creates from the stored format
 * and buffer size, as a daemon so it does not keep the JVM alive. setCallback must precede start,
 * since the format is read only when the thread is built, and every method other than setCallback
 * and start needs start to have run.
 */
package app.usb.transfer;

import android.os.Handler;

import audio.AudioFormat;
import audio.DataConsumer;
import de.dalvarix.usbaudio.transfer.generic.impl.PlaybackThread;

import java.io.IOException;

public class InputTransfer implements DataConsumer {
	
	private final int bufferSize;
	private final Handler handler;
	private AudioFormat callback;
	private PlaybackThread thread;

	public InputTransfer(int bufferSize, Handler handler) {
		this.bufferSize = bufferSize;
		this.handler = handler;
	}

	@Override
	public void stop() {
		// Unpause, request stop and join; the reference is dropped even if the join is
		// interrupted.
		thread.setPaused(false);
		thread.requestStop();
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		thread = null;
	}

	@Override
	public void start() throws IOException {
		thread = new PlaybackThread(callback, bufferSize, handler);
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void setCallback(AudioFormat format) {
		callback = format;
	}

	@Override
	public void writeFloats(float[] floatData, int offset, int writeChunkSize) throws IOException {
		thread.writeFloats(floatData, offset, writeChunkSize);
	}

	@Override
	public void pause() {
		thread.setPaused(true);
	}

	@Override
	public void resume() {
		thread.setPaused(false);
	}

	@Override
	public void writeBytes(byte[] buffer, int offset, int readChunkSize) throws IOException {
		thread.writeData(buffer, offset, readChunkSize);
	}

}
