/*
 * Feeds PCM audio from the Spotify SDK to an Android AudioTrack through a ring buffer. On the
 * SDK's thread, onAudioDataDelivered upmixes mono to stereo and waits until the ring buffer
 * accepts the samples. Once more than minBufferSize samples are queued, a writer thread drains the
 * buffer into the track. The pause, flush, resume and stop callbacks start, interrupt or tear down
 * that thread and track, and share the playing, earlyPaused and counter fields with it.
 */
package com.torlemex.musicbox.MediaController;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import com.spotify.sdk.android.player.AudioController;
import com.spotify.sdk.android.player.AudioRingBuffer;

public class SpotifyAudioOutput implements AudioController {
	
	private static final String TAG = "AudioControllerSpotify";
	
	private AudioTrack audioTrack = null;
	/**
	 * Set from AudioTrack.getMinBufferSize on the first delivery; it sizes the track and ring
	 * buffer (times 4), the writer's sample array and the prebuffer threshold.
	 */
	private int minBufferSize = 0;
	/**
	 * Counts samples queued into the ring buffer (samplesWritten) and moved on to the track
	 * (samplesRead); both reset to 0 on flush and when the writer stops on an empty buffer.
	 */
	private int samplesWritten = 0;
	private int samplesRead = 0;
	
	private AudioRingBuffer ringBuffer = null;
	
	private boolean playing = false;
	/**
	 * Set by earlyPause; only onAudioFlush or onAudioPaused clears it.
	 */
	private boolean earlyPaused = false;
	private Thread writerThread = null;
	private final Object writeLock = new Object();
	
	/**
	 * Copies each mono sample into both the left and right slots, so {1,2,3} becomes
	 * {1,1,2,2,3,3}.
	 */
	private short[] upmixToStereo(short[] source, int sourceLength){
        short[] newS = new short[sourceLength*2];
        for(int i=0; i < sourceLength; i++){
            newS[i*2] = source[i];
            newS[(i*2)+1] = source[i];
        }
        return newS;
    }
	
	private void startWriterThread(){
		// Does nothing while a writer is marked as playing, or before the first delivery has
		// created the track.
		if((!playing) && (audioTrack !=null)){
			writerThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					int runCount = 0;
					// consecutive passes that found the ring buffer empty
					int emptyCount = 0;
					short samples[] = new short[minBufferSize];
					int samplesLeft = 0;
					boolean loop = false;
					int peek = 0;
					
					Log.i(TAG, "audioTrack: play at " + samplesWritten);
					try{
						// Each new thread calls play(), which also resumes a track left paused by
						// onAudioPaused or earlyPause; if play() fails, playing is cleared again.
						audioTrack.play();
					}catch(Exception e){
						Log.e(TAG, "startPlaying: audioTrack.play() exception: "+e.getMessage());
						e.printStackTrace();
						playing = false;
						return;
					}

					// The loop ends on interruption, on any exception (including
					// InterruptedException from a sleep), or when the buffer stays empty.
					while (!Thread.interrupted() && !loop) {
					
						try{
							synchronized(writeLock){
							if(runCount >= 100){
								Log.i(TAG, "totals: read " + samplesRead + " written " + samplesWritten + " diff " + (samplesWritten - samplesRead));	      	    	  
								runCount = 0;
							} else {
								runCount++;
							}
							samplesLeft = 0;        		
							// peek copies samples without consuming them; only the count the track
							// accepts is removed, so after a partial write the rest waits for the
							// next pass.
							peek = ringBuffer.peek(samples);
							if(peek > 0){
								samplesLeft = peek; 
							}
							
							if( samplesLeft > 0 ){	    		  
								emptyCount = 0;
									
								int written = audioTrack.write(samples, 0, samplesLeft);
								
								if (0 != written) {
									
									if(written < minBufferSize){
										Log.i(TAG, "thread: " + "read " + samplesLeft + " written " + written);
									}  			
									 
									ringBuffer.remove(written);
									samplesRead += written;
											
								} else {
									Log.i(TAG, "thread: sleep, written == 0");
									Thread.sleep(10);
								}
			    	      	 
							} else {
								// More than 10 empty passes in a row end playback: after 11 sleeps
								// of 10 ms (about 110 ms without data) the track stops and the
								// counters reset, so the next delivery must prebuffer again.
								if(emptyCount > 10){
									loop = true;
									playing = false;
									audioTrack.stop();
									samplesRead = 0;
									samplesWritten = 0;
								} else {		    	      	 
									Thread.sleep(10);
									emptyCount++;
								}
							}
							}
						}catch(Exception e){
							Log.i(TAG, "thread: " + e);
							loop = true;
						}
					}
					Log.i(TAG, "thread: exiting");		
				}
			},"spotifyWriterThread");
			writerThread.start();
			playing = true;
		}
	}

	/**
	 * Pauses the track and interrupts the writer but keeps the buffered samples; earlyPaused then
	 * makes onAudioDataDelivered refuse data.
	 */
	public void earlyPause(){		
		Log.i(TAG, "earlyPause");
		if(playing == true){
			earlyPaused = true;
			playing = false;
			if(audioTrack != null){
				audioTrack.pause();
				if(writerThread != null)
					writerThread.interrupt();
			}
		}
	}
  
	@Override
	public int onAudioDataDelivered(short[] samples, int sampleCount, int sampleRate, int channels) {
		int written = 0;		

		// The first delivery, or the first after stop(), builds a stereo 16-bit track and ring
		// buffer from the sample rate delivered then.
		if(audioTrack == null){					
			minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
			Log.d(TAG, "audioTrack: minSize " + minBufferSize);

			if(audioTrack != null)
				audioTrack.release();
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize*4, AudioTrack.MODE_STREAM);
			ringBuffer = new AudioRingBuffer( minBufferSize*4 );
		}		

		AudioRingBuffer buffer = ringBuffer;
		if(buffer == null){
			return 0;
		}
		if(sampleCount > 0){
			// While early-paused the method returns 0, so no samples are reported as taken.
			if(earlyPaused){ //try to fastforward device pause
				Log.d(TAG, "earlyPause: numSamples " + sampleCount + " samples length " + samples.length + " written " + written + " sampleRate " + sampleRate + " channels " + channels);
				return 0;
			}

			// Mono input is doubled into interleaved stereo, so 1000 samples become 2000 before
			// writing.
			if(channels == 1){
				samples = upmixToStereo(samples,sampleCount);
				sampleCount *= 2;

			}
			written = buffer.write(samples, sampleCount);

			// While the ring buffer is full, this blocks the SDK thread and retries every 10 ms
			// until the writer frees space or earlyPause is called.
			while(written == 0){
				SystemClock.sleep(10);
				if(earlyPaused){ //try to fastforward device pause
					Log.d(TAG, "earlyPauseWait: numSamples " + sampleCount + " samples length " + samples.length + " written " + written + " sampleRate " + sampleRate + " channels " + channels);
					return 0;
				}
				written = buffer.write(samples, sampleCount);
			}

			samplesWritten += written;
			if(written < 2048){
				Log.d(TAG, "numSamples " + sampleCount + " samples length " + samples.length + " written " + written + " sampleRate " + sampleRate + " channels " + channels);
				Log.i(TAG, "totals: read " + samplesRead + " written " + samplesWritten + " diff " + (samplesWritten - samplesRead));
			}

			// Output starts only after more than minBufferSize samples are queued; this happens
			// again after each reset of samplesWritten.
			if(!playing){
				if(samplesWritten > minBufferSize){           	
					startWriterThread();
				}
			} 
		}
		// Mono counts are halved again, so 2000 stereo samples written report the 1000 source
		// samples taken.
		return channels == 1 ? written / 2 : written;
	}

	@Override
	public void onAudioFlush() {
		Log.i(TAG, "audioFlush");
		// Drops all queued audio: the track is stopped and flushed, the writer is interrupted, and
		// the counters and ring buffer are cleared. Without a track, only earlyPaused is cleared.
		earlyPaused = false;
		if(audioTrack != null){
			audioTrack.stop();
			audioTrack.flush();
			playing = false;
			if(writerThread != null)
				writerThread.interrupt();
			samplesRead = 0;
			samplesWritten = 0;
			if(ringBuffer != null){
				ringBuffer.clear();
			}
		}
	}

	@Override
	public void onAudioPaused() {
		Log.i(TAG, "audioPaused");
		earlyPaused = false;
		// Unlike a flush, this keeps the buffered samples, so onAudioResumed continues from them.
		if(playing == true){
			playing = false;
			if(audioTrack != null){
				audioTrack.pause();
				if(writerThread != null)
					writerThread.interrupt();
			}
		}
	}

	@Override
	public void onAudioResumed() {
		Log.i(TAG, "audioResumed");
		startWriterThread();
	}

	@Override
	public void start() {
		Log.i(TAG, "audioStart");
	}

	@Override
	public void stop() {
		Log.i(TAG, "audioStop");
		// After release the track is null, so the next delivery builds a new track and a new ring
		// buffer.
		if(audioTrack != null){
			audioTrack.release();
			audioTrack = null;
		}
		if(ringBuffer != null){
			ringBuffer.clear();
			ringBuffer = null;
		}
	}

}
