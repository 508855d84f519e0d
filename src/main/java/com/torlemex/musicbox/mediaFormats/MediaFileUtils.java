/*
 * Builds sanitized music file and folder paths from tag fields, loads cover art from a local path
 * or an HTTP(S) URL, classifies audio MIME types for writing, and reads recording logs kept as XML
 * in a cache directory. The public music-file creators check their required fields and then share
 * buildMusicFile. buildMusicFile turns disc and track numbers into a filename prefix and places
 * the file either in a given directory or under MUSIC_DIR/artist/album. Artwork goes through
 * loadBitmap before it is re-encoded as JPEG. readTrackLog and getRecordLogPaths both parse Track
 * elements carrying a path attribute from record_log.xml.
 */
package com.torlemex.musicbox.mediaFormats;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MediaFileUtils {
  private static final String TAG = "MediaFileUtils";
  public static final String MUSIC_DIR =
      android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music";

  /**
   * Per-track results of readTrackLog, indexed like its inputFiles array; every entry and
   * frameRate start at -1, which marks a track or rate found in neither log.
   */
  public static class TrackLogData {
    TrackLogData(int numTracks) {
      fileNumbers = new int[numTracks];
      frameNumbers = new int[numTracks];
      durations = new int[numTracks];
      frameRate = -1;
      for (int t = 0; t < numTracks; ++t) {
        fileNumbers[t] = -1;
        frameNumbers[t] = -1;
        durations[t] = -1;
      }
    }
    public int[] fileNumbers;
    public int[] frameNumbers;
    public int frameRate;
    public int[] durations;
  }

  public static final int FLAG_VALUE_1 = 0x0001;
  public static final int FLAG_VALUE_2 = 0x0002;
  public static final int FLAG_VALUE_4 = 0x0004;
  public static final int FLAG_VALUE_8 = 0x0008;
  public static final int FLAG_VALUE_16 = 0x0010;
  public static final int FLAG_VALUE_32 = 0x0020;
  public static final int FLAG_VALUE_65536 = 65536;

  /**
   * Returns the image re-encoded as JPEG at quality 75, or null when loadBitmap yields no bitmap
   * (unreadable file, failed download or undecodable data).
   */
  public static byte[] loadArtworkJpeg(String pathOrUrl) throws IOException {
    byte[] compressed = null;
    final Bitmap bitmap = MediaFileUtils.loadBitmap(pathOrUrl);
    if (bitmap != null) {
      // Re-compress the artwork, which also converts it to JPEG.
      final ByteArrayOutputStream output = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.JPEG, 75, output);
      compressed = output.toByteArray();
    }
    return compressed;
  }


  /**
   * Replaces troublesome filename chars (most importantly, slash and colon) with underscore.
   */
  public static String sanitizeFilename(String filename) {
    String name = filename.replace('\u00A0', ' '); // U+00A0 is a non-breaking space.
    name = name.trim();
    // Strips every leading non-alphanumeric character, so "...Intro" becomes "Intro"; a name made
    // only of symbols ends up empty.
    name = name.replaceAll("^[^a-zA-Z0-9]+", "");
    // Every remaining character other than ASCII letters, digits, space, dot and hyphen becomes
    // underscore, so "AC/DC: Live" gives "AC_DC_ Live".
    name = name.replaceAll("[^a-zA-Z0-9 .-]", "_");
    // Trailing dots are removed after the replacement, so "Vol. 2..." becomes "Vol. 2".
    name = name.replaceAll("[.]+$", "");
    return name;
  }

  /**
   * Returns the sanitized name with ext appended as given, so ext must carry its own dot; a null
   * or empty name is logged and yields null.
   */
  public static String createFilename(String name, String ext) {
    if (name == null || name.isEmpty()) {
      Log.e(TAG, "createFilename: prefix is null/empty.");
      return null;
    }
    String output = new String(MediaFileUtils.sanitizeFilename(name));
    if (ext != null) {
      output = output + ext;
    }
    return output;
  }

  /**
   * Wraps name as a File without sanitizing it; a null or empty name yields null.
   */
  public static File createVideoImageFile(String name) {
    if (name == null || name.isEmpty()) {
      Log.e(TAG, "createVideoImageName: dir is null/empty.");
      return null;
    }
    return new File(name);
  }

  /**
   * Places the file directly in dir rather than under MUSIC_DIR; dir and trackTitle are required,
   * while the track number, disc number and name (the extension) may be null.
   */
  public static File createMusicFile(String dir, String trackTitle, String trackNumberStr,
                                                String discNumberStr, String name) {
    if (dir == null || dir.isEmpty() ||
        trackTitle == null || trackTitle.isEmpty()) {
      Log.e(TAG, "createMusicFilename: dir/trackTitle is null/empty.");
      return null;
    }
    return buildMusicFile(dir, null, null, trackTitle, trackNumberStr, discNumberStr, name);
  }

  /**
   * Places the file under MUSIC_DIR/albumArtist/album, with each part sanitized by buildMusicFile;
   * all three name fields must be non-empty.
   */
  public static File createAlbumMusicFile(
      String albumArtist, String album, String trackTitle, String trackNumberStr,
      String discNumberStr, String name) {
    // Try to avoid awkward filenames.
    if (albumArtist == null || albumArtist.isEmpty() ||
        album == null || album.isEmpty() ||
        trackTitle == null || trackTitle.isEmpty()) {
      Log.e(TAG, "createMusicFilename: albumArtist/album/trackTitle is null/empty.");
      return null;
    }
    return buildMusicFile(null, albumArtist, album, trackTitle, trackNumberStr, discNumberStr,
                          name);
  }

  /**
   * Composes the name as [disc-][NN ]title[.ext]. For example discNumberStr "2/3", trackNumberStr
   * "7/12", title "Song" and name "mp3" give "2-07 Song.mp3".
   */
  private static File buildMusicFile(
      String dir, String albumArtist, String album, String trackTitle, String trackNumberStr,
      String discNumberStr, String name) {
    // A null dir selects the default library layout, so the artist and album become sanitized
    // folder names under MUSIC_DIR.
    if (dir == null) {
      albumArtist = sanitizeFilename(albumArtist);
      album = sanitizeFilename(album);
      dir = MUSIC_DIR + "/" + albumArtist + "/" + album;
    }

    trackTitle = sanitizeFilename(trackTitle);

    // name acts as an extension: a missing dot is added, so "flac" and ".flac" both give ".flac",
    // and an empty name adds nothing.
    if (name == null) {
      name = "";
    } else if (!name.isEmpty() && !name.startsWith(".")) {
      name = "." + name;
    }

    String discPrefix = "";
    if (discNumberStr != null && !discNumberStr.isEmpty()) {
      String[] parts;
      if (discNumberStr.contains("/")) {
        parts = discNumberStr.split("/");
      } else {
        parts = new String[2];
        parts[0] = discNumberStr;
        parts[1] = "";
      }
      // "1/2/3" splits into three parts and gives no disc prefix; "2/" gives one part, because
      // split drops trailing empty strings, so it also gives none.
      if (parts.length == 2) {  // the first is disc M of N
        int totalDiscs = 2;  // If total is missing, it must be more than 1 (we hope).
        if (!parts[1].isEmpty()) {
          try {
            totalDiscs = Integer.valueOf(parts[1]);
          } catch (NumberFormatException e) {
            // An unreadable total disables the disc prefix.
            totalDiscs = 0;
          }
        }
        // A known total of one disc suppresses the prefix, so "1/1" adds nothing while a bare "1"
        // adds "1-".
        if (totalDiscs > 1) {
          try {
            discPrefix = Integer.valueOf(parts[0]) + "-";
          } catch (NumberFormatException e) {
            // discPrefix tested below so we will ignore the field.
          }
        }
      }
    }

    String trackPrefix = "";
    if (trackNumberStr != null && !trackNumberStr.isEmpty()) {
      String[] parts;
      if (trackNumberStr.contains("/")) {
        parts = trackNumberStr.split("/");
      } else {
        parts = new String[1];
        parts[0] = trackNumberStr;
      }
      // A value of only "/" splits into an empty array, which this check skips.
      if (parts.length >= 1) {  // the first is track N of M
        try {
          // Pads to two digits and adds a trailing space, so "3" becomes "03 " and "123" stays
          // "123 "; Locale.US keeps ASCII digits whatever the device locale is.
          trackPrefix = String.format(Locale.US, "%02d ", Integer.valueOf(parts[0]));
        } catch (NumberFormatException e) {
          // trackPrefix tested below so we will ignore the field.
        }
      }
    }

    String prefix = "";
    // The disc prefix is used only together with a parsable track number, so disc "2/3" without a
    // track gives just the title.
    if (!trackPrefix.isEmpty()) {
      prefix = discPrefix;
    }
    String output = new String(prefix + trackPrefix + trackTitle + name);

    return new File(dir, output);
  }

  /**
   * Fills missing tag fields from where src sits, taking the layout to be artist/album/file: the
   * parent folder names the album and the grandparent folder the album artist. The file is then
   * built under MUSIC_DIR.
   */
  public static File createMusicFileFromSource(
      File src, String albumArtist, String album, String trackTitle, String trackNumberStr,
      String discNumberStr, String name) {
    if (src == null) {
      Log.e(TAG, "createMusicFilenameWithSrc: src file is null.");
      return null;
    }

    // Without a title, the source file name, extension included, becomes the title, and the track,
    // disc and extension are cleared so that no prefix or second extension is added.
    if (trackTitle == null || trackTitle.isEmpty()) {
      trackTitle = src.getName();
      trackNumberStr = null;
      discNumberStr = null;
      name = null;
    }

    if (album == null || album.isEmpty()) {
      album = src.getParentFile().getName();
    }

    if (albumArtist == null || albumArtist.isEmpty()) {
      albumArtist = src.getParentFile().getParentFile().getName();
    }

    return buildMusicFile(null, albumArtist, album, trackTitle, trackNumberStr, discNumberStr,
                          name);
  }

  /**
   * Returns the relative path artist/album/name, using "Unknown" for a missing folder part; the
   * folder parts are sanitized but name is appended as given.
   */
  public static String createMusicFilePath(String albumArtist, String album, String name) {
    if (name == null || name.isEmpty()) {
      Log.e(TAG, "createMusicFilepath: name is null/empty.");
      return null;
    }
    if (albumArtist == null || albumArtist.isEmpty()) {
      albumArtist = "Unknown";
    }
    if (album == null || album.isEmpty()) {
      album = "Unknown";
    }
    albumArtist = MediaFileUtils.sanitizeFilename(albumArtist);
    album = MediaFileUtils.sanitizeFilename(album);
    return albumArtist + "/" + album + "/" + name;
  }

  /**
   * Uses the same folder rule as createMusicFilePath but is rooted at dir and returns a File; dir
   * is required.
   */
  public static File createMusicFolder(String dir, String albumArtist, String album) {
    if (dir == null || dir.isEmpty()) {
      Log.e(TAG, "createMusicFoldername: dir is null/empty.");
      return null;
    }
    if (albumArtist == null || albumArtist.isEmpty()) {
      albumArtist = "Unknown";
    }
    if (album == null || album.isEmpty()) {
      album = "Unknown";
    }
    albumArtist = sanitizeFilename(albumArtist);
    album = sanitizeFilename(album);
    return new File(dir + "/" + albumArtist + "/" + album);
  }

  /**
   * Wraps name as a File without sanitizing it; a null or empty name yields null.
   */
  public static File createVideoFolder(String name) {
    if (name == null || name.isEmpty()) {
      Log.e(TAG, "createVideoFolderName: dir is null/empty.");
      return null;
    }
    return new File(name);
  }

  /**
   * Decodes a local path directly. For http: or https: it downloads synchronously with 30-second
   * connect and read timeouts, blocking the caller, and any failure on that path is printed and
   * yields null.
   */
  public static Bitmap loadBitmap(String filePathOrUri) {
    Bitmap bm;
    if (!isHttpUrl(filePathOrUri)) {
      bm = BitmapFactory.decodeFile(filePathOrUri);
    } else {
      try {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        Request request = new Request.Builder().url(filePathOrUri).build();
        Response response = client.newCall(request).execute();
        try {
          InputStream is = response.body().byteStream();
          bm = BitmapFactory.decodeStream(is);
        } finally {
          // Closes the body even if decoding throws, which releases the connection.
          response.body().close();
        }
      } catch (Exception e) {
        e.printStackTrace();
        bm = null;
      }
    }
    return bm;
  }

  /**
   * Only for container type audio/mp4 does it open the stream's descriptor with MediaExtractor and
   * report the first track's codec MIME type, such as audio/mp4a-latm. Any other container, or a
   * missing key, returns an empty string.
   */
  public static String getTrackMimeType(String trackMimeType, FileInputStream inputStream)
      throws Exception {
    String mimeType = "";
    if ("audio/mp4".equalsIgnoreCase(trackMimeType)) {
      MediaExtractor extractor = new MediaExtractor();
      try {
        extractor.setDataSource(inputStream.getFD());
        MediaFormat format = extractor.getTrackFormat(/* audio track index */ 0);
        String codecMimeType = format.getString(MediaFormat.KEY_MIME);
        if (codecMimeType != null) {
          mimeType = codecMimeType;
        }
      } finally {
        // Releases the native extractor even when setDataSource or getTrackFormat throws; the
        // exception still propagates to the caller.
        extractor.release();
      }
    }
    return mimeType;
  }

  /**
   *  Parse the record_log.xml in cacheDir and return the paths of the recorded tracks,
   *  in the order they appear in the log.
   */
  @SuppressWarnings("null")
  public static ArrayList<String> getRecordLogPaths(String cacheDir) {
    // Returns null when the log file is absent, but a parse failure is only logged and returns the
    // paths collected before it, possibly none.
    File xml = new File(cacheDir, "record_log.xml");
    if (!xml.exists()) {
      Log.e(TAG, "getRecordLogPaths: " + xml.getAbsolutePath() + " doesn't exist");
      return null;
    }
    ArrayList<String> inputFiles = new ArrayList<String>();
    try {
      final DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      final Document doc = docBuilder.parse(xml);
      final NodeList nodes = doc.getElementsByTagName("Track");
      for (int s = 0; s < nodes.getLength(); s++) {
        final Element track = (Element)nodes.item(s);
        final String path = track.getAttribute("path");
        if (path == null) {
          Log.e(TAG, "getRecordLogPaths: path is null for s=" + s + ", cacheDir " + cacheDir);
          return null;
        }
        inputFiles.add(path);
      }
    } catch (Exception e) {
      Log.e(TAG, "getRecordLogPaths: Exception " + e.getMessage());
    }
    return inputFiles;
  }

  public static boolean isFlac(String fileType) {
    if (fileType == null) {
      return false;
    }
    if (fileType.equalsIgnoreCase("audio/flac")) {
      return true;
    }
    return false;
  }

  // Returns true if fileType is mp4, codecFormat is mp4a-latm (AAC)
  public static boolean isAacInMp4(String fileType, String codecFormat) {
    if (fileType != null && codecFormat != null &&
        fileType.equalsIgnoreCase("audio/mp4") &&
        codecFormat.equalsIgnoreCase("audio/mp4a-latm")) {
      return true;
    }
    return false;
  }

  // Returns true if fileType is mp4, codecFormat is alac (Apple Lossless)
  public static boolean isAlacInMp4(String fileType, String codecFormat) {
    if (fileType != null && codecFormat != null &&
        fileType.equalsIgnoreCase("audio/mp4") &&
        codecFormat.equalsIgnoreCase("audio/alac")) {
      return true;
    }
    return false;
  }

  public static boolean isMp3(String fileType) {
    if (fileType == null) {
      return false;
    }
    if (fileType.equalsIgnoreCase("audio/mpeg")) {
      return true;
    }
    return false;
  }

  /**
   * Accepts FLAC, MP3 and WAV by container type alone, but MP4 only when its codec is AAC or ALAC,
   * so audio/mp4 with a null codec is unsupported.
   */
  public static boolean isSupportedForWrite(String fileType, String codecFormat) {
    boolean isAacInMp4 = isAacInMp4(fileType, codecFormat);
    boolean isAlacInMp4 = isAlacInMp4(fileType, codecFormat);
    boolean supported;
    if (isFlac(fileType) || isAacInMp4 || isAlacInMp4 || isWav(fileType) || isMp3(fileType)) {
        supported = true;
    } else {
        supported = false;
    }
    Log.d(TAG, "isSupportedForWrite: mimeType " + fileType +
               (isAacInMp4 || isAlacInMp4 ? ", " + codecFormat : "") + ", supported " + supported);
    return supported;
  }

  private static boolean isHttpUrl(String url) {
    return (url.startsWith("http:") || url.startsWith("https:"));
  }

  public static boolean isWav(String fileType) {
    if (fileType == null) {
      return false;
    }
    // Accepts both the audio/wav and audio/x-wav spellings, ignoring case.
    if (fileType.equalsIgnoreCase("audio/wav") || fileType.equalsIgnoreCase("audio/x-wav")) {
      return true;
    }
    return false;
  }

  /**
   * Parse both XML files in cacheDir for specific tracks.
   * @param cacheDir The directory containing modified_log.xml and record_log.xml
   * @param inputFiles list of input tracks to check
   * @return TrackLog data, valid for tracks listed in inputFiles.
   */
  public static TrackLogData readTrackLog(String cacheDir, String[] inputFiles) {
    // Sizes the arrays to inputFiles so index t of each result matches inputFiles[t].
    TrackLogData logData = new TrackLogData(inputFiles.length);
    final int LOG_FILES = 2;
    // record_log.xml is read first and modified_log.xml second, so an entry for the same path in
    // the modified log overwrites the recorded numbers; a missing log file is skipped.
    for (int i = 0; i < LOG_FILES; ++i) {
      File xml;
      if (i == 0) {
        xml = new File(cacheDir, "record_log.xml");
      } else {
        xml = new File(cacheDir, "modified_log.xml");
      }
      if (xml.exists()) {
        try{
          final DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
          final Document doc = docBuilder.parse(xml);
          if (i == 0) {
            // Only the record log supplies frameRate, taken from the first cacheDir element.
            final NodeList rec = doc.getElementsByTagName("cacheDir");
            if (rec.getLength() > 0) {
              final Element cd = (Element)rec.item(0);
              final String fr = cd.getAttribute("frameRate");
              logData.frameRate = Integer.valueOf(fr);
            }
          }
          final NodeList nodes = doc.getElementsByTagName("Track");
          for (int s = 0; s < nodes.getLength(); s++) {
            final Element track = (Element)nodes.item(s);
            String path = track.getAttribute("path");
            if (path == null) {
              continue;
            }
            // Every input slot with an equal path is filled, so duplicate entries in inputFiles
            // each receive the values.
            for (int t = 0; t < inputFiles.length; ++t) {
              if (inputFiles[t] != null && path.equals(inputFiles[t])) {
                Log.d(TAG, "readLogXml: Found entry in "
                           + xml.getParentFile().getName() + "/" + xml.getName());
                final String fileNo = track.getAttribute("fileNo");
                logData.fileNumbers[t] = Integer.valueOf(fileNo);
                final String frameNo = track.getAttribute("frameNo");
                logData.frameNumbers[t] = Integer.valueOf(frameNo);
                final String duration = track.getAttribute("duration");
                logData.durations[t] = Integer.valueOf(duration);
              }
            }
          }
        } catch (Exception e) {
          // A parse or number error stops work on this log only: values already stored are kept,
          // and the other log is still read.
          Log.e(TAG, "readLogXml: Exception " + e.getMessage());
        }
      }
    }
    return logData;
  }
}
