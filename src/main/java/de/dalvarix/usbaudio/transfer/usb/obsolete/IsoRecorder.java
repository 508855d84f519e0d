/*
 * Streams audio from a USB isochronous endpoint into WAV files on its own thread, reporting
 * status, file progress and channel levels through Android handlers. run first checks storage and
 * sets the sample rate. It then allocates a ring of pipelineSize transfers, selects the streaming
 * alternate setting and submits every transfer. After that it loops, awaiting each slot in
 * round-robin order, writing good packets to the current file and resubmitting the slot. Each good
 * packet is also copied into pendingBuffers, which LevelMeterThread drains under the list's
 * monitor with wait/notify. Setting running makes the next loop pass stop the meter, close the
 * file, free all transfers and switch back to alternate setting 0.
 */
package de.dalvarix.usbaudio.transfer.usb.obsolete;

import android.os.Handler;
import android.os.Message;

import app.usb.transfer.ChannelSelector;
import de.dalvarix.usbaudio.library.NativeInterface;
import de.dalvarix.usbaudio.request.StreamingControlRequest;
import de.dalvarix.usbaudio.util.LogBuffer;
import de.dalvarix.usbaudio.wav.WavFileWriter;
import storage.RecordingFileNamer;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * ISO-based USB-Recording
 */
public class IsoRecorder extends StoppableHandlerThread{

	/**
	 * When false, only the log lines guarded by it are skipped; status messages are still sent.
	 */
	private static final boolean VERBOSE = true;

    /**
     * File growth in bytes between progress messages; 100000 bytes is shown as 0.1 MByte by the
     * formatter in run.
     */
    private static final long REPORT_STEP = 100000;
    /**
     * Used by the meter thread to print RMS levels relative to full scale, so -20 prints as
     * "-20.00".
     */
    private static final DecimalFormat DB_FORMAT = new DecimalFormat("00.00");
	
	private final int pipelineSize;
	private final NativeInterface usbInterface;
	private final StreamingControlRequest endpointSettings;
	private final int sampleRate;
	private final int isoPacketsPerTransfer;
	/**
	 * Serves both as the free space required before the first file and before each split file, and
	 * as the size past which the current file is ended.
	 */
	private final long fileSizeLimit;
	private final boolean splitFiles;
	private final String recordingDir;
	private final Handler levelHandler;
	private final Handler progressHandler; 
	private final ChannelSelector rateCallback;
	
	/**
	 * Copies of good packets handed from the streaming loop to the meter thread; every access is
	 * synchronized on this list.
	 */
	private final ArrayList<byte[]> pendingBuffers;
	
	/**
	 * Bytes written since the last rate log line; reset about once per second.
	 */
	private float bytesInInterval;
	private long lastRateTimeMillis;
	/**
	 * File size at the last progress message; set back to 0 whenever a new split file is opened.
	 */
	private long lastReportedSize;
	private long currentFileSize;
	private LevelMeterThread meterThread;
	private String currentFileName;

	/**
	 * Only stores configuration; nothing touches USB or storage until run executes on the thread.
	 */
	public IsoRecorder(NativeInterface usbInterface, StreamingControlRequest endpointSettings, int sampleRate, Handler statusHandler,
			int isoPacketsPerTransfer, int pipelineSize, long fileSizeLimit, boolean splitFiles, String recordingDir, Handler levelHandler, Handler progressHandler, ChannelSelector rateCallback) {
		
		this.usbInterface = usbInterface;
		this.endpointSettings = endpointSettings;
		this.sampleRate = sampleRate;
		this.handler = statusHandler;
		this.isoPacketsPerTransfer = isoPacketsPerTransfer;
		this.pipelineSize = pipelineSize;
		this.fileSizeLimit = fileSizeLimit;
		this.splitFiles = splitFiles;
		this.recordingDir = recordingDir;
		this.levelHandler = levelHandler;
		this.progressHandler = progressHandler;
		this.rateCallback = rateCallback;
		
		this.pendingBuffers = new ArrayList<byte[]>();
		
		// Inside run, setting running to true is what ends the streaming loop on its next pass.
		running = false;
	}

	@Override
	public void run(){
        LogBuffer log = LogBuffer.getInstance();
		// The reported maximum packet size also fixes the stride of packet slots inside each
		// transfer buffer.
		int maxPacketSize = endpointSettings.getMaxPackets();
		NumberFormat nf = new DecimalFormat("####0.0");
		int res;
		log.info("Max. ISO size reported="+maxPacketSize );
		log.info("Number iso packets="+isoPacketsPerTransfer+", pipeline size="+pipelineSize);
		
		// init stuff
		RecordingFileNamer nameGenerator=new RecordingFileNamer(this.recordingDir, "recording", "wav");
		if(!nameGenerator.ensureDirectory()){
			log.error("External storage not available for writing?");
			this.sendStatus("External storage not available for writing?");
			return;
		}
		// At least one full file's worth of free bytes is required before anything is allocated.
		if(nameGenerator.availableBytes()<fileSizeLimit){
			if(VERBOSE) log.error("External storage (almost) full!");
			this.sendStatus("External storage (almost) full!");
			return;
		}
		
		SampleRateController sampleRateController = new SampleRateController(this.usbInterface);
		// When rateCallback is set, its mapChannel call replaces the rate request and nothing is
		// checked; otherwise a rate is only requested when the endpoint allows setting the
		// sampling frequency.
		if(this.rateCallback!=null){
			this.rateCallback.mapChannel(this.usbInterface, this.sampleRate);
		}
		else{
			if(endpointSettings.isSetSamplingFreq()){
				boolean rateSet = sampleRateController.setSampleRate(this.sampleRate, endpointSettings.getEndpointAddress());
				int setSampleRate = sampleRateController.getCurrentSampleRate(endpointSettings.getEndpointAddress());
				if(VERBOSE) log.info("Requested sample rate="+this.sampleRate+" Hz and returned sample rate="+setSampleRate+" Hz, success="+rateSet+".");
				if(VERBOSE) log.info("EP sample rates range min="+sampleRateController.getMinSampleRate(endpointSettings.getEndpointAddress())+" Hz, max="+sampleRateController.getMaxSampleRate(endpointSettings.getEndpointAddress())+" Hz.");
				if(!rateSet){
					if(VERBOSE) log.error("Requested sample rate could not be set!");
					this.sendStatus("Requested sample rate could not be set!");
					return;
				}
			}
		}
		
		if(VERBOSE) log.info("Starting streaming.");
		// For example, 8 packets of 192 bytes give 1536-byte transfers, with one Java buffer per
		// pipeline slot.
		int transferBufferSize = isoPacketsPerTransfer *  maxPacketSize;
		byte[][] isoBuffers = new byte[pipelineSize][ transferBufferSize ];
	
		// alloc and fill pipeline
		for(int k=0; k<pipelineSize; k++){
			// If slot k fails, only slots 0 to k-1 were allocated, so only those are freed below.
			res=this.usbInterface.allocateIsoTransfer(k, transferBufferSize,  isoPacketsPerTransfer);
			if(res!=0){
				if(VERBOSE) log.error("Error allocating USB transfer="+res);
				//clean up
				for(int kk=0; kk<k; kk++){
					// TODO call clear flush etc 
					this.usbInterface.freeIsoTransfer(kk);					
				}
				this.sendStatus("Could not allocate USB transfers!");
				return;
			}
		}
		// Selected only after every slot is allocated, so a failure here frees the whole pipeline.
		res=this.usbInterface.setAlternateInterface(endpointSettings.getInterfaceNumber(), endpointSettings.getAlternateSetting());
		if(res!=0){
			if(VERBOSE) log.error("Error setting altinterface="+res);
			//clean up
			for(int kk=0; kk<pipelineSize; kk++){
				this.usbInterface.freeIsoTransfer(kk);					
			}							
			this.sendStatus("Could not start USB streaming!");
			return;
		}
		for(int k=0; k<pipelineSize; k++){
			// Each packet slot asks the endpoint for the full maximum packet size.
			int[] packetLengths=new int[isoPacketsPerTransfer];
			for(int pl=0; pl<isoPacketsPerTransfer; pl++){
				packetLengths[pl]=maxPacketSize;
			}
			res=this.usbInterface.populateIsoTransfer(k, null, packetLengths, endpointSettings.getEndpointAddress(), 2000);			
		}
		for(int k=0; k<pipelineSize; k++){
			res=this.usbInterface.submitIsoTransfer(k);
			if(res!=0){
				if(VERBOSE) log.error("Fill pipeline: Error submitting USB transfer="+res);
				//clean up and cancel what was submitted till now
				for(int kk=0; kk<k; kk++){
					// Waits on the already submitted slots before returning to alternate setting 0
					// and freeing every slot.
					res=this.usbInterface.awaitIsoTransfer(this.usbInterface, kk, 100, log);	
				}
				this.usbInterface.setAlternateInterface(endpointSettings.getInterfaceNumber(), 0);
				for(int kk=0; kk<pipelineSize; kk++){
					this.usbInterface.freeIsoTransfer(kk);					
				}
				this.sendStatus("Could not start USB streaming!");
				return;
			}			
		}
				
		// initially open first file
		this.currentFileName=nameGenerator.nextFileName();
		// The file is opened only once the pipeline is running; if opening fails, running is set
		// so the first loop pass shuts down instead of streaming.
		WavFileWriter sampleWriter=new WavFileWriter(this.currentFileName, endpointSettings.getChannels(), sampleRate, endpointSettings.getSubframeSize(), true, null);
		try {
			sampleWriter.open();
		} catch (IOException e) {
			if(VERBOSE) log.error(e.getMessage());
			this.sendStatus("File could not be successfully opened for writing!");
			running=true;
		}	
		
		// init the streaming loop
		int transferIdx=0;
				
		// launch the level meter thread
		this.meterThread=new LevelMeterThread(pendingBuffers, this.levelHandler, endpointSettings.getChannels(), endpointSettings.getSubframeSize(), this.sampleRate);
		// Daemon so it cannot keep the process alive; it shares pendingBuffers and receives the
		// subframe size as its bit depth.
		this.meterThread.setDaemon(true);
		this.meterThread.start();
				
		// Do streaming
		lastReportedSize=0;
		// Starts the first rate-measurement interval.
		lastRateTimeMillis= System.currentTimeMillis();
		while(true){
			// Shutdown order: stop and join the meter, close the file, await and free each slot
			// once in ring order from the current index, then return to alternate setting 0.
			if(this.running){
				// stop
				meterThread.stopThread();
				try {
					meterThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}				
				try{
					sampleWriter.close();
				}
				catch(IOException e){
					this.sendStatus("File could not be successfully closed!");
				}
				
				// then clean up the pipeline
				
				// cancel the transfers which were submitted till now
				for(int kk=0; kk<pipelineSize; kk++){
					// With pipelineSize 4 and transferIdx 2, slots are handled in the order 2, 3,
					// 0, 1.
					res=this.usbInterface.awaitIsoTransfer(this.usbInterface, transferIdx, 100, log);
					this.usbInterface.freeIsoTransfer(transferIdx);
					transferIdx++;
					if(transferIdx==pipelineSize) transferIdx=0;
				}

				// and release the USB interface
				res=this.usbInterface.setAlternateInterface(endpointSettings.getInterfaceNumber(), 0);
				if(res!=0){
					if(VERBOSE) log.error("Error setting altinterface back="+res);
					this.sendStatus("Could not stop USB streaming!");
				}				
				break;
			}
			// wait for streaming data
			res=this.usbInterface.awaitIsoTransfer(this.usbInterface, transferIdx, 100, log);	
			
			// Read out status and process the data
			this.usbInterface.flushIsoTransfer(transferIdx, isoBuffers[transferIdx]);
			// Only status 0 yields data; a positive status is warned about and resubmitted, a
			// negative one stops streaming.
			if(res==0){			
				int bufferStart=0;
				for(int k=0; k<isoPacketsPerTransfer; k++){
					int transferStatus=this.usbInterface.getIsoBufferStatus(transferIdx, k);
					int transferLength=this.usbInterface.getIsoBufferLength(transferIdx, k);
					// Packets with a nonzero status are skipped, yet bufferStart still advances by
					// one slot.
					if (transferStatus==0){
						try {
							sampleWriter.writeRange(isoBuffers[transferIdx], bufferStart, transferLength);
							this.bytesInInterval+=(float)transferLength;
						} catch (IOException e) {
							if(VERBOSE) log.error(e.getMessage());
							this.sendStatus("Problem writing samples to file!");
							running=true;
						}
						
						// provide buffer for the sample level meter
						byte[] recBuffer=new byte[transferLength];
						System.arraycopy(isoBuffers[transferIdx], bufferStart, recBuffer, 0, transferLength);
						synchronized(pendingBuffers){
							pendingBuffers.add(recBuffer);
							pendingBuffers.notify();
						}
						
						// check for file size
						this.currentFileSize=sampleWriter.getTotalSize();
						// Checked after every packet, so a file can exceed the limit by up to one
						// packet.
						if(this.currentFileSize>this.fileSizeLimit){							
							// we are done
							if(!this.splitFiles){
								this.sendStatus("Recording finished!");
								running=true;
							}
							else{
								// we need to prepare the next file
								try{
									sampleWriter.close();
								}
								catch(IOException e){
									if(VERBOSE) log.error(e.getMessage());
									this.sendStatus("File could not be successfully closed!");
									running=true;
								}
								// The same space rule as at start-up applies before each new file.
								if(nameGenerator.availableBytes()<this.fileSizeLimit){
									this.sendStatus("External storage (almost) full!");
									running=true;
								}
								// running may already be set by a failed close or by low space, in
								// which case no new file is opened.
								if(!running){
									// open next file
									String nextName=this.currentFileName=nameGenerator.nextFileName();
									sampleWriter=new WavFileWriter(nextName, endpointSettings.getChannels(), sampleRate, endpointSettings.getSubframeSize(), true, null);
									try {
										sampleWriter.open();
									} catch (IOException e) {
										if(VERBOSE) log.error(e.getMessage());
										this.sendStatus("Next file could not be successfully opened for writing!");
										running=true;
									}									
									this.lastReportedSize=0;
                                    this.currentFileSize=0;
								}
							}
						}
						// With 250000 bytes written and 200000 last reported, no message is sent;
						// at 300000 the message reads "name 0.3MByte".
						if(this.currentFileSize-this.lastReportedSize>=REPORT_STEP){
							// send a size update to the progress handler
							Message progressMessage=this.progressHandler.obtainMessage();
							progressMessage.obj=this.currentFileName+" "+nf.format(((float)this.currentFileSize)/1e6f)+"MByte";
							this.progressHandler.sendMessage(progressMessage);
							lastReportedSize=this.currentFileSize;
						}
						
						// measure the receiving rate over time
						long currentTimeMillis = System.currentTimeMillis();
						long deltaTimeMillis=currentTimeMillis-lastRateTimeMillis;
						// The logged value is the byte count of an interval just over one second,
						// scaled by 1/1024.
						if(deltaTimeMillis>1000){ // update rate each second
							if(VERBOSE) log.info("Current data rate="+(1f/1024f*this.bytesInInterval)+"kByte/sec.");
							this.bytesInInterval=0f;

							this.lastRateTimeMillis=currentTimeMillis;
						}
					}
					bufferStart+=maxPacketSize; // advance the read position to the next packet slot
				}
			}			
			
			// resubmit the transfer so the pipeline stays filled
			if(res>=0){
				// A positive status still leads to resubmission, so the pipeline keeps its depth.
				if(res>0){
					if(VERBOSE) log.warn("Transfer status not good: "+res);
				}
				
				// repack the submit
				int[] packetLengths=new int[isoPacketsPerTransfer];
				for(int k=0; k<isoPacketsPerTransfer; k++){
					packetLengths[k]=maxPacketSize;
				}
				res=this.usbInterface.populateIsoTransfer(transferIdx, null, packetLengths, endpointSettings.getEndpointAddress(), 2000);
	
				res=this.usbInterface.submitIsoTransfer(transferIdx);
				// A failed resubmission leaves that slot empty, so streaming is stopped.
				if(res!=0){
					if(VERBOSE) log.error("Error submitting USB transfer="+res);
					this.sendStatus("Unrecoverable error during USB streaming!");
					running=true;
				}				
			}
			else{
				if(VERBOSE) log.error("Unrecoverable error="+res+" --> giving up!");		
				//fail; stop the loop
				this.sendStatus("Unrecoverable error during USB streaming!");
				running=true;
			}

			// Moves on to the next slot in the same ring order that was used for submission.
			transferIdx++;
			if(transferIdx==pipelineSize) transferIdx=0;				
		}
	}
	
	/**
	 * Consumer thread that turns queued packet copies into per-channel RMS and clipping reports,
	 * one message per channel about every half second of audio.
	 */
	private static class LevelMeterThread extends Thread{

		private final ArrayList<byte[]> buffers;
		private final Handler handler;
		private final int channels;
		/**
		 * Compared against 8, 16, 24 and 32 when decoding samples.
		 */
		private final int bitDepth;
		private final int sampleRate;
		
		/**
		 * Per-channel accumulators, sized to the channel count of the stream.
		 */
		private float[] peakSums;
		/**
		 * Per-channel sample counts for the current window; clippings stays true for the rest of a
		 * window once any sample hits full scale.
		 */
		private int[] sampleCounts;
		private boolean[]clippings;
		
		/**
		 * Volatile so the flag set by stopThread on the recorder thread is seen by run.
		 */
		private volatile boolean stopped;
		
		public LevelMeterThread(ArrayList<byte[]> buffers, Handler levelHandler, int channels, int bitDepth, int sampleRate){
			this.stopped=false;
			this.buffers=buffers;
			this.handler=levelHandler;
			this.channels=channels;
			this.peakSums=new float[channels];
			this.sampleCounts=new int[channels];
			this.clippings=new boolean[channels];
			this.bitDepth=bitDepth;
			this.sampleRate=sampleRate;
		}
		
		/**
		 * Decodes interleaved little-endian signed samples and adds each sample's square to its
		 * channel's window, emitting and resetting a channel when its window fills.
		 */
		private void processBlock(byte[] block, int offset, int len, int channels, int bitDepth, int sampleRate){
			int bitdepthShorten=0;
			float maxLin=1f;
			switch(bitDepth){
			case 8:
				// bitdepthShorten is channels times one less than the sample byte count, which
				// trims the end of the range checked against each frame start.
				bitdepthShorten=channels*0;
				// maxLin is the full-scale magnitude, e.g. 2^15 = 32768 for 16 bit. That gives
				// maxDB = 20*log10(32768), about 90.31.
				maxLin=(float) (Math.pow(2, 7));
				break;
			case 16:
				bitdepthShorten=channels*1;
				maxLin=(float) (Math.pow(2, 15));
				break;
			case 24:
				bitdepthShorten=channels*2;
				maxLin=(float) (Math.pow(2, 23));
				break;
			case 32:
				bitdepthShorten=channels*3;
				maxLin=(float) (Math.pow(2, 31));
				break;
			}
			// reference level of a full-scale sample in dB
			float maxDB=(float)(20.0*Math.log10(maxLin));
						
			int buffidx=offset;
			// For 16-bit stereo with 192 bytes, endidx is offset+190, so the last frame read
			// starts at offset+188.
			int endidx=offset+len-bitdepthShorten;
			int value=0;
			while(buffidx<endidx){
				// read out the values from buffer
				for(int ch=0; ch<channels; ch++){
					switch(bitDepth){
					case 8:
						// Java bytes are signed, so 8-bit values span -128 to 127.
						value=(int)block[buffidx];
						if(value==-128 || value==127) clippings[ch]=true;
						buffidx+=1;
						break;
					case 16:
						// The high byte keeps its sign after shifting; bytes 0x00, 0x80 give
						// -32768, which counts as clipping.
						value=block[buffidx+0] & 0xFF
							| (block[buffidx+1] << 8);
						if(value==Short.MIN_VALUE || value==Short.MAX_VALUE) clippings[ch]=true;
						buffidx+=2;
						break;
					case 24:
						// Lower bytes are masked so only the top byte supplies the sign; 0xFF,
						// 0xFF, 0x7F give 8388607, which counts as clipping.
						value=block[buffidx+0] & 0xFF
							| (block[buffidx+1] << 8 & 0xFF00)
							| (block[buffidx+2] << 16);
						if(value==-8388608 || value==8388607) clippings[ch]=true;
						buffidx+=3;
						break;
					case 32:
						value=block[buffidx+0] & 0xFF
							| (block[buffidx+1] << 8 & 0xFF00)
							| (block[buffidx+2] << 16 & 0xFF0000)
							| (block[buffidx+3] << 24);
						if(value==Integer.MIN_VALUE || value==Integer.MAX_VALUE) clippings[ch]=true;
						buffidx+=4;
						break;
					}
					peakSums[ch]+=(float)value*(float)value;
					sampleCounts[ch]++;
					// The window is sampleRate/2 samples per channel, so 24000 samples at 48000
					// Hz.
					if(sampleRate/2<=sampleCounts[ch]){
						String levelString="";
						double sampleValueRms=Math.sqrt(peakSums[ch]/sampleCounts[ch]);
						if(sampleValueRms>0){
							// For 16 bit, an RMS of 3277 gives 70.31 - 90.31 = -20 dB.
							float sampleValueRmsDB=(float)(20*Math.log10(sampleValueRms))-maxDB;
							levelString=DB_FORMAT.format(sampleValueRmsDB) + "dB " + (clippings[ch]==false?"OK":"CLIP") ;
						}
						else{
							// An RMS of zero has no logarithm, so the channel is reported as
							// muted.
							levelString="muted  , " + (clippings[ch]==false?"OK":"CLIP") ;
						}
						Message levelMessage=handler.obtainMessage();
						levelMessage.what=ch; // we use the what field for channel
						levelMessage.obj=levelString;
						handler.sendMessage(levelMessage);

						// Resets only this channel; other channels fill their windows
						// independently.
						peakSums[ch]=0;
						sampleCounts[ch]=0;
						clippings[ch]=false;
					}
				}
			}
		}
				
		/**
		 * Takes one buffer at a time from the shared list and processes it outside the lock, so
		 * the recorder is not blocked while levels are computed.
		 */
		public void run(){			
			while(!this.stopped){
				byte[] buffer=null;
				synchronized(this.buffers){
					while(buffers.size()==0 && !this.stopped){
						try {
							buffers.wait(100); // wake up at least every 100 ms to check the stop flag
						} catch (InterruptedException e) {
						}
					}
					if(buffers.size()>0){
						// Removes from the front, so buffers are processed in arrival order.
						buffer=buffers.remove(0);
					}
				}
				if(buffer!=null && buffer.length>0){
					processBlock(buffer, 0, buffer.length, this.channels, this.bitDepth, this.sampleRate);
				}
			}
		}
		
		/**
		 * Only sets the flag; the loop ends within about 100 ms, and buffers still queued may be
		 * left unprocessed.
		 */
		public void stopThread(){
			this.stopped=true;
		}
	}

}
