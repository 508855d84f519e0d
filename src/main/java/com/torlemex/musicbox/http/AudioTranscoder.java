/*
 * Turns one audio file into a cached output file in the requested format (lpcm, flac, aac/adts or
 * mp3) under the external cache's transcode directory, so each item is decoded only once per
 * format. getInstance hands out one shared transcoder per item ID and format. The constructor
 * opens the source in a PcmDecoder, reads tags and duration with MediaMetadataRetriever, and
 * derives the output rate, MIME type and an estimated length. It then either reuses a finished
 * file marked by a .done companion or starts a worker thread that pulls PCM from the decoder into
 * the chosen writer. The worker calls markComplete, which sets converted, replaces length with the
 * real file size and releases the decoder; a failed run also deletes the file and drops the
 * transcoder from the shared list.
 */
package com.torlemex.musicbox.http;

import android.annotation.TargetApi;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.mediaFormats.AdtsAacFile;
import com.torlemex.musicbox.mediaFormats.FlacMetadataEditor;
import com.torlemex.musicbox.mediaFormats.Mp3FileWriter;
import com.torlemex.musicbox.utils.TimeUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Transcode encoded file to LPCM, FLAC, ADTS AAC or MP3
 */
public class AudioTranscoder {

    private static final String LOG_TAG = "Transcoder";
    private Long itemId;
    private PcmDecoder decoder;
    /**
     * Frame rate written to the output, taken from the decoder after its own high-rate reduction.
     */
    private int outputRate;
    private int channels;
    private String mimeType;
    private String format;
    private String title;
    private String artist;
    private String album;
    private String year;
    /**
     * Frames expected from durationMs at outputRate; feeds the lpcm length estimate and the FLAC
     * stream header.
     */
    private int frameCount;
    private int trackNumber = 0;
    private int durationMs = 0;
    /**
     * Set by markComplete, either at once for a reused file or by the worker when encoding ends,
     * including after a failure.
     */
    private Boolean converted = false;
    /**
     * Reported to readers through getLength: lpcm replaces it with an estimate in the constructor,
     * while other formats keep Long.MAX_VALUE until markComplete stores the actual file size.
     */
    private long length = 0;
    private File outputFile;

    /**
     * Shared by every caller and guarded by getInstance's lock. Entries are matched on item ID
     * plus format and are removed only when transcoding fails.
     */
    private static ArrayList<AudioTranscoder> cache = new ArrayList<AudioTranscoder>();
    /**
     * Set by the constructor or by an encoder on any exception; the worker reads it after encoding
     * to choose between writing the .done marker and discarding the output.
     */
    private volatile boolean failed = false;

    /**
     * Called from getInstance while its class lock is held, so decoder setup, metadata reading and
     * the file checks for one request finish before another lookup starts; only the encoding
     * itself moves to a separate thread.
     */
    public AudioTranscoder(Long itemId, String format, File file) {

        this.frameCount = 0;
        this.format = format;
        this.itemId = itemId;

        // Initialize the decoder.
        this.decoder = new PcmDecoder();

        FileInputStream musicSampleStream = null;
        try {
            musicSampleStream = new FileInputStream(file);
            FileDescriptor fd = musicSampleStream.getFD();
            // If opening or configuring fails, the decoder stays unconfigured. Rate and channels
            // read as 0, read() returns -1, and the empty output file is discarded.
            decoder.setSourceFd(fd);
            // The stream is closed as soon as the extractor has the descriptor; MediaExtractor
            // keeps its own reference, so decoding continues after this close.
            musicSampleStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            failed = true;
            if (musicSampleStream != null) {
                try {
                    musicSampleStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // getFrameRate already divides high source rates by the decoder's rate factor, so a 96000
        // Hz source reports 48000 here, and an unconfigured decoder reports 0.
        int sampleRate = decoder.getFrameRate();
        int numChannels = decoder.getChannelCount();
        Log.i(LOG_TAG, "numChannels: " + numChannels + " sampleRate: " + sampleRate);

        // adjust sampling rate to avoid resampling
        if (sampleRate == 88200 || sampleRate == 96000) {
            outputRate = sampleRate / 2;
        }
        else if (sampleRate == 176400 || sampleRate == 192000) {
            outputRate = sampleRate / 4;
        }
        else {
            // 44.1, 48.0
            outputRate = sampleRate;
        }

        channels = numChannels;

        // extractMetadata track#, duration, and frame count
        extractMetadata(file);
        // duration is limited to the nearest millisecond
        this.frameCount = (this.durationMs/1000) * outputRate
                          + ((this.durationMs % 1000)+1) * outputRate / 1000;

        // estimated length in bytes
        this.length = Long.MAX_VALUE;
        // The lpcm estimate comes from frameCount, which splits durationMs into whole seconds plus
        // the remaining milliseconds plus one. For 2500 ms at 44100 Hz that is 2*44100 +
        // 501*44100/1000 = 88200 + 22094 = 110294 frames, so a stereo stream is announced as
        // 110294*2*2 = 441176 bytes.
        if (format.equals("lpcm")) {
            mimeType = "audio/L16;rate=" + outputRate + ";channels=" + channels;
            this.length = this.frameCount * 2 * channels;
            Log.i(LOG_TAG, "calc fileLength " + this.length);
        } else if (format.equals("flac")) {
            mimeType = "audio/flac";
        } else if (format.equals("aac")) {
            mimeType = "audio/aac";
        } else if (format.equals("adts")) {
            mimeType = "audio/vnd.dlna.adts";
        } else if (format.equals("mp3")) {
            mimeType = "audio/mpeg";
        }

        File cacheDir = MusicBoxApplication.getAppContext().getExternalCacheDir();
        File transcodingDir = new File(cacheDir, "transcode");
        if (!transcodingDir.exists()) {
            transcodingDir.mkdir();
            // prevent media indexing of the directory for transcoded files
            File nomedia = new File(transcodingDir, ".nomedia");
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // output file, use .format ending to aid ContentType detection
        // itemId allows encoding only once (i.e. a finished file persists and is reused for same format)
        outputFile = new File(transcodingDir, itemId + "." + format);
        // marks a transcode that finished; it is created by the worker thread after a successful one
        File doneFile = new File(transcodingDir, outputFile.getName() + ".done");
        // An existing file for this ID and format is taken as finished and served without decoding
        // again only when its marker exists; any other leftover is written anew.
        if (outputFile.exists() && doneFile.exists()) {
            // Reused file: markComplete takes its size as the length and releases the decoder,
            // which was opened here only to learn rate and channels; no worker thread is started.
            markComplete();
        }
        else {
            // The marker is removed first, so a partly rewritten file can never be taken as
            // finished by a later instance.
            doneFile.delete();
            outputFile.delete();
            try {
                // The empty output file exists from the moment getInstance returns, before the
                // worker writes anything.
                outputFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // start puller thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The dispatch uses the same format strings that chose the MIME type; aac and
                    // adts share one ADTS writer.
                    if (format.equals("lpcm")) {
                        writeLpcm();
                    } else if (format.equals("flac")) {
                        encodeFlac();
                    } else if (format.equals("adts") || format.equals("aac")) {
                        encodeAac();
                    } else if (format.equals("mp3")) {
                        encodeMp3();
                    }
                    // markComplete runs before the failure check, so converted becomes true and
                    // the decoder is released on both paths. On failure, discardOutput then
                    // deletes the file and drops this transcoder from the cache, so the next
                    // request builds a fresh one.
                    markComplete();
                    if (failed) {
                        discardOutput();
                    } else {
                        try {
                            // The marker is written only after the encoder has closed the whole
                            // file, which is what allows a later constructor to reuse it.
                            doneFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void encodeAac() {
        // AAC at a fixed 128000 bit/s, fed 16-bit PCM at the decoder's output rate and channel
        // count.
        int bitrate = 128000;
        try {

            AdtsAacFile aacFile = new AdtsAacFile(outputFile);
            aacFile.openEncoder(0, outputRate, channels, 16, bitrate);

            int bufferSize = 16384;
            int bytesRead;
            byte[] pcmBuffer = new byte[bufferSize];

            // The loop ends when read returns 0 at end of stream, or -1 for an unconfigured
            // decoder; 16384 is a multiple of 4, as read requires.
            while ((bytesRead = decoder.read(pcmBuffer, 0, bufferSize)) > 0) {
                aacFile.writePcm16(pcmBuffer, 0, bytesRead);
            }

            aacFile.flush();
            aacFile.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }

    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void encodeFlac() {
        try {

            FlacMetadataEditor fme = new FlacMetadataEditor();
            FlacMetadataEditor.FlacEncoderOutputStream out = fme.new FlacEncoderOutputStream(outputFile);

            // frameCount here is the estimate derived from the duration, not a count of the frames
            // actually decoded.
            out.writeStreamHeader(outputRate, channels, 16, frameCount,
                    title, artist, album, year,
                    trackNumber, null, null, null, null, null, null);

            int bufferSize = 16384;
            int bytesRead;
            byte[] pcmBuffer = new byte[bufferSize];

            while ((bytesRead = decoder.read(pcmBuffer, 0, bufferSize)) > 0) {
                out.writeEncodedSamples(pcmBuffer, 0, bytesRead);
            }

            out.flush();
            out.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }
    }

    /**
     * Writes raw 16-bit PCM in big-endian byte order by swapping each byte pair from the decoder,
     * then pads with zeros so the file reaches the length announced from the duration.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void writeLpcm() {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outputFile);
            int bufferSize = 16384;
            int bytesRead, bytesExtra;
            byte[] pcmBuffer = new byte[bufferSize];
            byte tmpByte;

            while ((bytesRead = decoder.read(pcmBuffer, 0, bufferSize)) > 0) {
                int i = 0;
                // bytesRead is always even, because read copies whole 2-byte samples, so i+1 stays
                // within the data read.
                while (i < bytesRead) {
                    // swap the order of each 16-bit word
                    tmpByte = pcmBuffer[i];
                    pcmBuffer[i] = pcmBuffer[i+1];
                    pcmBuffer[i+1] = tmpByte;
                    i = i + 2;
                }
                out.write(pcmBuffer, 0, bytesRead);
            }
            // pad with silence up to the estimated length
            if (length > outputFile.length()) {
                bytesExtra = (int)(length - outputFile.length());
                Log.i(LOG_TAG, "bytesExtra " + bytesExtra);
                // The buffer is cleared once, so every padding chunk written below is silence.
                for (int i=0; i<bufferSize; i++) {
                    pcmBuffer[i] = 0;
                }
                while (bytesExtra > 0) {
                    int chunk = Math.min(bytesExtra, bufferSize);
                    out.write(pcmBuffer, 0, chunk);
                    bytesExtra -= chunk;
                }
            }

            out.flush();
            out.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            failed = true;
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ce) {
                    ce.printStackTrace();
                }
            }
        }
    }



    /**
     * MP3 at a fixed 256000 bit/s; the tags written first carry the extracted title, artist,
     * album, year, track number and duration.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void encodeMp3() {
        try {
            Mp3FileWriter mp3File = new Mp3FileWriter(outputFile);

            // write new tags
            mp3File.writeNewId3TagsWithNumber(
                    outputRate, channels, 16,  // rate, channels, bits
                    256000, // bit rate
                    title, artist, album, year, trackNumber, durationMs, null);

            int bufferSize = 16384;
            int bytesRead;
            byte[] pcmBuffer = new byte[bufferSize];
            while ((bytesRead = decoder.read(pcmBuffer, 0, bufferSize)) > 0) {
                mp3File.writeSamples16(pcmBuffer, 0, bytesRead);
            }

            mp3File.flush();
            mp3File.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }
    }


    /**
     * Reads track number, duration and text tags with MediaMetadataRetriever; any tag the file
     * lacks stays null, and a failed setDataSource is only logged before the tags are queried.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void extractMetadata(File file) {

        Log.i(LOG_TAG, "extractMetadata " + file.getName());
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (FileInputStream fis = new FileInputStream(file)) {
            retriever.setDataSource(fis.getFD());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String numberStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
        String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

        try {
            // release is declared to throw IOException here, so it is rethrown unchecked and
            // reaches the constructor's caller.
            retriever.release();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        trackNumber = TimeUtils.parseNumber(numberStr);
        durationMs = 0;
        // A missing or unparsable duration leaves durationMs at 0, so frameCount drops to about
        // one millisecond of frames, 44 at 44100 Hz.
        if (durationStr != null) {
            try {
                durationMs = Integer.parseInt(durationStr);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Example: "/x/y/z/42.mp3" loses its leading slash, splits into four segments and yields 42.
     * Any other segment count, a last segment without a dot, or a non-numeric stem gives -1.
     */
    private Long parseItemId(String path) {
        Long itemId = Long.valueOf(-1);
        // expects four path segments, the last one being <item-id>.<ext>
        path = path.substring(1);
        String[] pathSegments = path.split("/");
        if (pathSegments.length == 4) {
            Log.i(LOG_TAG, "item from " + pathSegments[3]);
            try {
                String itemStr = pathSegments[3];
                itemStr = itemStr.substring(0, itemStr.indexOf('.'));
                itemId = Long.parseLong(itemStr);
                Log.i(LOG_TAG, "itemId " + itemId);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return itemId;
    }


    /**
     * A match needs both the same item ID and the same format; the file argument is used only when
     * a new transcoder is built. A found transcoder is returned whether or not its encode has
     * finished.
     */
    public static synchronized AudioTranscoder getInstance(Long itemId, String format, File file) {
        for (AudioTranscoder transcoder : cache) {
            if (!itemId.equals(transcoder.getItemId())) {
                continue;
            }
            if (!format.equals(transcoder.getFormat())) {
                continue;
            }
            return transcoder;
        }
        AudioTranscoder newTranscoder = new AudioTranscoder(itemId, format, file);
        cache.add(newTranscoder);
        return newTranscoder;
    }


    /**
     * Called once per transcoder, either from the constructor for a reused file or from the worker
     * thread at the end. length becomes the real size, replacing Long.MAX_VALUE or the lpcm
     * estimate.
     */
    private void markComplete() {
        length = outputFile.length();
        Log.i(LOG_TAG, "converted finalLength of " + length);
        converted = true;
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
    }

    /**
     * Locks the class, the same monitor that the static synchronized getInstance holds, so this
     * removal cannot interleave with a lookup or an add.
     */
    private void discardOutput() {
        synchronized (AudioTranscoder.class) {
            cache.remove(this);
        }
        outputFile.delete();
    }

    public Boolean isConverted() {
        return converted;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public long getLength()
    {
        return length;
    }

    public Long getItemId() {
        return itemId;
    }

    /**
     * Each call builds a new stream bound to this transcoder and the given range bounds.
     */
    public TranscodingInputStream openRange(long rangeStart, long rangeEnd)
    {
        return new TranscodingInputStream(this, rangeStart, rangeEnd);
    }

    public String getFormat() {
        return format;
    }
}
