package app.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.ArrayList;

/**
 * Class reading PCM data from the audio devices.
 */
public class AudioRecorder extends Thread {

	// File path (unused)
	private String filePath = "/mnt/sdcard/audiorecord.bin";

	private boolean stopped;
	/**
	 * Filled by run as producer and drained by fillBuffer as consumer. It is also the monitor both
	 * use for wait and notify.
	 */
	private final ArrayList<byte[]> buffers;
	private final int sampleRate;
	private final int channels;
	private final short bitSize;
	private final short sampleSize;
	private final int encoding;
	// Current buffer
	private int readOffset;
	/**
	 * The partly drained packet and readOffset carry over between fillBuffer calls. Only
	 * fillBuffer touches them, without a lock, so it must not run on two threads at once.
	 */
	private byte[] currentBuffer;
	// Do we record from the remote submix source instead of the default one?
	private final boolean unprocessed;

	/**
	 * @param sampleRate samples/sec
	 * @param channels number of channels (1=mono, 2=stereo, etc.)
	 * @param bitSize size of one sample (8 or 16 bits)
	 * @param sampleSize size of one sample (8, 16, 32 bits)
	 */
	public AudioRecorder( final int sampleRate, final int channels, final short bitSize, final short sampleSize ) {

		// Use default audio source
		this( sampleRate, channels, bitSize, sampleSize, false );
	}

	/**
	 * @param sampleRate samples/sec
	 * @param channels number of channels (1=mono, 2=stereo, etc.)
	 * @param bitSize size of one sample (8 or 16 bits)
	 * @param sampleSize size of one sample (8, 16, 32 bits)
	 * @param unprocessed record from the remote submix source instead of the default one
	 */
	public AudioRecorder( final int sampleRate,
							final int channels,
							final short bitSize,
							final short sampleSize,
							boolean unprocessed ) {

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
		// Set audio source mode
		this.unprocessed = unprocessed;
	}

	/**
	 * Returns number of recorded packets queued for reading.
	 */
	public int queuedCount() {

		// Excludes the packet held in currentBuffer. It is read without the lock, so it is only a
		// snapshot.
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

						// Packets are consumed in the order run queued them.
						currentBuffer = buffers.remove( 0 );
					} // If not buffer is available then wait a little bit
					else {

						try {

							// fillBuffer returns only after len bytes are copied or stop is
							// requested. After a stop, the rest of pData's range is left as it
							// was.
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

					// Example: with 4096-byte packets and len 1000, four calls take 4000 bytes and
					// the fifth takes the last 96 plus 904 from the next packet.
					readOffset = 0;
					// A null currentBuffer makes the next iteration fetch a fresh packet.
					currentBuffer = null;
				}
			}
		}
	}

	/**
	 * Stops recording.
	 */
	public void requestStop() {

		// Ends both run's read loop and any fillBuffer waiting for data.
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
		// Bail out if the parameters are not supported
		if( lMinBufferSize <= 0 ) {

			return;
		}
		// "Normal" buffer size is one second
		int lBufferSize = sampleRate * channels * ( sampleSize / 8 );
		// Next multiple of minimum buffer size
		int lUsedBufferSize = 0;
		while( lUsedBufferSize < lBufferSize ) {

			// Only the AudioRecord's internal buffer gets this rounded size. For example, 8000 Hz
			// mono with sampleSize 16 asks for 16000 bytes.
			lUsedBufferSize += lMinBufferSize;
		}
		System.out.println( "Used buffer size for recording=" + lUsedBufferSize );
		// Use remote submix or default audio source
		final int lAudioSource = ( unprocessed ? MediaRecorder.AudioSource.REMOTE_SUBMIX
				: MediaRecorder.AudioSource.DEFAULT );
		// Create audio recorder
		final AudioRecord lAudioRecord = new AudioRecord( lAudioSource,
															sampleRate,
															( channels == 2 ) ? AudioFormat.CHANNEL_CONFIGURATION_STEREO
																	: AudioFormat.CHANNEL_CONFIGURATION_MONO,
															encoding,
															lUsedBufferSize );
		// Bail out if we have a problem
		if( lAudioRecord.getState() != AudioRecord.STATE_INITIALIZED ) {

			// Returns before recording and queues nothing, so fillBuffer callers wait until
			// requestStop.
			System.out.println( "Audio recorder not properly initialized!" );
			// Free the native recorder
			lAudioRecord.release();
			// Stop recording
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

				// Each packet is lMinBufferSize bytes, not lUsedBufferSize. The queue has no bound
				// and grows until fillBuffer drains it. A packet cut short by stop is still
				// queued, with its unread tail left as zeros.
				buffers.add( lBuffer );
				buffers.notify();
			}
		}
		// Stop recording and release allocated resources
		lAudioRecord.stop();
		// release() after stop() frees the native recorder.
		lAudioRecord.release();
	}

}
