package app.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;

/**
 * Class playing audio data
 */
public class AudioPlayer extends Thread {

	/**
	 * Written by requestStop on the caller's thread and polled by run; the loops recheck it at
	 * least every 100 ms.
	 */
	private volatile boolean stopped;
	/**
	 * FIFO of private copies handed from enqueue to run. It is also the monitor for wait and
	 * notify, and every access to it holds its lock.
	 */
	private ArrayList<byte[]> buffers;
	private final int sampleRate;
	private final int channels;
	private final short bitSize;
	/**
	 * Only sizes the one-second buffer in run; bitSize alone picks the encoding.
	 */
	private final short sampleSize;
	private final int encoding;

	/**
	 * @param sampleRate samples/sec
	 * @param channels number of channels (1=mono, 2=stereo, etc.)
	 * @param bitSize size of one sample (8 or 16 bits)
	 * @param sampleSize size of one sample (8, 16, 32 bits)
	 */
	public AudioPlayer( final int sampleRate, final int channels, final short bitSize, final short sampleSize ) {

		super();
		// Determine sampling parameters
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bitSize = bitSize;
		this.sampleSize = sampleSize;
		// Initialize buffer
		this.buffers = new ArrayList<byte[]>();
		// Encoding
		if( bitSize == 8 ) {

			this.encoding = AudioFormat.ENCODING_PCM_8BIT;
		}
		else {

			// Any bitSize other than 8, including 32, is played as 16-bit PCM.
			this.encoding = AudioFormat.ENCODING_PCM_16BIT;
		}
		// Set to OK
		this.stopped = false;
	}

	/**
	 * Enqueue data for playback.
	 */
	public void enqueue( final byte[] pData, final int off, final int len ) {

		// Create buffer
		final byte[] lDataBuffer = new byte[len];
		// Copy data into buffer
		System.arraycopy( pData, off, lDataBuffer, 0, len );
		// Wait for buffer to be available and put new buffer in
		synchronized( buffers ) {

			// Wakes run early from its 100 ms wait.
			buffers.add( lDataBuffer );
			buffers.notify();
		}
	}

	/**
	 * Stops playback.
	 */
	public void requestStop() {

		// Set before the notify so the woken loop sees it and exits instead of waiting again.
		stopped = true;
		// Signal end of stream
		synchronized( buffers ) {

			buffers.notify();
		}
	}

	/**
	 * Main playback method.
	 */
	@Override
	public void run() {

		// Retrieve minimum buffer size
		final int lMinBufferSize = AudioTrack.getMinBufferSize( sampleRate,
																( channels == 2 ) ? AudioFormat.CHANNEL_CONFIGURATION_STEREO
																		: AudioFormat.CHANNEL_CONFIGURATION_MONO,
																encoding );
		System.out.println( "Minimum buffer size for playback=" + lMinBufferSize );
		// An error code from getMinBufferSize leaves nothing to size the track with
		if( lMinBufferSize <= 0 ) {

			return;
		}
		// "Normal" buffer size is one second
		int lBufferSize = sampleRate * channels * ( sampleSize / 8 );
		// Next multiple of minimum buffer size
		int lUsedBufferSize = 0;
		// Rounds up to a whole multiple of the minimum. For example, 44100 Hz stereo with
		// sampleSize 16 asks for 176400 bytes, and a minimum of 14144 gives 13 * 14144 = 183872. A
		// sampleSize below 8 makes the target 0, so the size stays 0.
		while( lUsedBufferSize < lBufferSize ) {

			lUsedBufferSize += lMinBufferSize;
		}
		System.out.println( "Used buffer size for playback=" + lUsedBufferSize );
		System.out.println( "Request: Channel count=" + channels );
		System.out.println( "Request: Sample rate=" + sampleRate );
		System.out.println( "Request: Bit size=" + bitSize );
		// Create audio track
		final AudioTrack lAudioTrack = new AudioTrack( AudioManager.STREAM_MUSIC,
														sampleRate,
														( channels == 2 ) ? AudioFormat.CHANNEL_CONFIGURATION_STEREO
																: AudioFormat.CHANNEL_CONFIGURATION_MONO,
														encoding,
														lUsedBufferSize,
														AudioTrack.MODE_STREAM );
		System.out.println( "Track: Native sample rate="
				+ AudioTrack.getNativeOutputSampleRate( AudioManager.STREAM_MUSIC ) );
		System.out.println( "Track: Channel count=" + lAudioTrack.getChannelCount() );
		System.out.println( "Track: Sample rate=" + lAudioTrack.getSampleRate() );
		System.out.println( "Track: Bit size=" + ( lAudioTrack.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT
				? "8"
				: "16" ) );

		// Is the audio stream playing?
		boolean lAudioTrackPlaying = false;
		// Buffer ready to be played out
		byte[] lBuffer;
		// Byte writting offset
		int lOffset;

		// Pump INPUT stream of audio packets as data buffers
		while( !stopped ) {

			// Get next data buffer
			lBuffer = null;
			// Wait for buffer to be available
			synchronized( buffers ) {

				// If there are buffers then take one
				if( buffers.size() > 0 ) {

					// Taking index 0 plays packets in enqueue order.
					lBuffer = buffers.remove( 0 );
				}
				// If not buffer is available then wait a little bit
				else {

					try {

						// The timeout lets stopped be rechecked even without a notify. An
						// interrupt is only logged and the loop carries on.
						buffers.wait( 100 ); // FIXME: Hardcoded!
					}
					catch( final InterruptedException e ) {

						e.printStackTrace();
					}
				}
			}

			// Did we get a new buffer?
			if( lBuffer != null ) {

				// Writer offset
				lOffset = 0;

				// 1. Buffer can be larger than lUsedBufferSize, so write data in chunks.
				// 2. AudioTrack.write() sends data through blocking calls, so the buffer used for the
				// track MUST BE large enough to hold a complete packet!
				// 3. Write operation is also blocking, so it is recommended to start playback AFTER
				// buffer has been filled once.
				while( ( lOffset < lBuffer.length ) && !stopped ) {

					// Write data
					final int lWrittenElements = lAudioTrack.write( lBuffer, lOffset, lBuffer.length - lOffset );
					// Inform on error
					if( lWrittenElements < 0 ) {

						// An error drops the rest of this buffer.
						System.out.println( "Problem writing data to audio track: " + lWrittenElements );
						break;
					}
					else {

						// should not happen if writing blocks, just a check
						if( lWrittenElements == 0 ) {

							System.out.println( "No data written???" );
						}
						// increment offset to write next chunk
						lOffset += lWrittenElements;
					}

					// Start playback if data have been buffered once
					if( !lAudioTrackPlaying && ( lWrittenElements == 0 ) ) {

						// play() runs at most once, on the first write that returns 0, and only if
						// the track reports STATE_INITIALIZED.
						if( lAudioTrack.getState() == AudioTrack.STATE_INITIALIZED ) {

							// Start audio stream
							lAudioTrack.play();
							// Audio track is playing
							lAudioTrackPlaying = true;
						}
					}
				}
			}
		}
		// Stop playback and release allocated resources
		if( lAudioTrack.getState() == AudioTrack.STATE_INITIALIZED ) lAudioTrack.stop();
		// release() follows stop() and frees the native track; the object can't be used
		// afterwards.
		lAudioTrack.release();
	}

}
