package com.torlemex.musicbox.database;

import android.content.Context;
import android.database.Cursor;

/**
 * Holds the title and stored thumbnail path of one video table row. Either may be null, and both
 * stay null when the no-argument constructor is used.
 */
public class DatabaseVideoInfo {

	// Source name of this class
	static final String sourceName = "DatabaseVideoInfo";

	// Instance variables
	private String thumbnailPath = null;
	private String title = null;

	/**
	 * Method to find a video row by the video id
	 * 
	 * @param context
	 *            The application context
	 * @param vid
	 *            The media store video id
	 * @return A DatabaseVideoInfo instance for this vid
	 */
	public static DatabaseVideoInfo findByVideoId(Context context, long vid) {
		String title, thumbnail;
		DatabaseVideoInfo result = null;
		String[] projection = new String[] { "_id",
				"video_title",
				"video_image" };

		// When several rows share vid, only the first one returned is used. No matching row, or a
		// null cursor, gives null.
		Cursor cursor = context.getContentResolver().query(
				DatabaseProvider.VIDEO_URI, projection,
				"video_id=?",
				new String[] { Long.toString(vid) }, "");

		if (cursor != null) {
			if (cursor.moveToPosition(0)) {
				title = cursor.getString(cursor
						.getColumnIndexOrThrow("video_title"));
				thumbnail = cursor.getString(cursor
						.getColumnIndexOrThrow("video_image"));
				result = new DatabaseVideoInfo(title, thumbnail);
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * Constructor
	 */
	public DatabaseVideoInfo() {
	}

	/**
	 * Constructor
	 * 
	 * @param title
	 *            The video title
	 * @param thumb
	 *            Path to the stored thumbnail image
	 */
	public DatabaseVideoInfo(String title, String thumb) {
		this.thumbnailPath = thumb;
		this.title = title;
	}

	/**
	 * Getter for thumbnailPath
	 */
	public String getThumbnailPath() {
		return thumbnailPath;
	}

	/**
	 * Getter for title
	 */
	public String getTitle() {
		return title;
	}

}
