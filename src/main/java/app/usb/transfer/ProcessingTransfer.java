/*
 * Consumer end of a chain: start builds an IsoStreamThread from the source device, channel info,
 * ChannelSelector, TransferFactory, buffer size and the stored format, and byte and float writes
 * are forwarded to it. Every method except setCallback and start needs a running thread, and
 * setCallback has to come first so the thread gets the format.
 */
package app.usb.transfer;

import android.os.Handler;

import audio.AudioFormat;
import audio.ChannelInfo;
import audio.DataConsumer;
import de.dalvarix.usbaudio.transfer.generic.impl.IsoStreamThread;
import usb.device.UsbDeviceBase;

import java.io.IOException;

public class ProcessingTransfer implements DataConsumer {
	
	private final Handler handler;
	private final UsbDeviceBase source;
	private final ChannelInfo sink;
	private final ChannelSelector stage;
	private final TransferFactory mode;
	private final int bufferSize;
	private IsoStreamThread thread;
	private AudioFormat callback;

	public ProcessingTransfer(UsbDeviceBase source, ChannelInfo sink, ChannelSelector stage, TransferFactory mode, int bufferSize, Handler handler) {
		this.source = source;
		this.sink = sink;
		this.stage = stage;
		this.mode = mode;
		this.bufferSize = bufferSize;
		this.handler = handler;
	}

	@Override
	public void stop() {
		// Unpause, request stop and wait; the reference is cleared even if the wait is
		// interrupted, so start must run again before more writes.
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
		thread = new IsoStreamThread(source, callback, sink, stage, mode, bufferSize, handler);
		// Daemon, so it does not keep the JVM alive at exit.
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void setCallback(AudioFormat format) {
		this.callback = format;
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
