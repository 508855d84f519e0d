package app.audio;

import de.dalvarix.usbaudio.library.SampleRateConverterInterface;

/**
 * Interface to the native sample rate converter library.
 */
public class SampleRateConverter {

	private static SampleRateConverter instance;

	private final SampleRateConverterInterface converter;

	private SampleRateConverter( final int pChannelCount, final int pBufferSize, final int pBufferCount ) {

		super();
		this.converter = new SampleRateConverterInterface();
		this.converter.init( pChannelCount, pBufferSize, pBufferCount );
	}

	/**
	 * Gives a handle to the class instance.
	 */
	public static SampleRateConverter getInstance() {

		if( instance == null ) {

			// Created on first call only; every later call returns this instance, so these init
			// arguments apply once for the life of the class.
			instance = new SampleRateConverter( 5, 5, 4096 );
		}
		return instance;
	}

	/**
	 * Pushes an audio block through the converter and returns the converted samples.
	 */
	public float[] convert( int pChannelId, float[] pAudioBlock, int pRequestedOutSamples ) {

		// Passes straight through to the library's pushBuffer.
		return converter.pushBuffer( pChannelId, pAudioBlock, pRequestedOutSamples );
	}

	/**
	 * Sets conversion rate
	 */
	public void setPushFactor( int channelId, float pushFactor ) {

		// Applies to the one shared instance, so it affects every user of that channel id.
		converter.setPushFactor( channelId, pushFactor );
	}

}
