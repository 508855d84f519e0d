package audio;

import de.dalvarix.usbaudio.ui.StreamFormat;

/**
 * The format a transfer chain streams: the stream format the screens list, under the names the
 * transfers and consumers read.
 */
public class AudioFormat extends StreamFormat {

	public AudioFormat(int sampleRate, short channels, short bitDepth) {
		super(sampleRate, channels, bitDepth);
	}

	public short getChannelCount() {
		return getChannels();
	}

	public short getBitsPerSample() {
		return getBitDepth();
	}

	/**
	 * The filter library keeps one filter per channel, so it is set up with the channel count.
	 */
	public int getFilterParameter() {
		return getChannels();
	}
}
