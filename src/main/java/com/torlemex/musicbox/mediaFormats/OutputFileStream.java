package com.torlemex.musicbox.mediaFormats;

import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Routes calls to one sink chosen by streamType: TYPE_FLAC the FLAC encoder stream, TYPE_WAV the
 * WAV stream, TYPE_AAC AacMp4Writer. An unknown type becomes TYPE_NONE, and every call then does
 * nothing.
 */
public class OutputFileStream {
  private static final String TAG = "OutputFileStream";

  public static final int TYPE_NONE = 0;
  public static final int TYPE_FLAC = 1;
  public static final int TYPE_WAV = 2;
  public static final int TYPE_AAC = 3;

  // The FLAC and WAV sinks are inner classes of their writers.
  FlacMetadataEditor.FlacEncoderOutputStream flacSink = null;
  WavFile.WavOutputStream wavSink = null;
  AacMp4Writer aacSink = null;

  private int streamType;

  public  OutputFileStream(int streamType, File outputFile) throws IOException{
    this.streamType = streamType;
    if (streamType == TYPE_FLAC) {
      FlacMetadataEditor flacWriter = new FlacMetadataEditor();
      flacSink = flacWriter.new FlacEncoderOutputStream(outputFile);
    } else if (streamType == TYPE_WAV) {
      WavFile wf = new WavFile();
      wavSink = wf.new WavOutputStream(outputFile,0);
    } else if (streamType == TYPE_AAC) {
      aacSink = new AacMp4Writer(outputFile);
    } else {
      Log.e(TAG, "OutputFileStream: Bad type of " + streamType);
      this.streamType = TYPE_NONE;
    }
  }

  public void close() throws IOException {
    if(this.streamType == TYPE_FLAC) {
      flacSink.close();
    } else if(this.streamType == TYPE_WAV) {
      wavSink.close();
    } else if(this.streamType == TYPE_AAC) {
      aacSink.close();
    }
  }


  public void flushStream()  throws IOException {
    if(this.streamType == TYPE_FLAC) {
      flacSink.flush();
    } else if(this.streamType == TYPE_WAV) {
      wavSink.flush();
    }  else if(this.streamType == TYPE_AAC) {
      aacSink.flush();
    }
  }


  public void writeTrackInfo(int sampleRate, int bitsPerSample,
                             int channelCount, int sampleCount, String trackTitle,
                             String artist, String album, String albumArtist, int trackNumber,
                             String composer, String year, String conductor, String genre)
      throws IOException{
    // Composer reaches only the FLAC header. WAV and AAC get blanks for it and for two other
    // fields.
    if(this.streamType == TYPE_FLAC) {
      flacSink.writeStreamHeader(sampleRate, channelCount,
                                    bitsPerSample, sampleCount, trackTitle,
                                    artist, album, albumArtist, trackNumber,
                                    composer, year, conductor, genre,
                                    null, null);
    } else if(this.streamType == TYPE_WAV) {
      // Computed in long arithmetic before dividing by the rate, so 441000 samples at 44100 Hz
      // report 10000 ms.
      int duration = (int) (sampleCount * 1000L / sampleRate); // Duration in milliseconds.
      wavSink.writeHeadersWithTags(sampleRate, channelCount,
                                       bitsPerSample, sampleCount, trackTitle,
                                       artist, album, albumArtist, "", conductor, "", genre,
                                       Integer.toString(trackNumber), duration, year);
    } else if(this.streamType == TYPE_AAC) {
      int duration = (int) (sampleCount * 1000L / sampleRate); // Duration in milliseconds.
      // The AAC bit rate is fixed at 320 kbit/s, whatever the input.
      int bit_rate = 320000;
      aacSink.writeHeaderWithMetadata(sampleRate, channelCount,
                                       bitsPerSample, bit_rate, trackTitle,
                                       artist, album, albumArtist, "", conductor, "", genre,
                                       Integer.toString(trackNumber), duration, year);
    }
  }


  /**
   * The len bytes from off go straight to the sink. For TYPE_AAC they are taken as 16-bit PCM.
   */
  public void writeAudio(byte[] in, int off, int len) throws IOException {
    if (this.streamType == TYPE_FLAC) {
      flacSink.writeEncodedSamples(in, off, len);
    } else if (this.streamType == TYPE_WAV) {
      wavSink.writeRawSamples(in, off, len);
    } else if (this.streamType == TYPE_AAC) {
      aacSink.writePcm16(in, off, len);
    }

  }
}
