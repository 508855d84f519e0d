/*
 * Consumer that starts a WavRecordingConsumer thread and passes all written bytes and floats to it
 * through pushData and pushFloatData. The constructor only stores its arguments, including the
 * byte array by reference and three handlers; start hands all of them, plus the stored format, to
 * the new thread.
 */
package app.usb.transfer;

import android.os.Handler;

import de.dalvarix.usbaudio.transfer.generic.impl.WavRecordingConsumer;

import audio.AudioFormat;
import audio.DataConsumer;

import java.io.IOException;

public class RawTransfer implements DataConsumer {
	
	private final String streamName;
	private final long position;
	private final boolean loop;
	private final byte[] data;
	private final int bufferSize;
	private final Handler handlerA;
	private final Handler handlerB;
	private final Handler handlerC;
	private WavRecordingConsumer thread;
	private AudioFormat callback;

	public RawTransfer(String streamName, long position, boolean loop, int bufferSize, byte[] data, Handler handlerA, Handler handlerB, Handler handlerC) {
		this.streamName = streamName;
		this.position = position;
		this.loop = loop;
		this.data = data;
		this.bufferSize = bufferSize;
		this.handlerA = handlerA;
		this.handlerB = handlerB;
		this.handlerC = handlerC;
		// Both begin null. start passes whatever format is stored, null if setCallback never ran,
		// and every method except setCallback and start dereferences thread.
		callback = null;
		thread = null;
	}

	@Override
	public void stop() {
		// Unpause, request stop, join, then drop the reference; an interrupted join is printed but
		// does not stop the cleanup.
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
		thread = new WavRecordingConsumer(streamName, position, loop, callback, bufferSize, data, handlerA, handlerB, handlerC);
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void setCallback(AudioFormat format) {
		this.callback = format;
	}

	@Override
	public void writeFloats(float[] floatData, int offset, int writeChunkSize) throws IOException {
		thread.pushFloatData(floatData, offset, writeChunkSize);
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
		thread.pushData(buffer, offset, readChunkSize);
	}

}
