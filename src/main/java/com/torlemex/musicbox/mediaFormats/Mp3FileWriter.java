/*
 * Writes MP3 files by feeding PCM into an Android MediaCodec MPEG audio encoder and appending its
 * output after an ID3 tag; it also edits the ID3 tags of existing MP3 files in place. A new file
 * starts with writeNewId3Tags, which starts the encoder and writes a padded tag, then is filled
 * through writeSamples16 or writeSamples24, and ends with flush, which sends end-of-stream and
 * releases the codec. For editing, readId3Tags finds a V2 tag at the start or a V1 tag in the last
 * 128 bytes, and writeId3Tags rewrites the tag at offset 0 only if it fits. queueInput,
 * drainEncoder and flush share the encoder state in inputIndex, remainingInput and the buffer
 * arrays.
 */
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
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class Mp3FileWriter extends RandomAccessFile {
  private static final String TAG = "Mp3File";

  /**
   * Spare bytes reserved after a new tag, so that later edits through writeId3Tags can grow the
   * tag without moving the audio.
   */
  private static final int PADDING_SIZE = 512;
  private int bitsPerSample = 0;
  private Id3Tag id3Tag;
  /**
   * Offset where the audio starts: just past a V2 tag, or 0 when the file has a V1 tag.
   */
  private long audioOffset;
  /**
   * Bytes left for readPcm, set by markAudioRange.
   */
  private long audioRemaining;

  private int encodedSampleCount = 0;
  private ByteBuffer[] inputBuffers = null;
  private ByteBuffer[] outputBuffers = null;
  private MediaCodec codec = null;
  /**
   * Free bytes left in the input buffer at inputIndex; inputIndex is -1 while no buffer is held.
   */
  private int remainingInput = 0;
  private int inputIndex = -1;
  /**
   * Set by drainEncoder when the end-of-stream output arrives; flush loops until it is true.
   */
  private boolean outputDone = false;

  private boolean isId3V1 = false;

  public Mp3FileWriter(File file) throws FileNotFoundException {
    super(file, "rw");
  }

  /**
   * Unrecognised keys are ignored.
   */
  private void setTagValue(String tag, String value) {
    if (tag.equals("track_title")) {
      id3Tag.setTrackTitle(value);
    } else if (tag.equals("artist")) {
      id3Tag.setArtist(value);
    } else if (tag.equals("album")) {
      id3Tag.setAlbum(value);
    } else if (tag.equals("album_artist")) {
      id3Tag.setAlbumArtist(value);
    } else if (tag.equals("track_number")) {
      id3Tag.setTrackNumber(value);
    } else if (tag.equals("disc_number")) {
      id3Tag.setDiscNumber(value);
    } else if (tag.equals("genre")) {
      id3Tag.setGenre(value);
    }
  }

  /**
   * Waits up to timeoutUs for the first output buffer, then takes any further ready buffers
   * without waiting, writing each at the current file position; codec-config buffers are logged
   * and not written.
   */
  private void drainEncoder(long timeoutUs) throws IOException {
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    int index = codec.dequeueOutputBuffer(info, timeoutUs);
    while (index >= 0) {
      byte[] array = new byte[info.size];
      outputBuffers[index].get(array);

      if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
        Log.w(TAG, "CSD?");
      } else {
        write(array);
      }
      if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
        outputDone = true;
      }
      // Rewinds the buffer and returns it so the codec can reuse it; buffers that are not released
      // would stall the encoder.
      outputBuffers[index].rewind();
      codec.releaseOutputBuffer(index, false);
      index = codec.dequeueOutputBuffer(info, 0);
    }

    switch (index) {
      case MediaCodec.INFO_TRY_AGAIN_LATER:
        // just return
        break;
      case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
        // The old array is stale after this signal, so later indices must be looked up in the
        // refreshed one.
        outputBuffers = codec.getOutputBuffers();
        break;
      case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
        Log.d(TAG, "new output format " + codec.getOutputFormat().toString());
        break;
    }
  }

  /**
   * Fills each codec input buffer completely before queueing it, so one call may queue several
   * buffers or keep a partly filled one across calls. With 4096-byte buffers, two calls of 3000
   * bytes queue one full buffer and leave 1904 bytes pending in the next.
   */
  private void queueInput(byte[] buffer, int offset, int bufferSize) throws IOException {
    int bytesWritten = 0;
    int bytesRemaining = bufferSize;
    while (bytesWritten < bufferSize) {
      if (inputIndex < 0) {
        // Waits up to 100 ms for a free buffer; if none comes, draining output lets the codec free
        // one before the loop retries.
        inputIndex = codec.dequeueInputBuffer(100000L);
        if (inputIndex >= 0) {
          inputBuffers[inputIndex].rewind();
          remainingInput = inputBuffers[inputIndex].remaining();
        } else {
          drainEncoder(0);
          continue;
        }
      }
      // FIXME: What if inputBuffer is not valid?
      int position = inputBuffers[inputIndex].position();
      if (bytesRemaining <= remainingInput) {
        inputBuffers[inputIndex].put(buffer, offset, bytesRemaining);
        offset += bytesRemaining;
        bytesWritten += bytesRemaining;
        position += bytesRemaining;
        remainingInput -= bytesRemaining;
        bytesRemaining = 0;
      } else {
        inputBuffers[inputIndex].put(buffer, offset, remainingInput);
        offset += remainingInput;
        bytesWritten += remainingInput;
        bytesRemaining -= remainingInput;
        position += remainingInput;
        remainingInput = 0;
      }
      if (remainingInput == 0) {
        // Queued with presentation time 0 and no flags; the last partly filled buffer is queued by
        // flush instead.
        codec.queueInputBuffer(inputIndex, 0, position, 0, 0);
        // Tries briefly for the next buffer; if none is free, inputIndex stays negative and the
        // top of the loop waits longer.
        inputIndex = codec.dequeueInputBuffer(1000L);  // microseconds
        if (inputIndex >= 0) {
          inputBuffers[inputIndex].rewind();
          remainingInput = inputBuffers[inputIndex].remaining();
        }
        drainEncoder(0);
      }
    }
  }

  /**
   * Returns 1 after overwriting the tag at offset 0, or 0 without writing when the edited tag is
   * larger than the old tag plus its padding. With a V1 tag, or when no tag was read, the space
   * counts as zero.
   */
  public int writeId3Tags(HashMap<String, String> tagValues, String pictureFilePath) throws IOException {
    int metadataLength;
    int paddingSize;

    if (id3Tag == null) {
      id3Tag = new Id3Tag();

      // Probably not set on entry, but let's be safe.
      metadataLength = 0;
      paddingSize = 0;
    } else {
      if (!isId3V1) {
        metadataLength = id3Tag.computeSize();
        paddingSize = id3Tag.getPaddingSize();
      } else {
        id3Tag.copyFromV1Tag();

        metadataLength = 0;
        paddingSize = 0;
      }
    }
    for (String tag : tagValues.keySet()) {
      Log.i(TAG, "changing " + tag + " to " + tagValues.get(tag));
      setTagValue(tag, tagValues.get(tag));
    }

    if (pictureFilePath != null) {
      id3Tag.setPictureFromFile(pictureFilePath);
    }

    Log.i(TAG,"id3Tags: length was " + metadataLength + " now " + id3Tag.computeSize());
    int totalSpace = metadataLength + paddingSize;
    if (id3Tag.computeSize() > totalSpace) {
      Log.i(TAG, "id3Tags: not enough spare to edit");
      return 0;  // Not enough space, we should rewrite the file.
    }
    // The spare space becomes padding, so the new tag fills exactly the old tag's bytes and the
    // audio keeps its offset; an old 900-byte tag with 100 padding and a new 950-byte tag leave 50
    // padding.
    id3Tag.setPaddingSize(totalSpace - id3Tag.computeSize());

    seek(0);
    write(id3Tag.toBytes());
    return 1;
  }

  /**
   * Resets the encoder state for a new stream; bits_per_sample only selects how writeSamples16 and
   * writeSamples24 handle input and is not given to the codec.
   */
  public void startEncoder(int sample_rate, int num_channels, int bit_rate, int bits_per_sample)
      throws IOException {
    codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_MPEG);
    MediaFormat format = MediaFormat.createAudioFormat(
        MediaFormat.MIMETYPE_AUDIO_MPEG, sample_rate, num_channels);
    format.setInteger(MediaFormat.KEY_BIT_RATE, bit_rate);
    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    codec.start();

    inputBuffers = codec.getInputBuffers();
    outputBuffers = codec.getOutputBuffers();

    inputIndex = -1;

    this.bitsPerSample = bits_per_sample;

    encodedSampleCount = 0;
  }

  /**
   * Returns true when a tag is found. A V2 header in the first 10 bytes is checked first;
   * otherwise a V1 tag is sought in the last 128 bytes, but only when the file is longer than 128
   * bytes.
   */
  public boolean readId3Tags() throws IOException {
    byte[] byteBuffer = new byte[10];

    seek(0);
    read(byteBuffer);
    if (Id3Tag.hasV2Header(byteBuffer)) {
      int metadataLength = Id3Tag.getTagSize(byteBuffer);
      // Rejects a declared size that is negative or larger than the rest of the file before a
      // buffer of that size is allocated.
      if (metadataLength < 0 || metadataLength > length() - 10) {
        Log.e(TAG, "readMetadata: tag size " + metadataLength + " exceeds file length "
                   + length());
        return false;
      }

      byte[] tagBuffer = new byte[metadataLength + 10];
      System.arraycopy(byteBuffer, 0, tagBuffer, 0, 10);
      read(tagBuffer, 10, metadataLength);

      id3Tag = new Id3Tag();
      id3Tag.parseTag(tagBuffer);
      Log.i(TAG, "readMetadata: with spare " + id3Tag.getPaddingSize());

      // The audio begins right after the tag, where the read left the file pointer.
      audioOffset = getFilePointer();

    } else if (length() > 128) {

      // check for V1 tag
      byte[] buf = new byte[128];
      seek(length()-128);
      read(buf);

      if (Id3Tag.hasV1Header(buf)) {
        id3Tag = new Id3Tag();
        id3Tag.loadV1Tag(buf);
        Log.i(TAG, "readMetadata: ID3 V1");

        audioOffset = 0;
        isId3V1 = true;
      } else {
        return false;
      }
    } else {
      return false;
    }
    return true;
  }

  /**
   * Reads at most buffer.length bytes of the range set by markAudioRange and returns 0 once that
   * range is used up, so markAudioRange must be called first.
   */
  public int readPcm(byte[] buffer) throws IOException {
    if (audioRemaining == 0) {
      return 0;
    }
    int count = (audioRemaining > buffer.length) ? buffer.length : (int)audioRemaining;
    read(buffer, 0, count);
    audioRemaining -= count;
    return count;
  }

  /**
   * Seeks to the audio start and counts the bytes to the end of the file, less the 128-byte V1 tag
   * when there is one; a 1,000,000-byte file with a V1 tag leaves 999,872.
   */
  public void markAudioRange() throws IOException {
    seek(audioOffset);
    audioRemaining = length() - getFilePointer();
    if (isId3V1) {
      audioRemaining -= 128;
    }
  }

  public void writeNewId3Tags(int sampleRate, int channelCount, int bitsPerSample, int bitRate,
                       String trackTitle, String leadArtist, String albumTitle, String albumArtist,
                       String composer, String conductor, String releaseTime, String trackGenre,
                       String trackPosition, int discPosition, String comment)
      throws IOException {
    // The encoder is started before the tag is written at the current position, so the encoded
    // audio that drainEncoder writes follows the tag.
    startEncoder(sampleRate, channelCount, bitRate, bitsPerSample);

    id3Tag = new Id3Tag();
    id3Tag.updateAll(trackTitle, leadArtist, albumTitle, albumArtist, composer, conductor,
                     releaseTime, trackGenre, trackPosition, discPosition, comment, null);
    id3Tag.setPaddingSize(PADDING_SIZE);
    write(id3Tag.toBytes());
  }

  /**
   * Queues any partly filled input buffer, then an empty end-of-stream buffer, and waits for the
   * remaining output until end-of-stream comes out. If no input buffer frees within one second,
   * end-of-stream is not sent. The codec is then stopped and released.
   */
  public void flush() throws IOException {
    // Queues the partly filled buffer held over from queueInput so that its samples are encoded.
    if (inputIndex >= 0) {
      int pl = inputBuffers[inputIndex].position();
      codec.queueInputBuffer(inputIndex, 0, pl, 0, 0);
    }
    drainEncoder(0);

    inputIndex = codec.dequeueInputBuffer(1000000L);  // microseconds
    if (inputIndex >= 0) {
      outputDone = false;
      codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
      while (!outputDone) {
        drainEncoder(1000000L);
      }
    }
    codec.stop();
    codec.release();
  }

  /**
   * Ignored unless the encoder was started with 16 bits per sample; encodedSampleCount counts
   * 16-bit samples across all channels.
   */
  public void writeSamples16(byte[] sbuf, int offset, int sizeSbuf) throws IOException {
    if (bitsPerSample == 16) {
      queueInput(sbuf, offset, sizeSbuf);
      encodedSampleCount += (sizeSbuf / 2);
    }
  }

  /**
   * With a 24-bit encoder the bytes pass through unchanged. Otherwise each 4-byte group keeps only
   * bytes 1 and 2 as one 16-bit sample, so 8 input bytes queue 4.
   */
  public void writeSamples24(byte[] sbuf24, int offset, int sizeSbuf) throws IOException {
    if (bitsPerSample == 24) {
      queueInput(sbuf24, offset, sizeSbuf);
    } else {
      byte[] buf = new byte[(sizeSbuf / 2)];
      int i = 0;
      for (int s = 0; s < sizeSbuf; s += 4) {
        buf[i++] = sbuf24[offset + s + 1];  // LSB is dropped
        buf[i++] = sbuf24[offset + s + 2];
      }
      queueBytes(buf);
    }
  }

  private void queueBytes(byte[] buffer) throws IOException {
    queueInput(buffer, 0, buffer.length);
  }

  public Id3Tag getId3Tag() {
    return id3Tag;
  }

  public void writeNewId3TagsWithNumber(int sampleRate, int channelCount, int bitsPerSample,
                                        int bitRate, String trackTitle, String leadArtist,
                                        String albumTitle, String albumArtist, int trackNumber,
                                        int discNumber, String comment) throws IOException {
    // Passes the track number as a decimal string and leaves the composer, conductor, release time
    // and genre null.
    writeNewId3Tags(sampleRate, channelCount, bitsPerSample, bitRate, trackTitle, leadArtist,
                    albumTitle, albumArtist, null, null, null, null, "" + trackNumber, discNumber,
                    comment);
  }
}
