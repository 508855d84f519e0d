/*
 * Sits mid-chain: as a DataConsumer it hands byte and float writes to a FloatPipeThread, and as a
 * ChainedTransfer it drives the downstream consumer set by setTransfer. The expected order is
 * setCallback, then start to build the pipe thread, then startStream; setCallback also initialises
 * the FilterInterface from the format's filter parameter.
 */
package app.usb.transfer;

import android.os.Handler;

import de.dalvarix.usbaudio.library.FilterInterface;
import de.dalvarix.usbaudio.transfer.generic.impl.FloatPipeThread;

import audio.AudioFormat;
import audio.ChainedTransfer;
import audio.DataConsumer;

import java.io.IOException;

public class FilteredTransfer implements DataConsumer, ChainedTransfer {

	private final Handler handler;
	private FloatPipeThread thread;
	private AudioFormat callback;

	private final FilterInterface filter;
	private final int channels;
	private DataConsumer transfer;

	public FilteredTransfer(Handler handler, int channels) {
		this.handler = handler;
		this.channels = channels;
		filter = new FilterInterface();
	}

	@Override
	public void setCallback(AudioFormat format) {
		callback = format;
		filter.init(format.getFilterParameter());
	}

	@Override
	public void stop() {
		// Unpauses, asks the thread to stop and waits for it. An interrupted wait is only printed,
		// and the reference is cleared regardless, so start must run again before any write.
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
	public void pauseStream() {
		// Stream methods switch the pipe's active flag and act on the downstream consumer, while
		// pause and resume toggle a separate paused flag.
		transfer.pause();
		thread.setActive(false);
	}

	@Override
	public void start() throws IOException {
		thread = new FloatPipeThread(callback, channels, handler);
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void startStream() throws IOException {
		// Gives the downstream consumer the same format before starting it; needs setTransfer and
		// start to have run, since both transfer and thread are dereferenced.
		transfer.setCallback(callback);
		transfer.start();
		thread.setActive(true);
	}

	@Override
	public void resumeStream() {
		transfer.resume();
		thread.setActive(true);
	}

	@Override
	public void stopStream() {
		transfer.stop();
		thread.setActive(false);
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
		thread.consumeBytes(buffer, offset, readChunkSize);
	}

	@Override
	public void setTransfer(DataConsumer transfer) {
		this.transfer = transfer;
	}

}
