package app.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;

/**
 * Class playing audio data. This variant also sets up the native sample rate converter.
 */
public class ResamplingAudioPlayer extends Thread {

	private final static int DEFAULT_TIMEOUT_MS = 500;
	private final static int DEFAULT_CHANNEL_MODE = 2;

	// Output rate, clamped to 8 kHz .. 48 kHz
	private final int outputRate;
	/**
	 * Set by requestStop from another thread; run rechecks it at least every 100 ms.
	 */
	private volatile boolean stopped;
	/**
	 * FIFO of private copies from enqueue, and the monitor shared by enqueue, requestStop and run.
	 */
	private ArrayList<byte[]> buffers;
	private final int channels;
	private final short bitSize;
	/**
	 * Sizes the one-second buffer at outputRate. bitSize plays no part in the track, which is
	 * always 16-bit PCM.
	 */
	private final short sampleSize;
	private final SampleRateConverter converter;
	private float rateFactor;
	private int readOffset;

	/**
	 * @param sampleRate samples/sec
	 * @param channels number of channels (1=mono, 2=stereo, etc.)
	 * @param bitSize size of one sample (8 or 16 bits)
	 * @param sampleSize size of one sample (8, 16, 32 bits)
	 */
	public ResamplingAudioPlayer( final int sampleRate, final int channels, final short bitSize, final short sampleSize ) {

		super();
		// Determine sampling parameters
		this.channels = channels;
		this.bitSize = bitSize;
		this.sampleSize = sampleSize;
		// Initialize buffer
		this.buffers = new ArrayList<byte[]>();
		// Set rate that will be forced by resampling
		if( sampleRate < 8000 ) this.outputRate = 8000;
		else if( sampleRate > 48000 ) this.outputRate = 48000;
		else this.outputRate = sampleRate;
		// The constructor clamps outputRate, so an input below 8000 plays at 8000 and one above
		// 48000 plays at 48000.
		System.out.println( "Playing back at sample rate=" + this.outputRate + " Hz." );
		// Sample rate converter
		// Determine resampling factor ("push" factor as needed by SampleRateConverter library)
		this.converter = SampleRateConverter.getInstance();
		// Input rate over output rate. 96000 gives outputRate 48000 and factor 2.0, 4000 gives
		// 8000 and factor 0.5, and any rate inside the range gives 1.0.
		this.rateFactor = ( float ) sampleRate / ( float ) this.outputRate;
		System.out.println( "Initial sample rate conversion factor=" + this.rateFactor );
		this.readOffset = 0;
		// Converter channel c carries audio channel c. Because the instance is shared, the player
		// constructed last sets the factor for every player.
		for( int c = 0; c < channels; c++ ) this.converter.setPushFactor( c, this.rateFactor );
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

			buffers.add( lDataBuffer );
			buffers.notify();
		}
	}

	/**
	 * Converts interleaved 16-bit frames from the input rate to outputRate.
	 */
	private byte[] resample( final byte[] pData ) {

		final int lFrames = pData.length / 2 / channels;
		final float[][] lOut = new float[ channels ][];
		int lOutFrames = Integer.MAX_VALUE;
		for( int c = 0; c < channels; c++ ) {

			final float[] lIn = new float[ lFrames ];
			for( int i = 0; i < lFrames; i++ ) {

				final int lAt = ( i * channels + c ) * 2;
				lIn[ i ] = ( short )( ( pData[ lAt ] & 0xff ) | ( pData[ lAt + 1 ] << 8 ) );
			}
			lOut[ c ] = converter.convert( c, lIn, lFrames );
			lOutFrames = Math.min( lOutFrames, lOut[ c ].length );
		}
		final byte[] lData = new byte[ lOutFrames * channels * 2 ];
		for( int i = 0; i < lOutFrames; i++ ) {

			for( int c = 0; c < channels; c++ ) {

				final int lSample = Math.max( Short.MIN_VALUE, Math.min( Short.MAX_VALUE, Math.round( lOut[ c ][ i ] ) ) );
				lData[ ( i * channels + c ) * 2 ] = ( byte ) lSample;
				lData[ ( i * channels + c ) * 2 + 1 ] = ( byte ) ( lSample >> 8 );
			}
		}
		return lData;
	}

	/**
	 * Stops playback.
	 */
	public void requestStop() {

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
		final int lMinBufferSize = AudioTrack.getMinBufferSize( this.outputRate,
																( channels == 2 ) ? AudioFormat.CHANNEL_CONFIGURATION_STEREO
																		: AudioFormat.CHANNEL_CONFIGURATION_MONO,
																AudioFormat.ENCODING_PCM_16BIT );
		System.out.println( "Minimum buffer size for playback=" + lMinBufferSize );
		// An error code from getMinBufferSize leaves nothing to size the track with
		if( lMinBufferSize <= 0 ) {

			return;
		}
		// "Normal" buffer size is one second
		int lBufferSize = this.outputRate * channels * ( sampleSize / 8 );
		// Next multiple of minimum buffer size
		int lUsedBufferSize = 0;
		// Rounds up to a multiple of the minimum, starting from the clamped rate. A 96000 Hz
		// stereo input with sampleSize 16 asks for 48000 * 2 * 2 = 192000 bytes.
		while( lUsedBufferSize < lBufferSize ) {

			lUsedBufferSize += lMinBufferSize;
		}
		System.out.println( "Used buffer size for playback=" + lUsedBufferSize );
		// Create audio track
		final AudioTrack lAudioTrack = new AudioTrack( AudioManager.STREAM_MUSIC,
														this.outputRate,
														( channels == 2 ) ? AudioFormat.CHANNEL_CONFIGURATION_STEREO
																: AudioFormat.CHANNEL_CONFIGURATION_MONO,
														AudioFormat.ENCODING_PCM_16BIT,
														lUsedBufferSize,
														AudioTrack.MODE_STREAM );
		System.out.println( "Native sample rate=" + AudioTrack.getNativeOutputSampleRate( AudioManager.STREAM_MUSIC ) );
		System.out.println( "Channel count=" + lAudioTrack.getChannelCount() );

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

					// Index 0 keeps packets in enqueue order.
					lBuffer = buffers.remove( 0 );
				}
				// If not buffer is available then wait a little bit
				else {

					try {

						// The timeout bounds how long a stop request can go unseen without a
						// notify. An interrupt is only logged.
						buffers.wait( 100 ); // FIXME: Hardcoded!
					}
					catch( final InterruptedException e ) {

						e.printStackTrace();
					}
				}
			}

			// Did we get a new buffer?
			if( lBuffer != null ) {

				if( rateFactor != 1 ) lBuffer = resample( lBuffer );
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

						// Reached at most once, on the first write returning 0, and only for an
						// initialised track.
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
		// The track is unusable after release().
		lAudioTrack.release();
	}

}
