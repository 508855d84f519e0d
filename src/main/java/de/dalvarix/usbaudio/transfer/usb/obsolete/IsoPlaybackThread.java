/*
 * Streams audio from an AudioRecorder to a USB playback endpoint through a ring of pipelined
 * isochronous transfers. run sets the sample rate, allocates buffers and starts the recorder
 * thread. It waits until the recorder has queued data, then switches the altsetting, pre-fills and
 * submits every transfer. The loop then waits on the oldest transfer, refills it with the next
 * packets (optionally filtered) and resubmits it. The shared packetNo counter keeps packet sizes
 * in step with the sample rate across all transfers. On stop or error, the recorder is joined and
 * transfers are drained and freed.
 */
package de.dalvarix.usbaudio.transfer.usb.obsolete;

import android.os.Handler;
import android.os.Message;

import app.audio.AudioRecorder;
import app.audio.filter.PcmFilter;
import de.dalvarix.usbaudio.library.NativeInterface;
import de.dalvarix.usbaudio.request.StreamingControlRequest;
import de.dalvarix.usbaudio.util.LogBuffer;

public class IsoPlaybackThread extends Thread
{
	private final NativeInterface nativeInterface;
	private final StreamingControlRequest request;
	private final int sampleRate;
	private final Handler handler;
	private final PcmFilter processor;
	private final int numPackets;
	private final int pipelineSize;
	/**
	 * Volatile so requestStop from another thread reaches the loop in run.
	 */
	private volatile boolean stopped;
	/**
	 * Handed unchanged to the AudioRecorder constructor.
	 */
	private final boolean paddingEnabled;

	/**
	 * @param nativeInterface usb interface
	 * @param request         descr. of interface
	 * @param sampleRate      requested playback sample rate
	 * @param handler         handler for status updates
	 * @param processor       sample filters to apply
	 * @param numPackets      number of ISO packets per transfer
	 * @param numTransfers    number of pipelined transfers
	 */
	public IsoPlaybackThread(NativeInterface nativeInterface, StreamingControlRequest request,
			int sampleRate,
			Handler handler, PcmFilter processor, int numPackets, int numTransfers)
	{
		// Delegates with padding disabled.
		this(nativeInterface, request, sampleRate, handler, processor, numPackets, numTransfers, false);
	}

	public IsoPlaybackThread(NativeInterface nativeInterface, StreamingControlRequest request, int sampleRate,
			Handler handler, PcmFilter processor, int numPackets, int numTransfers, boolean paddingEnabled)
	{
		this.nativeInterface = nativeInterface;
		this.request = request;
		this.sampleRate = sampleRate;
		this.handler = handler;
		this.processor = processor;
		this.numPackets = numPackets;
		this.pipelineSize = numTransfers;
		this.paddingEnabled = paddingEnabled;
		stopped = false;
	}

	private void sendStatus(String s)
	{
		Message msg = handler.obtainMessage();
		msg.obj = s;
		handler.sendMessage(msg);
	}

	@Override
	public void run()
	{
		int maxPacketSize = request.getMaxPackets();
		// Bytes per packet for one millisecond of audio, e.g. 48000 Hz × 2 channels × 2 bytes /
		// 1000 = 192. Packet n carries (n+1)*rate/1000 - n*rate/1000 frames, so 44100 Hz gives
		// nine packets of 176 bytes and one of 180 per 10 ms; transferSize is the smaller size.
		int frameSize = request.getChannels() * (request.getSubframeSize() / 8);
		int transferSize = sampleRate * frameSize / 1000;
		// Long so that (packetNo + 1) * sampleRate is computed in long; in int it would overflow
		// after about 44739 packets at 48000 Hz.
		long packetNo = 0;

		LogBuffer log = LogBuffer.getInstance();
		log.info("Max. ISO size reported=" + maxPacketSize);
		log.info("Used ISO size for transfer=" + transferSize);
		log.info("Padding=" + !request.isShortPackets());
		log.info("Number iso packets=" + numPackets + ", pipeline size=" + pipelineSize);

		SampleRateController sampleRateController = new SampleRateController(nativeInterface);

		// The rate is set before anything is allocated, so its failure path only needs to close
		// the filter.
		if (request.isSetSamplingFreq()) {
			boolean success = sampleRateController.setSampleRate(sampleRate, request.getEndpointAddress());
			int returnedSamplingRate = sampleRateController.getCurrentSampleRate(request.getEndpointAddress());
			log.info("Requested sample rate=" + sampleRate + " Hz and returned sample rate=" +
					returnedSamplingRate + " Hz, success=" + success + ".");
			if (!success) {
				sendStatus("Requested sample rate could not be set!");
				if (processor != null)
					processor.close();
				return;
			}
		}

		byte[][] outDataBuffer = null;

		// room for one frame more per packet, the largest packets
		int bufferSize = numPackets * (transferSize + frameSize);
		// At 44100 Hz stereo 16-bit, frameSize 4 and transferSize 176 give 180 bytes per packet,
		// which fits the larger packets.
		outDataBuffer = new byte[pipelineSize][bufferSize];
		for (int i = 0; i < pipelineSize; ++i)
		{
			int status = nativeInterface.allocateIsoTransfer(i, bufferSize, numPackets);
			if (status != 0)
			{
				log.error("Error allocating USB transfer=" + status);
				for (int j=0; j<i; ++j)
					nativeInterface.freeIsoTransfer(j);
				sendStatus("Could not allocate USB transfers!");
				if (processor != null)
					processor.close();
				return;
			}
		}

		// Runs as a daemon thread and feeds every packet through fillBuffer.
		AudioRecorder recorderThread = new AudioRecorder(sampleRate, request.getChannels(), request.getSubframeSize(), request.getBitResolution(), paddingEnabled);
		recorderThread.setDaemon(true);
		recorderThread.start();
		//pause until data is accessible
		while (recorderThread.queuedCount() < 20)
		try
		{
			// Polls every 10 ms until at least 20 items are queued. An interrupt is printed and
			// polling continues.
			Thread.sleep(10);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		//start playing: switch to the streaming altsetting
		int altInterfaceErrorCode = nativeInterface.setAlternateInterface(request.getInterfaceNumber(), request.getAlternateSetting());
		if (altInterfaceErrorCode != 0)
		{
			log.error("Error setting altinterface=" + altInterfaceErrorCode);
			for (int i = 0; i < pipelineSize; ++i)
				nativeInterface.freeIsoTransfer(i);
			sendStatus("Could not start USB streaming!");
			recorderThread.requestStop();
			try
			{
				recorderThread.join();
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			if (processor != null)
				processor.close();
			return;
		}

		for (int i = 0; i < pipelineSize; ++i)
		{
			int[] outPacketLengths = new int[numPackets];
			int offset = 0;
			for (int j = 0; j < numPackets; ++j)
			{
				// Summing per-packet frames gives packetNo*rate/1000 exactly. At 44100 Hz, packet
				// 9 gets 441 - 396 = 45 frames, which is 180 bytes.
				int packetSize = (int) ((packetNo + 1) * sampleRate / 1000 - packetNo * sampleRate / 1000) * frameSize;
				++packetNo;
				outPacketLengths[j] = packetSize;
				if (processor != null) {
					byte[] buf = new byte[packetSize];
					recorderThread.fillBuffer(buf, 0, packetSize);
					// The filter must return at least packetSize bytes; only that many are
					// copied.
					System.arraycopy(processor.process(buf), 0, outDataBuffer[i], offset, packetSize);
				} else {
					// Without a filter the recorder writes straight into the transfer buffer at
					// the packet's offset.
					recorderThread.fillBuffer(outDataBuffer[i], offset, packetSize);
				}
				offset += packetSize;
			}

			nativeInterface.populateIsoTransfer(i, outDataBuffer[i], outPacketLengths, request.getEndpointAddress(), 2000);
		}

		for (int i = 0; i < pipelineSize; ++i)
		{
			int status = nativeInterface.submitIsoTransfer(i);
			if (status != 0)
			{
				log.error("Error submitting USB transfer=" + status);
				for (int j=0; j<i; ++j) {
					// Already submitted transfers are awaited before any transfer is freed.
					nativeInterface.awaitIsoTransfer(nativeInterface, j, 100, log);
				}
				nativeInterface.setAlternateInterface(request.getInterfaceNumber(), 0);
				for (int j = 0; j < pipelineSize; ++j)
					nativeInterface.freeIsoTransfer(j);
				sendStatus("Could not start USB streaming!");
				recorderThread.requestStop();
				try
				{
					recorderThread.join();
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				if (processor != null)
					processor.close();
				return;
			}
		}

		int currentTransfer = 0;
		while (!stopped)
		{
			// Transfers complete in submission order, so the slot waited on is always the oldest
			// in flight.
			int status = nativeInterface.awaitIsoTransfer(nativeInterface, currentTransfer, 100, log);

			if (status >= 0) {
				if (status > 0)
					log.warn("Transfer status not good: " + status);
				int[] tgtBufferSizes = new int[numPackets];
				int offset = 0;
				for (int i=0; i<numPackets; ++i) {
					int packetSize = (int) ((packetNo + 1) * sampleRate / 1000 - packetNo * sampleRate / 1000) * frameSize;
					++packetNo;
					tgtBufferSizes[i] = packetSize;
					if (processor != null) {
						byte[] buf = new byte[packetSize];
						recorderThread.fillBuffer(buf, 0, packetSize);
						System.arraycopy(processor.process(buf), 0, outDataBuffer[currentTransfer], offset, packetSize);
					} else {
						recorderThread.fillBuffer(outDataBuffer[currentTransfer], offset, packetSize);
					}
					offset += packetSize;
				}
				nativeInterface.populateIsoTransfer(currentTransfer, outDataBuffer[currentTransfer], tgtBufferSizes, request.getEndpointAddress(), 2000);
				status = nativeInterface.submitIsoTransfer(currentTransfer);
				if (status != 0) {
					log.error("Error submitting USB transfer=" + status);
					sendStatus("Unrecoverable error during USB streaming!");
					stopped = true;
				}
			} else {
				// Only a negative status ends streaming; a positive status is logged and streaming
				// goes on.
				log.error("Unrecoverable error=" + status + " --> giving up!");
				sendStatus("Unrecoverable error during USB streaming!");
				stopped = true;
			}

			++currentTransfer;
			if (currentTransfer == pipelineSize)
				currentTransfer = 0;
		}
		// The recorder is stopped and joined before the transfers are drained.
		recorderThread.requestStop();
		try
		{
			recorderThread.join();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		// Drains from currentTransfer, the oldest in flight, through the whole ring, freeing each
		// slot after its wait.
		for (int i=0; i<pipelineSize; ++i) {
			nativeInterface.awaitIsoTransfer(nativeInterface, currentTransfer, 100, log);
			nativeInterface.freeIsoTransfer(currentTransfer);
			++currentTransfer;
			if (currentTransfer == pipelineSize)
				currentTransfer = 0;
		}

		int altInterfaceSetErrorCode = nativeInterface.setAlternateInterface(request.getInterfaceNumber(), 0);
		if (altInterfaceSetErrorCode != 0)
		{
			log.error("Error setting altinterface=" + altInterfaceSetErrorCode);
			sendStatus("Could not stop USB streaming!");
		}

		if (processor != null)
			processor.close();
	}

	/**
	 * Seen once the current loop iteration completes.
	 */
	public void requestStop()
	{
		stopped = true;
	}
}
