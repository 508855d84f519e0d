/*
 * Decodes the first track of a media file to interleaved 16-bit PCM with MediaExtractor and
 * MediaCodec, reducing the data on the way out. 24-bit samples are cut to 16 bits, and high sample
 * rates are thinned by keeping one frame in every 2, 4 or 8. A source is set with setSourceFd or
 * setSourcePath, which call configure to read the track format, choose the sample width and rate
 * factor, and start the codec; until then rateFactor is 0, and the getters and read report
 * nothing. read then works on demand, feeding compressed samples to the codec and copying from its
 * latest output buffer, held in chunk, until the caller's buffer is full or output ends.
 */
package com.torlemex.musicbox.http;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(16)
public class PcmDecoder
{
    private static final String LOG_TAG = "PcmExtractor";
    private MediaExtractor extractor = null;
    private MediaCodec codec = null;
    private MediaFormat format = null;
    /**
     * Codec buffer arrays, indexed by the slot numbers that dequeueInputBuffer and
     * dequeueOutputBuffer return.
     */
    private ByteBuffer[] inputBuffers = null;
    private ByteBuffer[] outputBuffers = null;
    private ByteBuffer[] spareBuffers = null;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Source rate as read from the track, except that a 1-bit track is recorded as 352800.
     */
    private int sampleRate;
    private int channels;
    private int bitsPerSample;
    /**
     * Width of each decoded sample in chunk: 2, or 4 for 24-bit data.
     */
    private int bytesPerSample;
    private int rateFactor;
    /**
     * sawInputEOS stops feeding the codec once the extractor runs dry; sawOutputEOS is set when
     * the codec flags its last buffer and, once chunk is drained, ends read.
     */
    private Boolean sawInputEOS = false;
    private Boolean sawOutputEOS = false;

    public PcmDecoder()
    {
        extractor = new MediaExtractor();
    }

    /**
     * Configures the extractor and the decoder after the file/path source has been set.
     * @throws IOException
     */
    private int configure() throws IOException
    {
        // Track 0 is taken as the audio track. If the sample-rate or channel-count key is missing,
        // getInteger throws, and the exception leaves configure with rateFactor still 0.
        format = extractor.getTrackFormat(0);
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        // find bits per sample
        try {
            // The key is optional; any width other than 24 or 1 is handled as 16-bit.
            bitsPerSample = format.getInteger("bits-per-sample");
            if (bitsPerSample == 24) {
                Log.i(LOG_TAG, "bitsPerSample: 24");
                bytesPerSample = 4;
            }
            else {
                if (bitsPerSample == 1) {
                    // treated as 24 bit at 352.8kHz
                    Log.i(LOG_TAG, "bitsPerSample: 1");
                    bytesPerSample = 4;
                    bitsPerSample = 24;
                    sampleRate = 352800;
                    Log.i(LOG_TAG, "adjust to bitsPerSample 24, sample rate 352.8kHz");
                } else {
                    Log.i(LOG_TAG, "bitsPerSample " + bitsPerSample + ": default 16");
                    bytesPerSample = 2;
                    bitsPerSample = 16;
                }
            }
        }
        // error thrown by getInteger if bitsPerSample not found
        catch (Exception e) {
            Log.i(LOG_TAG, "no bitsPerSample: default 16");
            bytesPerSample = 2;
            bitsPerSample = 16;
        }

        // <rateFactor> specifies the subsampling rate to bring high sampling rates down to 44.1/48kHz
        if (sampleRate == 384000 || sampleRate == 352800) {
            rateFactor = 8;
        } else if (sampleRate == 192000 || sampleRate == 176400) {
            rateFactor = 4;
        } else if (sampleRate == 96000 || sampleRate == 88200) {
            rateFactor = 2;
        } else {
            rateFactor = 1;
        }

        // create the decoder
        String mimeType = format.getString(MediaFormat.KEY_MIME);
        Log.i(LOG_TAG, "mimeType : " + mimeType);
        codec = MediaCodec.createDecoderByType(mimeType);
        codec.configure(format, null, null, 0);
        codec.start();

        // set up the codec
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
        // chunk is enlarged in read whenever a decoded buffer is bigger than outputBufferSize.
        chunk = new byte[outputBufferSize = outputBuffers.length];
        bytesRemaining = 0;
        // The track must be selected before readSampleData can return its samples.
        extractor.selectTrack(0);
        // Resetting both flags lets a newly set source decode from its start.
        sawOutputEOS = sawInputEOS = false;
        return 0;
    }

    public int getChannelCount()
    {
        // rateFactor stays 0 until configure completes, so 0 marks an unconfigured decoder and
        // the getters report 0.
        if (rateFactor == 0) return 0;
        return channels;
    }

    /**
     * Example: a 96000 Hz source gives 48000, and a 1-bit track gives 352800/8 = 44100.
     */
    public int getFrameRate()
    {
        if (rateFactor == 0) return 0;
        return sampleRate / rateFactor;
    }

    /**
     * chunkOffset and bytesRemaining track the unread part of chunk between calls, so one decoded
     * buffer can be spread over several reads.
     */
    private int chunkOffset;
    private int bytesRemaining;
    private byte[] chunk;
    private int outputBufferSize;

    public int read(byte[] buffer, int offset, int length)
    {
        // length must be a multiple of 4 so that a 4-byte stereo frame never runs past the end of
        // the requested range.
        if (rateFactor == 0 || length % 4 != 0) return -1;
        int inputBufIndex;
        int bytesCopied = 0;
        // The loop runs until the codec has signalled end of output and chunk is drained; at that
        // point a partly filled buffer is returned, and 0 once nothing is left.
        while(!sawOutputEOS || bytesRemaining > 0)
        {
            // fill the given buffer, from chunk[] if already decoded
            while (bytesCopied < length && bytesRemaining > 0)
            {
                // reduce 24-bit decoded data to 16-bit
                // and then subsample if sampling rate > 48kHz

                // copy 16-bit sample of each channel to buffer[offset]
                if (bytesPerSample == 2) {
                    buffer[offset++] = chunk[chunkOffset];
                    buffer[offset++] = chunk[chunkOffset+1];
                    bytesCopied += 2;
                    if (channels == 2) {
                        buffer[offset++] = chunk[chunkOffset+2];
                        buffer[offset++] = chunk[chunkOffset+3];
                        bytesCopied += 2;
                    }
                } else { // 4 bytes per sample
                    // For 4-byte samples, bytes 1 and 2 are kept and bytes 0 and 3 dropped; the
                    // second channel starts 4 bytes later, hence bytes 5 and 6.
                    buffer[offset++] = chunk[chunkOffset+1];
                    buffer[offset++] = chunk[chunkOffset+2];
                    bytesCopied += 2;
                    if (channels == 2) {
                        buffer[offset++] = chunk[chunkOffset+5];
                        buffer[offset++] = chunk[chunkOffset+6];
                        bytesCopied += 2;
                    }
                }
                // step through decoded data
                bytesRemaining -= (bytesPerSample * channels * rateFactor);
                chunkOffset += (bytesPerSample * channels * rateFactor);

                // A decoded buffer whose size is not a multiple of the step leaves bytesRemaining
                // negative; the copy loop stops, and the next buffer resets the count.
                if (bytesRemaining < 0) {
                    Log.i(LOG_TAG, "bytesRemaining " + bytesRemaining + " chunkOffset " + chunkOffset);
                }
            }
            if (bytesCopied == length) {
                return bytesCopied;
            }

            // get more decoded data if reached this far
            if (!sawOutputEOS)
            {
                // decode another sample
                // start by getting the next input buffer
                if (!sawInputEOS)
                {
                    // Waits up to 1000 microseconds for a free input slot; if none is free, this
                    // pass only checks the output side. Code past the buffer-full test runs only
                    // when chunk is used up.
                    inputBufIndex = codec.dequeueInputBuffer(1000);
                    if (inputBufIndex >= 0)
                    {
                        ByteBuffer dstBuf = inputBuffers[inputBufIndex];

                        int sampleSize = extractor.readSampleData(dstBuf, 0);
                        long presentationTimeUs = 0;
                        // At end of input, an empty buffer is queued with the end-of-stream flag
                        // so the codec can flush its last output.
                        if (sampleSize < 0)
                        {
                            Log.i(LOG_TAG, "Saw input end of stream!");
                            sawInputEOS = true;
                            sampleSize = 0;
                        }
                        else
                        {
                            presentationTimeUs = extractor.getSampleTime();
                        }
                        codec.queueInputBuffer(inputBufIndex, 
                                0, // offset
                                sampleSize,
                                presentationTimeUs,
                                sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                        // The extractor advances only after a real sample was queued, so each
                        // sample is sent exactly once.
                        if (!sawInputEOS) extractor.advance();
                    }
                }
                // check output
                int res = codec.dequeueOutputBuffer(bufferInfo, 1000);
                // check the output
                if (res >= 0) {

                    // The end-of-stream buffer may still carry data, which is copied below before
                    // the flag stops further decoding.
                    ByteBuffer buf = outputBuffers[res];
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.i(LOG_TAG, "seenOutputEOS");
                        sawOutputEOS = true;
                    }
                    if (bufferInfo.size > 0) {
                        // increase chunk size if needed
                        if (bufferInfo.size > outputBufferSize) {
                            outputBufferSize = bufferInfo.size;
                            chunk = new byte[bufferInfo.size];
                        }
                        // reinitialize chunk at start
                        buf.get(chunk, 0, bufferInfo.size);
                        buf.clear();
                        // start processing new decoded data
                        bytesRemaining = bufferInfo.size;
                        chunkOffset = 0;
                    }
                    // Each output buffer goes back to the codec right after its bytes are copied,
                    // so none is held across calls to read.
                    codec.releaseOutputBuffer(res, false);
                }
                else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                {
                    // With the buffer-array API, the output array has to be fetched again after
                    // this notice.
                    outputBuffers = codec.getOutputBuffers();
                }
                else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                {
                    // This local format shadows the field, so getFormat still returns the track
                    // format read by configure.
                    MediaFormat format = codec.getOutputFormat();
                    Log.d(LOG_TAG, "Output format has changed to " + format);

                    try {
                        // Only the sample width is re-read here. sampleRate and rateFactor keep
                        // their configure values, and a width of 1 is not special-cased.
                        bitsPerSample = format.getInteger("bits-per-sample");
                        if (bitsPerSample == 24) {
                            Log.i(LOG_TAG, "bitsPerSample: 24");
                            bytesPerSample = 4;
                        }
                        else {
                            Log.i(LOG_TAG, "bitsPerSample " + bitsPerSample + ": default 16");
                            bytesPerSample = 2;
                            bitsPerSample = 16;
                        }
                    }
                    catch (Exception e) {
                        Log.i(LOG_TAG, "no bitsPerSample: default 16");
                        bytesPerSample = 2;
                        bitsPerSample = 16;
                    }

                }
                else
                {
                    // Other results, such as the try-again-later value after the 1000-microsecond
                    // wait, are only logged, and the loop polls again.
                    Log.d(LOG_TAG, "res " + res);
                }
            }
        }
        return bytesCopied;
    }

    /**
     * Each object is released at most once, because the fields are nulled after release.
     */
    public void release()
    {
        if (codec != null) {
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    /**
     * Returns configure's result, which is 0; failures reach the caller as exceptions.
     */
    public int setSourceFd(FileDescriptor fd) throws IOException
    {
        extractor.setDataSource(fd);
        return configure();
    }

    public int setSourcePath(String path) throws IOException
    {
        extractor.setDataSource(path);
        return configure();
    }

    /**
     * The track format read by configure; null before any source is set.
     */
    public MediaFormat getFormat()
    {
        return format;
    }
}
