/*
 * Runs full-duplex USB audio on one thread. Recorded isochronous transfers are drained in a ring.
 * Each good packet goes through the optional filter and a channel-count adjustment, then into a
 * queue. Queued packets are packed into a second ring of playback transfers. The play side only
 * starts once every play slot has been filled once, so record is switched on first and playback
 * later. Transfer ids 0..pipelineSize-1 are record slots and pipelineSize..2*pipelineSize-1 are
 * play slots. Every exit path frees the transfers allocated so far and closes the filter.
 */
package de.dalvarix.usbaudio.transfer.usb.obsolete;

import android.os.Handler;
import android.os.Message;

import app.audio.filter.PcmFilter;
import de.dalvarix.usbaudio.library.NativeInterface;
import de.dalvarix.usbaudio.request.StreamingControlRequest;
import de.dalvarix.usbaudio.util.LogBuffer;

import java.util.ArrayList;

public class DuplexIsoThread extends Thread
{
	private final NativeInterface nativeInterface;
	private final StreamingControlRequest recordRequest;
	private final StreamingControlRequest playRequest;
	private final int recordSampleRate;
	private final int playSampleRate;
	private final Handler handler;
	private final PcmFilter processor;
	private final int numPackets;
	/**
	 * Count of transfers per direction. The native side holds twice this many, record ids first,
	 * then play ids.
	 */
	private final int pipelineSize;
	/**
	 * Volatile so that requestStop from another thread is seen by the loop in run, which reads it
	 * once per iteration.
	 */
	private volatile boolean stopped;

	/**
	 * @param nativeInterface usb interface
	 * @param recordRequest   descr. of recording interface
	 * @param playRequest     descr. of playback interface
	 * @param recordSampleRate requested recording sample rate
	 * @param playSampleRate   requested playback sample rate
	 * @param handler         handler for status updates
	 * @param processor       sample filters to apply
	 * @param numPackets      number of ISO packets per transfer
	 * @param numTransfers    number of pipelined transfers
	 */
	public DuplexIsoThread(NativeInterface nativeInterface, StreamingControlRequest recordRequest, StreamingControlRequest playRequest,
			int recordSampleRate, int playSampleRate,
			Handler handler, PcmFilter processor, int numPackets, int numTransfers)
	{
		this.nativeInterface = nativeInterface;
		this.recordRequest = recordRequest;
		this.playRequest = playRequest;
		this.recordSampleRate = recordSampleRate;
		this.playSampleRate = playSampleRate;
		this.handler = handler;
		this.processor = processor;
		this.numPackets = numPackets;
		pipelineSize = numTransfers;
		stopped = false;
	}

	/**
	 * Duplicates each 16-bit sample factor times; with 1 record and 2 play channels, bytes a,b
	 * become a,b,a,b. With fewer play than record channels, keeps the first playChannels samples
	 * of each frame; with 2 record and 1 play channel, bytes a,b,c,d become a,b. Expects an even
	 * buffer length and play channels that are a multiple of record channels or fewer.
	 */
	private byte[] upsample(byte[] buffer, int recordChannels, int playChannels)
	{
		// Equal channel counts return the same array without copying.
		if (recordChannels == playChannels)
			return buffer;
		else if (playChannels > recordChannels)
		{
			// repeat each 16-bit sample once per additional play channel
			int factor = playChannels / recordChannels;
			byte[] result = new byte[buffer.length * factor];
			for (int i = 0; i < buffer.length; i += 2)
			{
				for (int j = 0; j < factor; ++j)
				{
					// With factor 2 and input samples s0,s1, bytes of s0 land at 0..3 and bytes of
					// s1 at 4..7, since i*factor jumps two samples per input sample.
					result[i * factor + j * 2] = buffer[i];
					result[i * factor + 1 + j * 2] = buffer[i + 1];
				}
			}
			return result;
		}
		// keep the first playChannels 16-bit samples of each recorded frame
		byte[] result = new byte[buffer.length / (recordChannels * 2) * playChannels * 2];
		for (int i = 0; i < result.length; i += playChannels * 2)
			System.arraycopy(buffer, i / playChannels * recordChannels, result, i, playChannels * 2);
		return result;
	}

	private void sendStatus(String s)
	{
		// The handler must be non-null; the status string travels as the Message obj.
		Message msg = handler.obtainMessage();
		msg.obj = s;
		handler.sendMessage(msg);
	}

	@Override
	public void run()
	{
		// The value is used as a byte count. It sets the fixed stride between record packets and
		// both transfer buffer sizes.
		int recMaxPacketSize = recordRequest.getMaxPackets();
		int playMaxPacketSize = playRequest.getMaxPackets();

		LogBuffer log = LogBuffer.getInstance();
		log.info("Max. rec ISO size reported=" + recMaxPacketSize);
		log.info("Number iso packets=" + numPackets + ", pipeline size=" + pipelineSize);

		SampleRateController sampleRateController = new SampleRateController(nativeInterface);

		// Each element is one recorded packet after filtering and channel adjustment; it grows
		// while recording runs ahead of playback.
		ArrayList<byte[]> framesToPlay = new ArrayList<byte[]>();

		byte[][] inDataBuffer = null;

		int recordBufferSize = numPackets * recMaxPacketSize;
		// Record slots use ids 0..pipelineSize-1 and index inDataBuffer directly.
		inDataBuffer = new byte[pipelineSize][recordBufferSize];
		for (int i = 0; i < pipelineSize; ++i)
		{
			int status = nativeInterface.allocateIsoTransfer(i, recordBufferSize, numPackets);
			if (status != 0)
			{
				log.error("Error allocating record USB transfer=" + status);
				// Only ids below the failing one were allocated, so only those are freed.
				for (int j=0; j<i; ++j)
					nativeInterface.freeIsoTransfer(j);
				sendStatus("Could not allocate USB transfers!");
				if (processor != null)
					processor.close();
				return;
			}
		}

		byte[][] outDataBuffer = null;

		int playBufferSize = numPackets * playMaxPacketSize;
		outDataBuffer = new byte[pipelineSize][playBufferSize];
		// With pipelineSize 4 the play ids are 4..7 and map to outDataBuffer[id-4].
		for (int i = pipelineSize; i < pipelineSize + pipelineSize; ++i)
		{
			int status = nativeInterface.allocateIsoTransfer(i, playBufferSize, numPackets);
			if (status != 0)
			{
				log.error("Error allocating play USB transfer=" + status);
				// j<i frees every record slot plus the play slots allocated before the failure.
				for (int j=0; j<i; ++j)
					nativeInterface.freeIsoTransfer(j);
				sendStatus("Could not allocate USB transfers!");
				if (processor != null)
					processor.close();
				return;
			}
		}

		//start recording: switch to the record altsetting
		int altInterfaceErrorCode = nativeInterface.setAlternateInterface(recordRequest.getInterfaceNumber(), recordRequest.getAlternateSetting());
		// From here on, each failure path frees all 2*pipelineSize transfers.
		if (altInterfaceErrorCode != 0)
		{
			log.error("Error setting altinterface=" + altInterfaceErrorCode);
			for (int i = 0; i < pipelineSize + pipelineSize; ++i)
				nativeInterface.freeIsoTransfer(i);
			sendStatus("Could not start USB streaming for recording!");
			if (processor != null)
				processor.close();
			return;
		}

		//set sampling rate of record endpoint
		if (recordRequest.isSetSamplingFreq())
		{
			boolean success = sampleRateController.setSampleRate(recordSampleRate, recordRequest.getEndpointAddress());
			int returnedSamplingRate = sampleRateController.getCurrentSampleRate(recordRequest.getEndpointAddress());
			log.info("Requested record sample rate=" + recordSampleRate + " Hz and returned sample rate=" +
					returnedSamplingRate + " Hz, success=" + success + ".");
			if (!success)
			{
				sendStatus("Requested recording sample rate could not be set!");
				// The altsetting is returned to 0 before the transfers are freed.
				nativeInterface.setAlternateInterface(recordRequest.getInterfaceNumber(), 0);
				for (int i = 0; i < pipelineSize + pipelineSize; ++i)
					nativeInterface.freeIsoTransfer(i);
				if (processor != null)
					processor.close();
				return;
			}
		}

		for (int i = 0; i < pipelineSize; ++i)
		{
			int[] recordPacketLengths = new int[numPackets];
			for (int j=0; j<numPackets; ++j) {
				recordPacketLengths[j] = recMaxPacketSize;
			}

			// Record transfers get a null buffer and every packet sized at the maximum, so a
			// device may return shorter packets.
			nativeInterface.populateIsoTransfer(i, null, recordPacketLengths, recordRequest.getEndpointAddress(), 2000);
		}

		for (int i = 0; i < pipelineSize; ++i)
		{
			int status = nativeInterface.submitIsoTransfer(i);
			if (status != 0)
			{
				log.error("Error submitting USB transfer=" + status);
				for (int j=0; j<i; ++j) {
					// Already submitted record transfers are awaited, so none is freed while still
					// pending.
					nativeInterface.awaitIsoTransfer(nativeInterface, j, 100, log);
				}
				nativeInterface.setAlternateInterface(recordRequest.getInterfaceNumber(), 0);
				for (int j = 0; j < pipelineSize + pipelineSize; ++j)
					nativeInterface.freeIsoTransfer(j);
				sendStatus("Could not start USB streaming!");
				if (processor != null)
					processor.close();
				return;
			}
		}

		int currentTransferRecord = 0;
		// Play slots are cycled separately from record slots, starting at the first play id.
		int currentTransferAdjustPlay = pipelineSize;
		boolean play = false;
		while (!stopped)
		{
			//first wait for record
			int status = nativeInterface.awaitIsoTransfer(nativeInterface, currentTransferRecord, 100, log);
			// The buffer is read below at a fixed stride of recMaxPacketSize per packet, whatever
			// length each packet returned.
			nativeInterface.flushIsoTransfer(currentTransferRecord, inDataBuffer[currentTransferRecord]);

			int offset = 0;
			// Only status 0 reads packets. A positive status is logged and the slot is
			// resubmitted, so that transfer's audio is dropped.
			if (status == 0)
			{
				for (int i = 0; i < numPackets; ++i)
				{
					//check the returned lengths of the packets
					int packetStatus = nativeInterface.getIsoBufferStatus(currentTransferRecord, i);
					int packetLength = nativeInterface.getIsoBufferLength(currentTransferRecord, i);
					// A packet with non-zero status is skipped, but the offset still advances, so
					// later packets stay aligned.
					if (packetStatus == 0)
					{
						byte[] chunk = new byte[packetLength];
						System.arraycopy(inDataBuffer[currentTransferRecord], offset, chunk, 0, packetLength);
						if (processor != null) {
							chunk = processor.process(chunk);
						}
						framesToPlay.add(upsample(chunk, recordRequest.getChannels(), playRequest.getChannels()));
					}
					// With 8 packets of 192 bytes, packet 3 always starts at byte 576.
					offset += recMaxPacketSize;
				}
			}

			// The same slot is refilled and resubmitted at once, keeping pipelineSize record
			// transfers in flight.
			if (status >= 0) {
				if (status > 0)
					log.warn("Transfer status not good: " + status);
				int[] tgtBufferSizes = new int[numPackets];
				for (int i=0; i<numPackets; ++i) {
					tgtBufferSizes[i] = recMaxPacketSize;
				}
				nativeInterface.populateIsoTransfer(currentTransferRecord, null, tgtBufferSizes, recordRequest.getEndpointAddress(), 2000);
				status = nativeInterface.submitIsoTransfer(currentTransferRecord);
				if (status != 0) {
					log.error("Error submitting USB transfer=" + status);
					sendStatus("Unrecoverable error during USB streaming!");
					stopped = true;
				}
			} else {
				log.error("Bad status waiting for record transfer=" + status);
				sendStatus("Unrecoverable error during USB streaming!");
				stopped = true;
			}

			++currentTransferRecord;
			if (currentTransferRecord == pipelineSize)
				currentTransferRecord = 0;

			// Priming: once more than 4 packets and at least one transfer's worth are queued, each
			// play slot is filled in turn without being submitted. When the last one is filled, the
			// play altsetting and rate are set and all play transfers go out together.
			if (!play && framesToPlay.size() > 4 && framesToPlay.size() >= numPackets) {
				int[] tgtBufferSizes = new int[numPackets];
				offset = 0;
				for (int i=0; i<numPackets; ++i) {
					//get data from ArrayList --> array and load
					byte[] data = framesToPlay.remove(0);
					tgtBufferSizes[i] = data.length;
					// The summed lengths of numPackets queued packets must fit playBufferSize, or
					// arraycopy throws IndexOutOfBoundsException.
					System.arraycopy(data, 0, outDataBuffer[currentTransferAdjustPlay-pipelineSize], offset, data.length);
					offset += data.length;
				}
				nativeInterface.populateIsoTransfer(currentTransferAdjustPlay, outDataBuffer[currentTransferAdjustPlay-pipelineSize], tgtBufferSizes, playRequest.getEndpointAddress(), 2000);
				++currentTransferAdjustPlay;
				// Reached only after the last play slot has been filled during priming.
				if (currentTransferAdjustPlay == pipelineSize + pipelineSize) {
					boolean playReady = true;
					//start playing: switch to play altsetting required
					altInterfaceErrorCode = nativeInterface.setAlternateInterface(playRequest.getInterfaceNumber(), playRequest.getAlternateSetting());
					if (altInterfaceErrorCode != 0) {
						log.error("Error setting altinterface=" + altInterfaceErrorCode);
						sendStatus("Could not start USB streaming for playback!");
						stopped = true;
						playReady = false;
					}

					//set sampling rate of play interface to final setting we asked for
					if (playReady && playRequest.isSetSamplingFreq()) {
						boolean success = sampleRateController.setSampleRate(playSampleRate, playRequest.getEndpointAddress());
						int returnedSamplingRate = sampleRateController.getCurrentSampleRate(playRequest.getEndpointAddress());
						log.info("Requested play sample rate=" + playSampleRate + " Hz and returned sample rate=" +
								returnedSamplingRate + " Hz, success=" + success + ".");
						if (!success) {
							sendStatus("Requested playback sample rate could not be set!");
							nativeInterface.setAlternateInterface(playRequest.getInterfaceNumber(), 0);
							stopped = true;
							playReady = false;
						}
					}

					// The playReady guard skips submission entirely when the altsetting or rate
					// step failed, and ends the loop after a submit error.
					for (int i=pipelineSize; playReady && i<pipelineSize+pipelineSize; ++i) {
						status = nativeInterface.submitIsoTransfer(i);
						if (status != 0) {
							log.error("Error submitting USB transfer=" + status);
							sendStatus("Unrecoverable error during USB streaming!");
							// Play transfers submitted before the failing one are awaited before
							// the altsetting is reset.
							for (int j=pipelineSize; j<i; ++j) {
								nativeInterface.awaitIsoTransfer(nativeInterface, j, 100, log);
							}
							nativeInterface.setAlternateInterface(playRequest.getInterfaceNumber(), 0);
							stopped = true;
							playReady = false;
						}
					}
					// The play index returns to the first play id. Steady state then waits on the
					// oldest submitted play transfer first.
					currentTransferAdjustPlay = pipelineSize;
					play = playReady;
				}
			} else if (play && framesToPlay.size() > numPackets) {
				// Waiting before refilling ensures the slot being overwritten has completed.
				status = nativeInterface.awaitIsoTransfer(nativeInterface, currentTransferAdjustPlay, 100, log);
				if (status >= 0) {
					if (status > 0) {
						log.warn("Transfer status not good: " + status);
					}
					int[] tgtBufferSizes = new int[numPackets];
					offset = 0;
					for (int i=0; i<numPackets; ++i) {
						//get data from ArrayList --> array and load
						byte[] data = framesToPlay.remove(0);
						tgtBufferSizes[i] = data.length;
						System.arraycopy(data, 0, outDataBuffer[currentTransferAdjustPlay-pipelineSize], offset, data.length);
						offset += data.length;
					}
					nativeInterface.populateIsoTransfer(currentTransferAdjustPlay, outDataBuffer[currentTransferAdjustPlay-pipelineSize], tgtBufferSizes, playRequest.getEndpointAddress(), 2000);
					status = nativeInterface.submitIsoTransfer(currentTransferAdjustPlay);
					if (status != 0) {
						log.error("Error submitting USB transfer=" + status);
						sendStatus("Unrecoverable error during USB streaming!");
						stopped = true;
					}
				} else {
					log.error("Bad status waiting for play transfer=" + status);
					sendStatus("Unrecoverable error during USB streaming!");
					stopped = true;
				}

				++currentTransferAdjustPlay;
				if (currentTransferAdjustPlay == pipelineSize + pipelineSize) {
					currentTransferAdjustPlay = pipelineSize;
				}
			}
		}

		// Cleanup starts at the current indices, which point at the oldest transfers in flight.
		// Play transfers are awaited only if playback started, but all play slots are freed either
		// way.
		for (int i=0; i<pipelineSize; ++i) {
			nativeInterface.awaitIsoTransfer(nativeInterface, currentTransferRecord, 100, log);
			nativeInterface.freeIsoTransfer(currentTransferRecord);
			if (play) {
				nativeInterface.awaitIsoTransfer(nativeInterface, currentTransferAdjustPlay, 100, log);
			}
			nativeInterface.freeIsoTransfer(currentTransferAdjustPlay);

			++currentTransferRecord;
			if (currentTransferRecord == pipelineSize)
				currentTransferRecord = 0;

			++currentTransferAdjustPlay;
			if (currentTransferAdjustPlay == pipelineSize + pipelineSize)
				currentTransferAdjustPlay = pipelineSize;
		}

		// The record altsetting is always reset; the play altsetting only when playback had
		// started.
		int altInterfaceSetErrorCode = nativeInterface.setAlternateInterface(recordRequest.getInterfaceNumber(), 0);
		if (altInterfaceSetErrorCode != 0)
		{
			log.error("Error setting altinterface=" + altInterfaceSetErrorCode);
			sendStatus("Could not stop USB streaming!");
		}

		if (play) {
			altInterfaceSetErrorCode = nativeInterface.setAlternateInterface(playRequest.getInterfaceNumber(), 0);
			if (altInterfaceSetErrorCode != 0) {
				log.error("Error setting altinterface=" + altInterfaceSetErrorCode);
				sendStatus("Could not stop USB streaming!");
			}
		}

		// release the filter
		if (processor != null)
			processor.close();
	}

	/**
	 * Takes effect once the current loop iteration finishes, after its awaits return; cleanup then
	 * runs on the streaming thread.
	 */
	public void requestStop()
	{
		stopped = true;
	}
}
