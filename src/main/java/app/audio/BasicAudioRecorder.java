package app.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.ArrayList;

/**
 * Class reading PCM data from the audio devices.
 */
public class BasicAudioRecorder extends Thread {

	// File path (unused)
	private String filePath = "/mnt/sdcard/audiorecord.bin";

	/**
	 * Set by requestStop from another thread; run and fillBuffer recheck it at least every 100 ms.
	 */
	private boolean stopped;
	private final ArrayList<byte[]> buffers;
	private final int sampleRate;
	private final int channels;
	private final short bitSize;
	private final short sampleSize;
	private final int encoding;
	// Current buffer
	private int readOffset;
	/**
	 * The packet currently being drained, kept across fillBuffer calls with readOffset. It is
	 * unlocked, so fillBuffer needs a single calling thread.
	 */
	private byte[] currentBuffer;

	/**
	 * @param sampleRate samples/sec
	 * @param channels number of channels (1=mono, 2=stereo, etc.)
	 * @param bitSize size of one sample (8 or 16 bits)
	 * @param sampleSize size of one sample (8, 16, 32 bits)
	 */
	public BasicAudioRecorder( final int sampleRate, final int channels, final short bitSize, final short sampleSize ) {

		super();
		// Determine sampling parameters
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bitSize = bitSize;
		this.sampleSize = sampleSize;
		// Encoding
		if( bitSize == 8 ) {

			this.encoding = AudioFormat.ENCODING_PCM_8BIT;
		}
		else {

			this.encoding = AudioFormat.ENCODING_PCM_16BIT;
		}
		// Initialize buffer
		this.buffers = new ArrayList<byte[]>();
		// Set to OK
		this.stopped = false;
		// Initialise read offsets
		this.readOffset = 0;
		this.currentBuffer = null;
	}

	/**
	 * Returns number of recorded packets queued for reading.
	 */
	public int queuedCount() {

		// Doesn't count the packet in currentBuffer, and is taken without the lock.
		return this.buffers.size();
	}

	/**
	 * Fill buffer.
	 */
	public void fillBuffer( final byte[] pData, final int off, final int len ) {

		// set reader offset
		int lOffset = off;
		// Feed buffer
		while( ( lOffset < off + len ) && !stopped ) {

			// Wait for any buffer to be available
			while( ( currentBuffer == null ) && !stopped ) {

				// Try to assign a new buffer from the output queue
				synchronized( buffers ) {

					// If there are buffers then take one
					if( buffers.size() > 0 ) {

						// FIFO: the oldest recorded packet comes first.
						currentBuffer = buffers.remove( 0 );
					} // If not buffer is available then wait a little bit
					else {

						try {

							// fillBuffer blocks until len bytes are copied or stop is requested.
							// On stop the remaining range of pData is untouched.
							buffers.wait( 100 ); // FIXME: Hardcoded!
						}
						catch( final InterruptedException e ) {

							e.printStackTrace();
						}
					}
				}
			}

			// Copy data to transmit buffer
			if( currentBuffer != null ) {

				// Get count of bytes to copy to the buffer (take only what is needed from one packet)
				int lCount = Math.min( currentBuffer.length - readOffset, ( off + len ) - lOffset );
				// Copy data.
				System.arraycopy( currentBuffer, readOffset, pData, lOffset, lCount );
				// Increment offset to point at the place where next data has to be written
				lOffset += lCount;
				// Increment our read location
				readOffset += lCount;
				// If we read the last of the buffer then reset the buffer
				if( readOffset >= currentBuffer.length ) {

					// Example: 4096-byte packets with len 1000 take four full calls, then 96 bytes
					// from this packet and 904 from the next.
					readOffset = 0;
					currentBuffer = null;
				}
			}
		}
	}

	/**
	 * Stops recording.
	 */
	public void requestStop() {

		// Stops the read loop in run and releases any fillBuffer wait.
		stopped = true;
		// Signal end of stream
		synchronized( buffers ) {

			buffers.notify();
		}
	}

	/**
	 * Main recording method.
	 */
	@Override
	public void run() {

		// Retrieve minimum buffer size
		final int lMinBufferSize = AudioRecord.getMinBufferSize( sampleRate,
																	( channels == 2 ) ? AudioFormat.CHANNEL_CONFIGURATION_STEREO
																			: AudioFormat.CHANNEL_CONFIGURATION_MONO,
																	encoding );
		System.out.println( "Minimum buffer size for recording=" + lMinBufferSize );
		// An error code from getMinBufferSize leaves nothing to size the recorder with
		if( lMinBufferSize <= 0 ) {

			return;
		}
		// "Normal" buffer size is one second
		int lBufferSize = sampleRate * channels * ( sampleSize / 8 );
		// Next multiple of minimum buffer size
		int lUsedBufferSize = 0;
		while( lUsedBufferSize < lBufferSize ) {

			// Only sizes the recorder's internal buffer. Queued packets stay lMinBufferSize long.
			lUsedBufferSize += lMinBufferSize;
		}
		System.out.println( "Used buffer size for recording=" + lUsedBufferSize );
		// Create audio recorder
		final AudioRecord lAudioRecord = new AudioRecord( MediaRecorder.AudioSource.DEFAULT,
															sampleRate,
															( channels == 2 ) ? AudioFormat.CHANNEL_CONFIGURATION_STEREO
																	: AudioFormat.CHANNEL_CONFIGURATION_MONO,
															encoding,
															lUsedBufferSize );
		// Bail out if we have a problem
		if( lAudioRecord.getState() != AudioRecord.STATE_INITIALIZED ) {

			// Nothing is queued after this, so fillBuffer waits until requestStop.
			System.out.println( "Audio recorder not properly initialized!" );
			// Free the recorder and stop recording
			lAudioRecord.release();
			return;
		}
		// Start recording
		lAudioRecord.startRecording();

		// Buffer
		byte[] lBuffer;

		// Pump INPUT stream of audio packets as data buffers
		while( !stopped ) {

			// Create a new buffer
			lBuffer = new byte[lMinBufferSize];

			// Reader offset
			int lOffset = 0;

			// AudioRecord.read() blocks until data is available, so read in chunks until the
			// buffer is full.
			while( ( lOffset < lBuffer.length ) && !stopped ) {

				// Read data
				final int lReadElements = lAudioRecord.read( lBuffer, lOffset, lBuffer.length - lOffset );
				// Inform on error
				if( lReadElements < 0 ) {

					// Read errors don't clear, so recording ends here.
					System.out.println( "Recording data error=" + lReadElements );
					// Stop recording
					requestStop();
					continue;
				}
				else {

					// should not happen if reading blocks, just a check
					if( lReadElements == 0 ) {

						System.out.println( "No data read???" );
					}
					// increment offset to read next chunk
					lOffset += lReadElements;
				}
			}
			// Put the new buffer in the ongoing list
			synchronized( buffers ) {

				// There is no cap on queued packets. A packet interrupted by stop is queued with a
				// zero tail.
				buffers.add( lBuffer );
				buffers.notify();
			}
		}
		// Stop recording and release allocated resources
		lAudioRecord.stop();
		// The recorder can't be reused after release().
		lAudioRecord.release();
	}

}
