/*
 * Callback contract for media downloads: per-playlist percent progress, then one final status code
 * with a media type code.
 */
package com.torlemex.musicbox;

public interface DownloadListener {

	static final int STATUS_FAILED = -1;
	static final int STATUS_NOT_STARTED = -2;
	static final int STATUS_OK = 0;
	static final int STATUS_CANCELLED = 1;

	void onProgress(String playlistName, int progress);

	void onComplete(int status, String playlistName, int mediaTypeCode);

}
