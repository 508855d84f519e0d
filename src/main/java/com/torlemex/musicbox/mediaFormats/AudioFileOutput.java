/*
 * Picks one of four audio writers from a format code and forwards each header, audio, flush and
 * close call to it. The constructor creates only the writer that matches the format, and every
 * public method dispatches on the same stored code, so at most one writer field is non-null. A
 * code outside the four public constants leaves all writers null and turns every method into a
 * no-op. The FLAC and WAV branches also derive a total sample count from the duration before
 * writing their headers.
 */
package com.torlemex.musicbox.mediaFormats;

import android.annotation.TargetApi;
import android.os.Build;

import com.torlemex.musicbox.utils.TimeUtils;

import java.io.File;
import java.io.IOException;

/**
 * Abstraction of audio file writers
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AudioFileOutput {
	@SuppressWarnings("unused")
	private static final String TAG = "AudioFileOutput";

	private static final int FORMAT_UNKNOWN = 0;
	public static final int FORMAT_ADTS = 1;
	public static final int FORMAT_MP4 = 2;
	public static final int FORMAT_FLAC = 3;
	public static final int FORMAT_WAV = 4;

	/**
	 * Set once by the constructor and read by every dispatch method; any value other than 1 to 4
	 * selects no writer.
	 */
	private int format = FORMAT_UNKNOWN;
	private Mp3FileWriter mp4Output = null;
	private AacMp4Writer adtsOutput = null;
	private FlacMetadataEditor.FlacEncoderOutputStream flacOutput = null;
	private WavFile.WavOutputStream wavOutput = null;
		
	/**
	 * The FLAC and WAV writers are inner-class instances, so a fresh outer object is built only to
	 * enclose each one. A failure is printed and then rethrown, so the caller never gets a
	 * half-built output.
	 */
	public AudioFileOutput(File file, int format) throws IOException {
		this.format = format;
		try {
			if (format == FORMAT_MP4) {
				mp4Output = new Mp3FileWriter(file);
			} else if (format == FORMAT_ADTS) {
				adtsOutput = new AacMp4Writer(file);
			} else if (format == FORMAT_FLAC) {
				FlacMetadataEditor fm = new FlacMetadataEditor();
				flacOutput = fm.new FlacEncoderOutputStream(file);
			} else if (format == FORMAT_WAV) {
				WavFile wf = new WavFile();
				wavOutput = wf.new WavOutputStream(file, 32768);
			}
		}
		catch (Exception e) {
	    	e.printStackTrace();
	    	throw e;
	    }
	}
	
	/**
	 * Matching is exact and case-sensitive: "mp3" selects FORMAT_MP4 and "aac" selects
	 * FORMAT_ADTS. Any other string, including "MP3" or null, returns null rather than throwing,
	 * so callers must check the result.
	 */
	public static AudioFileOutput create(File file, String extension)
			throws IOException {

		if ("mp3".equals(extension)) {
			return new AudioFileOutput(file, FORMAT_MP4);
		} else if("aac".equals(extension)) {
			return new AudioFileOutput(file, FORMAT_ADTS);
		} else if("flac".equals(extension)) {
			return new AudioFileOutput(file, FORMAT_FLAC);
		} else if ("wav".equals(extension)) {
			return new AudioFileOutput(file, FORMAT_WAV);
		}

		return null;
	}

	public void close() throws IOException {
		if (format == FORMAT_MP4) {
			mp4Output.close();
		} else if (format == FORMAT_ADTS) {
			adtsOutput.close();
		} else if (format == FORMAT_FLAC) {
			flacOutput.close();
		} else if (format == FORMAT_WAV) {
			wavOutput.close();
		}
	}
	
	public void flush() throws IOException {
		if (this.format == FORMAT_MP4) {
			mp4Output.flush();
		} else if (format == FORMAT_ADTS) {
			adtsOutput.flush();
		} else if (format == FORMAT_FLAC) {
			flacOutput.flush();
		} else if (format == FORMAT_WAV) {
			wavOutput.flush();
		}
	}
	
	public void writeHeader(int sampleRate,
						   	   int channels,
						   	   int bitsPerSample,
						   	   int bitrate,
						   	   String title,
						   	   String artist,
						   	   String album,
						   	   String albumartist,
						   	   String genre,
						   	   String composer,
						   	   String comment,
						   	   String year,
						   	   String date,
						   	   int durationMsec,
						   	   String writingApplication) throws IOException {
		// Only the FLAC and WAV writers receive a sample count; the other two receive the duration
		// in milliseconds as given.
		if (format == FORMAT_MP4) {
			mp4Output.writeNewId3Tags(sampleRate, channels, bitsPerSample, bitrate,
					title, artist, album, albumartist, genre, composer, comment, year,
					date, durationMsec, writingApplication);
		} else if (format == FORMAT_ADTS) {
			adtsOutput.writeHeaderWithMetadata(sampleRate, channels, bitsPerSample, bitrate,
					title, artist, album, albumartist, genre, composer, comment, year,
					date, durationMsec, writingApplication);
		} else if (format == FORMAT_FLAC) {
			// Whole seconds are converted first and the leftover milliseconds plus one are added,
			// all in integer arithmetic. For example, 2500 ms at 44100 Hz gives 2 * 44100 + 501 *
			// 44100 / 1000 = 88200 + 22094 = 110294 samples.
			int length = durationMsec / 1000;
			length = length * sampleRate + (durationMsec % 1000 + 1) * sampleRate / 1000;
			// The date passes through TimeUtils.convertDate, and the argument order differs from
			// the other writers' header methods.
			flacOutput.writeStreamHeader(sampleRate, channels, bitsPerSample, length,
					title, artist, album, albumartist, TimeUtils.convertDate(date), null, writingApplication,
					composer, year, genre, comment);
		} else if (format == FORMAT_WAV) {
			// Uses the same count as the FLAC branch; for example, 1000 ms at 48000 Hz gives 48000
			// + 1 * 48000 / 1000 = 48048.
			int length = durationMsec / 1000;
			length = length * sampleRate + (durationMsec % 1000 + 1) * sampleRate / 1000;
			wavOutput.writeHeadersWithTags(sampleRate, channels, bitsPerSample, length,
					title, artist, album, albumartist, genre, composer, comment, year,
					date, durationMsec, writingApplication);
		}
	}
	
	/**
	 * The byte range is passed on unchanged and each writer reads it its own way; with an unknown
	 * format the bytes are dropped.
	 */
	public void writeAudio(byte[] buffer, int offset, int length) throws IOException {
		if (format == FORMAT_MP4) {
			mp4Output.writeSamples16(buffer, offset, length);
		} else if (format == FORMAT_ADTS) {
			adtsOutput.writePcm16(buffer, offset, length);
		} else if (format == FORMAT_FLAC) {
			flacOutput.writeEncodedSamples(buffer, offset, length);
		} else if (format == FORMAT_WAV) {
			wavOutput.writeExpandedSamples(buffer, offset, length);
		}
	}
}
