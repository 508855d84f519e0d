/*
 * Drives a downstream DataConsumer from a UsbStreamProducer thread built from the source device,
 * channel info, ChannelSelector and TransferFactory given to the constructor. setCallback and
 * setTransfer must run before startStream, which starts the consumer before launching the thread.
 * stopStream joins the thread before stopping the consumer, so that thread can no longer be
 * writing to it.
 */
package app.usb.transfer;

import android.os.Handler;

import audio.AudioFormat;
import audio.ChainedTransfer;
import audio.ChannelInfo;
import audio.DataConsumer;
import de.dalvarix.usbaudio.transfer.generic.impl.UsbStreamProducer;
import usb.device.UsbDeviceBase;

import java.io.IOException;

public class ProcessingOutputTransfer implements ChainedTransfer {
	
	private final Handler handler;
	private final UsbDeviceBase source;
	private final ChannelInfo sink;
	private final ChannelSelector stage;
	private final TransferFactory mode;
	private AudioFormat callback;
	private DataConsumer transfer;
	private UsbStreamProducer thread;

	public ProcessingOutputTransfer(UsbDeviceBase source, ChannelInfo sink, ChannelSelector stage, TransferFactory mode, Handler handler) {
		this.source = source;
		this.sink = sink;
		this.stage = stage;
		this.mode = mode;
		this.handler = handler;
	}

	@Override
	public void pauseStream() {
		transfer.pause();
		thread.setPaused(true);
	}

	@Override
	public void startStream() throws IOException {
		transfer.setCallback(callback);
		transfer.start();
		// A new producer is made per startStream from the format current at that moment, so a
		// later setCallback only takes effect on the next start.
		thread = new UsbStreamProducer(source, callback, sink, stage, mode, transfer, handler);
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
