/*
 * Background thread that downloads a queued list of URLs over HTTP GET, one after another, into
 * files under the set directory's movies folder, and reports to a DownloadListener. Items,
 * directory and optional total size are set before start; run walks the list once, stops early on
 * cancel, and ends with one onComplete that carries the status of the last item handled and the
 * media type code of the first. Progress is by bytes for a single item of known size, otherwise by
 * finished item count. Relative paths that resolve outside the movies folder are refused.
 */
package com.torlemex.musicbox;

import android.content.Context;
import android.util.Log;

import com.torlemex.musicbox.FileManager.FileManagerService;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.MediaItem.MediaItemType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaDownloadThread extends Thread {

    private static final String TAG = "DownloadMediaThread";
    private final int BUFFER_SIZE = 8192;

    private List<DownloadItem> items;
    private boolean running = false;
    /**
     * volatile so a cancel from another thread is seen by the download loop.
     */
    private volatile boolean cancelled = false;
    private String directory;
    private DownloadListener listener;
    private Context context;
    /**
     * Expected byte size for percent progress; -1 means unknown, which turns byte progress off.
     */
    private long totalBytes = -1;
    private int mediaTypeCode = 0;
    private final String sessionId;

    public MediaDownloadThread(DownloadListener caller, Context context, String sessionId) {
        this.listener = caller;
        this.context = context;
        this.sessionId = sessionId;
        items = new ArrayList<DownloadItem>();
    }

    /**
     * mkdir makes one level only, so the parent of directory must already exist.
     */
    private File ensureMoviesDir() {
        File dir = new File(directory);
        if (!dir.exists()) dir.mkdir();
        dir = new File(dir, "movies");
        if (!dir.exists()) dir.mkdir();
        return dir;
    }

    /**
     * Returns null when the path escapes parent. For "a/b/c.mp4" the last '/' is at 3, so
     * parent/a/b is created first; with no '/', or only a leading one, no folders are made. On an
     * IOException from createNewFile the File is still returned.
     */
    private File createFile(File parent, String relativePath) {
        File file = null;
        try {
            if (!isInside(parent, new File(parent, relativePath))) {
                Log.e(TAG, "Download path outside of target folder: " + relativePath);
                return null;
            }
            int pos = relativePath.lastIndexOf('/');
            if (pos > 0) {
                String pathPart = relativePath.substring(0, pos);
                File folderPath = new File(parent, pathPart);
                if (!folderPath.exists()) {
                    Log.i(TAG, "making folderpath " + folderPath.getAbsolutePath());
                    folderPath.mkdirs();
                }
            }
            file = new File(parent, relativePath);
            file.createNewFile();
        } catch (IOException ioe) {
            Log.e(TAG, "Error while creating file, " + ioe);
        }
        return file;
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved; the added separator keeps a
     * sibling like movies2 from matching movies. For parent /d/movies, "../x" gives /d/x and
     * false; an empty path resolves to parent itself and is also refused.
     */
    private static boolean isInside(File parent, File target) throws IOException {
        String base = parent.getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    private int toMediaCode(MediaItemType mime) {
        if (mime == MediaItem.MediaItemType.MEDIA_ITEM_TRACK) return FileManagerService.TYPE_MUSIC;
        if (mime == MediaItem.MediaItemType.MEDIA_ITEM_VIDEO) return FileManagerService.TYPE_VIDEO;
        if (mime == MediaItem.MediaItemType.MEDIA_ITEM_IMAGE) return FileManagerService.TYPE_IMAGE;
        return FileManagerService.TYPE_UNKNOWN;
    }

    /**
     * Add items before start: the list is not synchronized, and changing it while run iterates
     * makes the iterator throw ConcurrentModificationException.
     */
    public void addItem(String url, MediaItemType mimeType, String relativePath) {
        DownloadItem item = new DownloadItem();
        item.url = url;
        item.mediaType = mimeType;
        item.relativePath = relativePath;

        items.add(item);
    }

    @Override
    public void run() {
        running = true;
        Iterator<DownloadItem> iter = items.iterator();
        // Stays NOT_STARTED when the directory is unset or empty or the queue is empty.
        int result = DownloadListener.STATUS_NOT_STARTED;
        if (directory != null && !directory.isEmpty()) {
            File moviesDir = ensureMoviesDir();
            int count = 0;
            while (iter.hasNext() && !cancelled) {
                DownloadItem item = iter.next();

                final int mimeCode = toMediaCode(item.mediaType);
                // 0 means not set yet; the first item's code is kept and later mismatches are only
                // logged.
                if (mediaTypeCode == 0) {
                    mediaTypeCode = mimeCode;  // first item in batch
                }
                else if (mediaTypeCode != mimeCode) {
                    Log.w(TAG, "Mixed media types in download: " + mediaTypeCode + " and now " + mimeCode);
                }

                String traceName = "MediaDL:" + item.url;
                // endTrace is called in the finally block only when beginTrace returned true.
                boolean tracing = TraceUtil.beginTrace(traceName);
                URL u = null;
                InputStream is = null;
                FileOutputStream fos = null;
                HttpURLConnection urlConnection = null;
                try {
                    u = new URL(item.url);
                    urlConnection = (HttpURLConnection)u.openConnection();
                    urlConnection.setConnectTimeout(3000);
                    urlConnection.setReadTimeout(5000);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();
                    // The connection is made first, so an unreachable URL fails before any empty
                    // file is created.
                    File file = createFile(moviesDir, item.relativePath);
                    if (file == null) {
                        throw new IOException("Cannot create file for " + item.relativePath);
                    }
                    fos = new FileOutputStream(file);

                    byte[] buffer = new byte[BUFFER_SIZE];

                    int progress, lastProgress = -1;
                    is = urlConnection.getInputStream();
                    int byteCount;
                    long totalCount = 0;
                    // read returns -1 at end of stream; a 0 return also ends the loop.
                    while ((byteCount = is.read(buffer)) > 0) {
                        // On cancel the chunk just read is not written and the partial file is
                        // left on disk.
                        if (cancelled) break;
                        // For totalBytes 200000, after 819200 bytes... rather, after 8192 bytes
                        // 100*8192/200000 = 4 by integer division; onProgress fires only when that
                        // whole percent changes.
                        if (items.size() == 1 && totalBytes > 0) {
                            totalCount += byteCount;
                            progress = (int)(100 * totalCount / totalBytes);
                            if (lastProgress != progress) {
                                listener.onProgress(sessionId, progress);
                                lastProgress = progress;
                            }
                        }
                        fos.write(buffer, 0, byteCount);
                    }
                    fos.flush();

                    result = cancelled? DownloadListener.STATUS_CANCELLED: DownloadListener.STATUS_OK;

                } catch (IOException e) {
                    Log.e(TAG, "Error downloading file - " + e);
                    // A failed item does not stop the batch, and a later success overwrites this
                    // status.
                    result = DownloadListener.STATUS_FAILED;
                } finally {
                    if (tracing) TraceUtil.endTrace(traceName);
                    if (urlConnection != null) urlConnection.disconnect();
                    try {
                        if (fos != null) fos.close();
                        if (is != null) is.close();
                    } catch (IOException ioe) {
                        // a failed close counts as a failed download
                        result = DownloadListener.STATUS_FAILED;
                    }
                }
                count++;

                // Counts finished items, failed ones included: with 3 items progress goes 33, 66,
                // 100.
                if (items.size() > 1) {
                    int progress = 100 * count / items.size();
                    listener.onProgress(sessionId, progress);
                }
            }
        }
        // A cancel that arrives after the last item still reports CANCELLED.
        if (cancelled) result = DownloadListener.STATUS_CANCELLED;

        running = false;
        // onComplete runs on this download thread, after running has been cleared.
        listener.onComplete(result, sessionId, mediaTypeCode);
    }

    public void cancel() {
        cancelled = true;
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * False before run starts and again once it has finished.
     */
    public boolean isRunning() {
        return running;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    private static class DownloadItem {
        String url;
        MediaItemType mediaType;
        String relativePath;
    }

}
