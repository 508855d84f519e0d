/*
 * One download job keyed by a playlist name. It owns a MediaDownloadThread built in the
 * constructor and passes enqueued items, the target directory and the expected size on to it, then
 * starts or cancels it. A reference count lets several users share the session, and
 * releaseReference returns the new count so the caller can tell when it reaches zero. The other
 * fields are metadata stored for callers: notification builder, title, label, media type, this
 * session's query items and request.
 */
package com.torlemex.musicbox;

import android.content.Context;

import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler.QueryParams;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.MediaItem.MediaItemType;

import java.util.ArrayList;

public class DownloadSession {

	private String sessionId;
	private androidx.core.app.NotificationCompat.Builder listener;
	private int referenceCount;
	private MediaDownloadThread thread;
	private String title;
	private String label;
	private String directory;
	private MediaItemType mediaType;
	/**
	 * This session's own query results and container query, so downloads whose queries run at
	 * the same time keep their items apart.
	 */
	private final ArrayList<MediaItem> items = new ArrayList<>();
	private QueryParams request;


	public DownloadSession(Context context, DownloadListener caller, String playlistName, androidx.core.app.NotificationCompat.Builder builder) {
		thread = new MediaDownloadThread(caller, context, playlistName);
		sessionId = playlistName;
		listener = builder;
		referenceCount = 0;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Synchronized together with releaseReference, so calls from different threads do not lose
	 * updates to the count.
	 */
	public synchronized void acquireReference() {
		referenceCount++;
	}

	public synchronized int releaseReference() {
		referenceCount--;
		return referenceCount;
	}

	public androidx.core.app.NotificationCompat.Builder getListener() {
		return listener;
	}

	public void enqueue(String url, MediaItemType mimeType, String relativePath) {
		if (thread != null) {
			thread.addItem(url, mimeType, relativePath);
		}
	}

	/**
	 * The thread ignores its whole queue unless this directory is non-empty, so set it before
	 * start.
	 */
	public void setDirectory(String directory) {
		this.directory = directory;
		thread.setDirectory(directory);
	}

	/**
	 * running is set inside the thread's run, so it is false both before the first start and after
	 * the download has finished.
	 */
	public void start() {
		if (thread != null && !thread.isRunning()) {
			thread.start();
		}
	}

	public void cancel() {
		if (thread != null && thread.isRunning()) {
			thread.cancel();
		}
	}

	public String getLabel() {
		return label;
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * The thread uses this size for byte-level percent only when its queue holds exactly one item.
	 */
	public void setTotalBytes(long totalBytes) {
		thread.setTotalBytes(totalBytes);
	}

	public void setTitle(String newTitle) {
		this.title = newTitle;
	}

	public String getTitle() {
		return title;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public MediaItemType getMediaType() {
		return mediaType;
	}

	public void setMediaType(MediaItemType mediaType) {
		this.mediaType = mediaType;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public ArrayList<MediaItem> getItems() {
		return items;
	}

	public QueryParams getRequest() {
		return request;
	}

	public void setRequest(QueryParams request) {
		this.request = request;
	}
}
