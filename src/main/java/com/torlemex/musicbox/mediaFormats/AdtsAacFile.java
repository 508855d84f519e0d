package com.torlemex.musicbox.mediaFormats;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * A short summary of the ADTS header:
 fields are transmitted MSB bit first.

 "syncword":  FFF, all bits must be 1

 "ID": MPEG Version: 0 for MPEG-4, 1 for MPEG-2

 "layer": 2 bits, always 00

 "protection_absent":  Warning, set to 1 if there is no CRC and 0 if there is CRC

 "profile":  the MPEG-4 Audio Object Type minus 1

 "sampling_frequency_index":  index into the table of supported sampling frequencies

 "private_bit": guess what, it's private :)

 "channel_configuration":  the number of channels, with 7 representing 7.1 (8 channels)

 "aac_frame_length": length of AAC frame including set of audio samples, bytes plus header length

 "adts_buffer_fullness": 0x7FF indicates VBR

 "no_raw_data_blocks_in_frame": subtract one from number of AAC frames in ADTS frame, typically 0 for one frame
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AdtsAacFile extends RandomAccessFile {
	private static final String TAG = "AdtsAacFile";
	
	static final int SYNC_WORD = 0xFFF0;
	private int bitsPerSample = 0;

	int headerBits;
	private ByteBuffer[] inputBuffers = null;
	private ByteBuffer[] outputBuffers = null;
	private MediaCodec codec = null;
	private int inputRemaining = 0;
	private int currentInputIndex = -1;
	private boolean outputDone = false;

	public AdtsAacFile(File file) throws FileNotFoundException {
		super(file, "rw");
	}

	private void drainOutput(long timeoutUs) throws IOException {
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		int outputIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
		while (outputIndex >= 0) {
			byte[] buffer = new byte[bufferInfo.size];
			outputBuffers[outputIndex].get(buffer);
			if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                onCodecConfig(buffer);
            } else {
                writeAdtsHeader(buffer.length);
                write(buffer);
            }
			if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				outputDone = true;
			}
			outputBuffers[outputIndex].rewind();
			codec.releaseOutputBuffer(outputIndex, false);
			outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
		}
		if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
		    outputBuffers = codec.getOutputBuffers();
		} else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			Log.d(TAG, "new output format " + codec.getOutputFormat().toString());
		}
	}
	
	private void onCodecConfig(byte[] buffer) {
		// Codec configuration data is ignored
	}
	
	private void writeAdtsHeader(int bodySize) throws IOException {
		int packetSize = bodySize + 7;
		writeHeaderWord(0xFFF1);
		writeHeaderWord(headerBits | (packetSize >> 11));
		writeHeaderWord((packetSize << 5) | 0x1F);
		writeHeaderByte(0xFC);
	}

	private void writeAdtsHeaderWithCrc(int bodySize, byte[] crc) throws IOException {
		int packetSize = bodySize + 9;
		writeHeaderWord(SYNC_WORD);
		writeHeaderWord(headerBits | (packetSize >> 11));
		writeHeaderWord((packetSize << 5) | 0x1F);
		writeHeaderByte(0xFC);
		writeHeaderWord(0xFFFF);
		
	}

	private void writeHeaderWord(int w) throws IOException {
		byte[] bytes = {(byte) ((w >> 8) & 0xFF), (byte) (w & 0xFF)};
		write(bytes);
	}

	private void writeHeaderPad(int padding) throws IOException {
		byte[] bytes = new byte[padding];
		write(bytes);
	}

	private void writeHeaderByte(int c) throws IOException {
		byte[] bytes = {(byte) (c & 0xFF)};
		write(bytes);
	}

	private void queueInput(byte[] buffer, int offset, int length) throws IOException {
		int end = offset + length;
		
		while(offset < end) {
			if (currentInputIndex < 0) {
				currentInputIndex = codec.dequeueInputBuffer(100000);
				if (currentInputIndex >= 0) {
					inputBuffers[currentInputIndex].rewind();
					inputRemaining = inputBuffers[currentInputIndex].remaining();
				} else {
					drainOutput(0);
					continue;
				}
			}
			int inputEnd;

			int start = inputBuffers[currentInputIndex].position();

			if (end - offset <= inputRemaining) {
				// Remaining data fits into the current input
				inputBuffers[currentInputIndex].put(buffer, offset, end - offset);
				inputEnd = start + (end - offset);
				inputRemaining -= end - offset;
				offset = end;
			} else {
				// Queue as much audio as will fill the current input
				inputBuffers[currentInputIndex].put(buffer, offset, inputRemaining);
				offset += inputRemaining;
				inputEnd = start + inputRemaining;
				inputRemaining = 0;
			}

			if (inputRemaining == 0) {
				// Submit the full input buffer
				codec.queueInputBuffer(currentInputIndex, 0, inputEnd, 0, 0);
				// Prepare for the next block
				currentInputIndex = codec.dequeueInputBuffer(1000);
				if (currentInputIndex >= 0) {
					inputBuffers[currentInputIndex].rewind();
					inputRemaining = inputBuffers[currentInputIndex].remaining();
				}

				drainOutput(0);
			}
		}
	}

	public void configure(int sampleRate, int channelCount, int bitRate, int bitsPerSample)
			throws IOException {
		codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
		MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
															sampleRate, channelCount);
        int profile = 2;    // AAC LC
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, profile);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		codec.start();
	
		inputBuffers = codec.getInputBuffers();
		outputBuffers = codec.getOutputBuffers();
		currentInputIndex = -1;

		this.bitsPerSample = bitsPerSample;
	}
	

	public void openEncoder(int profile, int sampleRate, int channels, int bitsPerSample, int bitRate)
			throws IOException {
		configure(sampleRate, channels, bitRate, bitsPerSample);
		headerBits = 0x4000 | (sampleRateIndex(sampleRate) << 10) | (channels << 6);
	}

	public void flush() throws IOException {
		if (currentInputIndex >= 0) {
			int bufferEnd = inputBuffers[currentInputIndex].position();
			codec.queueInputBuffer(currentInputIndex, 0, bufferEnd, 0, 0);
		}
		drainOutput(0);
		currentInputIndex = codec.dequeueInputBuffer(1000000);
		if (currentInputIndex >= 0) {
			codec.queueInputBuffer(currentInputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			while (!outputDone) {
				drainOutput(1000000);
			}
		}
		codec.stop();
		codec.release();
	}

	
	public void writePcm16(byte[] buffer, int offset, int length) throws IOException {
		if (bitsPerSample == 16) {
			// pass through
			queueInput(buffer, offset, length);
		}	
	}
	

	public void writePcm24(byte[] buffer, int offset, int length) throws IOException {
		if (bitsPerSample == 24) {
			// pass through
			queueInput(buffer, offset, length);
		} else {
			byte[] buffer16 = new byte[length / 2];
			int j = 0;
			for (int i = 0; i < length; i += 4) {
				buffer16[j++] = buffer[i + offset + 1];
				buffer16[j++] = buffer[i + offset + 2];
			}
			queueBytes(buffer16);
		}
	}

	private int sampleRateIndex(int sampleRate) {
		switch (sampleRate) {
			case 96000: return 0;
			case 88200: return 1;
			case 64000: return 2;
			case 48000: return 3;
			case 44100: return 4;
			case 32000: return 5;
			case 24000: return 6;
			case 22050: return 7;
			case 16000: return 8;
			case 12000: return 9;
			case 11025: return 10;
			case 8000: return 11;
			case 7350: return 12;
		}
		return 15;
	}
	
	private void queueBytes(byte[] buffer) throws IOException {
		queueInput(buffer, 0, buffer.length);
	}
}
