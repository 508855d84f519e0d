package com.torlemex.musicbox.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AlbumColumns;
import android.provider.MediaStore.Audio.ArtistColumns;
import android.provider.MediaStore.Audio.AudioColumns;
import android.util.Log;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.mediaFormats.ThumbnailCreator;
import com.torlemex.musicbox.utils.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Class to hold various database-related functions
 */
public class MediaDatabaseUtils {

	// Tag to identify log messages
	private static final String logTag = "DatabaseUtils";

	// Initial delay for the daily checks in minutes
	private static final long dailyCheckInitialDelay = 30;

	// Scanner timeout in nanoseconds
	private static final long scanTimeoutNanos = 1800000000000L;

	// MediaStore album art content Uri
	private static final Uri albumArtBaseUri = Uri.parse("content://media/external/audio/albumart");

	// Name for the stored album/artist thumbnails directories
	private final static String albumThumbnailDir = "albumThumbnails";
	private final static String artistThumbnailDir = "artistThumbnails";
	private final static String videoThumbnailDir = "videoThumbnails";
	
	// Instance variables
	private ScheduledExecutorService scheduler = null;

	/**
	 * Getter for the album thumbnail directory
	 */
	public static String getAlbumThumbnailDir() {
		// Resolved on every call rather than cached, so each of these getters follows whatever
		// TimeUtils.getStorageDir returns at that moment.
		return TimeUtils.getStorageDir(
				MusicBoxApplication.getAppContext(), albumThumbnailDir)
				.getAbsolutePath();
	}

	/**
	 * Getter for the artist thumbnail directory
	 */
	public static String getArtistThumbnailDir() {
		return TimeUtils.getStorageDir(
				MusicBoxApplication.getAppContext(), artistThumbnailDir)
				.getAbsolutePath();
	}
	
	/**
	 * Holds the bitmaps saved by updateVideoImage and insertVideo. DailyChecksTask deletes any
	 * file here whose absolute path is not stored in a video table row.
	 */
	public static String getVideoThumbnailDir() {
		return TimeUtils.getStorageDir(
				MusicBoxApplication.getAppContext(), videoThumbnailDir)
				.getAbsolutePath();
	}

	/**
	 * Points a table entry at the given MediaStore id, first moving any entry
	 * already using that id to an unused one.
	 * <p>
	 * Used by checkTable.
	 */
	private void moveEntry(Context context, Uri uri, long entryIdToChange,
			String tableColumn, long entryIdToUse, ArrayList<Long> movedIdList) {
		// entryIdToUse must belong to one row only. Any row already holding it is given another id
		// first and recorded in movedIdList, so checkTable re-checks that row when its loop
		// reaches it.
		Cursor result;

		// Check there isn't anything already at this MediaStore entry
		result = context.getContentResolver().query(uri,
				new String[] { BaseColumns._ID }, tableColumn + "=?",
				new String[] { Long.toString(entryIdToUse) },
				null);

		// If there was something there, move it
		if (result != null && result.getCount() > 0) {
			long currentMusicBoxEntry;
			long newIdToUse;

			result.moveToFirst();
			currentMusicBoxEntry = result.getLong(result
					.getColumnIndexOrThrow(BaseColumns._ID));
			result.close();

			// Find the largest MediaStore id used in this table
			result = context.getContentResolver().query(uri,
					new String[] { "MAX(" + tableColumn + ")",
							BaseColumns._ID, tableColumn }, null, null, null);

			// If this query does not give exactly one row, the displaced row is neither moved nor
			// listed, yet the update below still runs.
			if (result != null && result.getCount() == 1) {
				result.moveToFirst();
				newIdToUse = result
						.getLong(result.getColumnIndexOrThrow(tableColumn)) + 1;

				ContentValues cv = new ContentValues();
				cv.put(tableColumn, newIdToUse);
				context.getContentResolver().update(uri, cv, BaseColumns._ID + "=?",
						new String[] { Long.toString(currentMusicBoxEntry) });
				Log.v(logTag, "updateDb: Temp update of entry "
						+ currentMusicBoxEntry + " with new MediaStore id of "
						+ newIdToUse);

				// Add this newly moved entry to the avoidance list so it isn't
				// moved again in the checking process
				movedIdList.add(currentMusicBoxEntry);

			} else {
				Log.e(logTag, "updateDb: bad result from query for largest msId");
			}

			if (result != null) {
				result.close();
				result = null;
			}
		}

		// Reached with an open cursor only when the first query returned no rows. The branch above
		// has already closed and cleared its own cursors.
		if (result != null) {
			result.close();
		}
		
		// Can now update the row we want to change
		ContentValues cv = new ContentValues();
		cv.put(tableColumn, entryIdToUse);
		context.getContentResolver().update(uri, cv, BaseColumns._ID + "=?",
				new String[] { Long.toString(entryIdToChange) });
		Log.v(logTag, "updateDb: updated entry " + entryIdToChange
				+ " with new MediaStore id of " + entryIdToUse);

	}
	
	/**
	 * Will update the Video table with the video thumbnail bitmap
	 */
	public static int updateVideoImage(Context context, long videoId, Bitmap bmp) {
		// Returns the number of video rows updated. It is 0 when bmp is null or the bitmap could
		// not be saved, and then no row is touched.
		int rc = 0;

		if (bmp != null) {
			String path = ThumbnailCreator.saveBitmap(bmp, getVideoThumbnailDir());

			if (path != null) {
				ContentValues cv = new ContentValues();
				cv.put("video_image", path);
				rc = context.getContentResolver().update(DatabaseProvider.VIDEO_URI,
						cv, "video_id=?",
						new String[] { Long.toString(videoId) });
			}
		}

		return rc;
	}

	/**
	 * Method waits for scanner to complete, checks timestamp to prevent
	 * problems if scanner crashes
	 */
	private boolean waitForMediaScanner() {
		// Returns true as soon as no scan of the "external" volume is reported. A scan of another
		// volume, an empty cursor or a null cursor all end the wait at once. Only a running
		// external scan keeps it polling every 500 ms.
		Context context = MusicBoxApplication.getAppContext();
		Cursor result;
		long startTime = System.nanoTime();
		int attempts = 0;
		boolean allow = true;

		while (allow) {
			// 1,800,000,000,000 ns is 1800 s, so the wait gives up after 30 minutes and returns
			// false. nanoTime is used because it does not jump when the wall clock is changed.
			if (System.nanoTime() - startTime < scanTimeoutNanos
					&& attempts < 10) {
				result = context.getContentResolver().query(
						MediaStore.getMediaScannerUri(),
						new String[] { "volume" }, null, null,
						null);

				if (result != null && result.getCount() > 0) {
					result.moveToFirst();

					if (!"external".equals(result.getString(0))) {
						allow = false;
					} else {
						allow = true;
					}
				} else {
					attempts++;
					allow = false;
				}

				if (result != null) {
					result.close();
					result = null;
				}

			} else {
				// Timed-out or crashed
				break;
			}

			// Wait before next check
			if (allow) {
				// Pause before next check
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
		}

		// true if completed, false if timeout/crash
		return !allow;
	}

	/**
	 * Method will check each row of the given table to make sure it points to
	 * the correct MediaStore entry. Rows that don't are moved to the matching
	 * MediaStore entry or deleted.
	 */
	private void checkTable(Uri uri1, String valueCol1, String titleCol1,
			Uri uri2, String titleCol2) {
		// A row is valid when the uri2 row whose _ID equals its valueCol1 has the same key in
		// titleCol2. A failing row is re-pointed by moveEntry when it is the only row with its key
		// and uri2 has exactly one row with that key. Otherwise every row sharing its key is
		// checked, and those that fail are deleted.
		Context context = MusicBoxApplication.getAppContext();
		Cursor result1, result2, resultB;
		ArrayList<Long> movedIdList = new ArrayList<Long>();
		long firstId;
		boolean result;

		result1 = context.getContentResolver().query(
				uri1,
				new String[] { BaseColumns._ID, valueCol1,
						titleCol1 }, null, null, null);
		if (result1 != null && result1.getCount() > 0) {
			while (result1.moveToNext()) {
				firstId = result1.getLong(result1
						.getColumnIndexOrThrow(BaseColumns._ID));
				long id = result1.getLong(result1
						.getColumnIndexOrThrow(valueCol1));
				String title = result1.getString(result1
						.getColumnIndexOrThrow(titleCol1));

				// Check to make sure this entry wasn't previously moved
				if (movedIdList.contains(firstId)) {
					// Take it off the list and check it again below
					movedIdList.remove(firstId);
					// A moved row got its new id from moveEntry, not from a match, so it is always
					// re-checked by key below.
					result = false;
				} else {
					// Find entry at that position in MediaStore
					result = false;
					result2 = context.getContentResolver().query(uri2,
							new String[] { titleCol2 }, BaseColumns._ID + "=?",
							new String[] { Long.toString(id) },
							null);
					if (result2 != null && result2.getCount() > 0) {
						result2.moveToFirst();
						if (result2
								.getString(result2
										.getColumnIndexOrThrow(titleCol2))
								.equals(title)) {
							// Entries matched
							result = true;
						}
					}

					if (result2 != null) {
						result2.close();
						result2 = null;
					}
				}

				if (!result) {
					// Entries don't match, find the table entries with this
					// title
					resultB = context.getContentResolver().query(
							uri1,
							new String[] { BaseColumns._ID,
									valueCol1 }, titleCol1 + "=?",
							new String[] { title }, null);

					if (resultB != null && resultB.getCount() > 0) {
						resultB.moveToFirst();
						long matchedId = resultB.getLong(result1
								.getColumnIndexOrThrow(BaseColumns._ID));

						// Either several rows share this key or the row found is a different one.
						// Each is kept only if its own valueCol1 still matches in uri2.
						if (resultB.getCount() != 1 || matchedId != firstId) {
							// Multiple entries for that title, need to check
							// all of them for a match with anything in MediaStore
							do {
								result = false;
								id = resultB.getLong(resultB
										.getColumnIndexOrThrow(valueCol1));
								firstId = resultB
										.getLong(resultB
												.getColumnIndexOrThrow(BaseColumns._ID));

								result2 = context
										.getContentResolver()
										.query(uri2,
												new String[] { titleCol2 },
												BaseColumns._ID + "=?",
												new String[] { Long.toString(id) },
												null);
								if (result2 != null && result2.getCount() == 1) {
									result2.moveToFirst();
									if (result2
											.getString(result2
													.getColumnIndexOrThrow(titleCol2))
											.equals(title)) {
										// Entries matched
										result = true;
									}
								}

								if (result2 != null) {
									result2.close();
									result2 = null;
								}

								if (!result) {
									// Found no match, delete it
									Log.v(logTag, "checkTable(2): deleting entry "
											+ firstId + " from " + uri1.toString());
									context.getContentResolver().delete(uri1,
											BaseColumns._ID + "=?",
											new String[] { Long.toString(firstId) });
								}
							} while (resultB.moveToNext());

						} else {
							// Unique title and single matching entry in
							// this table
							if (resultB != null) {
								resultB.close();
								resultB = null;
							}

							// Find MediaStore entry for that title
							resultB = context.getContentResolver().query(
									uri2,
									new String[] { BaseColumns._ID }, titleCol2
											+ "=?", new String[] { title }, null);
							// Exactly one uri2 row must carry the key. With zero or several there
							// is no single target, so the row is deleted.
							if (resultB != null && resultB.getCount() == 1) {
								// Got the MediaStore entry and can now
								// update the one we want
								resultB.moveToFirst();
								long newId = resultB.getLong(resultB
										.getColumnIndexOrThrow(BaseColumns._ID));
								resultB.close();
								resultB = null;

								// moveEntry may displace another row into movedIdList, and that
								// row is re-checked when this loop reaches it.
								moveEntry(context, uri1, firstId, valueCol1, newId,
										movedIdList);
							} else {
								// Didn't find any entry for that title - delete
								Log.v(logTag, "checkTable(1): deleting entry " + firstId
										+ " from " + uri1.toString());
								context.getContentResolver().delete(uri1,
										BaseColumns._ID + "=?",
										new String[] { Long.toString(firstId) });
							}
						}
					}

					if (resultB != null) {
						resultB.close();
						resultB = null;
					}
				}
			}
		}

		if (result1 != null) {
			result1.close();
			result1 = null;
		}

		// Check any entries left in movedIdList should be purged
		// These would be entries that have been moved but because of
		// their place in the database table did not get checked for
		// the table equalling the MediaStore table
		if (movedIdList.size() > 0) {
			// Rows reached after being moved were taken off the list above. Only rows moved after
			// the loop had passed them remain, and these are deleted rather than left on their new
			// id.
			for(Long movedId : movedIdList) {
				// Delete this entry as it was not in the correct place
				Log.v(logTag, "checkTable(3): deleting entry " + movedId
						+ " from " + uri1.toString() + " - left in movedIdList");
				context.getContentResolver().delete(uri1,
						BaseColumns._ID + "=?",
						new String[] { Long.toString(movedId) });
			}
		}

	}

	/**
	 * Extracts the video frame at the given time in milliseconds. Kind 1
	 * scales it down to fit within 512x512, kind 3 makes a 96x96 thumbnail.
	 * @return The frame or null if it could not be read
	 */
	public static Bitmap getVideoFrame(String path, long timeMs, int kind) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap frame;

		try {
			retriever.setDataSource(path);
			// getFrameAtTime takes microseconds: 2500 ms becomes 2,500,000.
			frame = retriever.getFrameAtTime(timeMs * 1000);
		} catch (RuntimeException e) {
			frame = null;
		} finally {
			try {
				// release declares IOException. A failure here is ignored so that a frame already
				// read is still returned.
				retriever.release();
			} catch (RuntimeException | IOException e) {
			}
		}

		if (frame == null) {
			return null;
		}

		if (kind == 1) {
			int width = frame.getWidth();
			int height = frame.getHeight();
			int newWidth = 512;
			// Scaling keeps the aspect ratio with the longer side at 512, and integer division
			// truncates. For example, 1920x1080 becomes 512x288 and 1080x1920 becomes 288x512.
			// Frames no larger than 512 on both sides are returned unscaled.
			if (height > 512 || width > 512) {
				int newHeight;
				if (height > width) {
					newWidth = width * 512 / height;
					newHeight = 512;
				} else {
					newHeight = height * 512 / width;
				}
				frame = Bitmap.createScaledBitmap(frame, newWidth, newHeight, true);
			}
		} else if (kind == 3) {
			// OPTIONS_RECYCLE_INPUT recycles the full frame, so only the 96x96 result may be used
			// afterwards. Any kind other than 1 or 3 returns the frame as extracted.
			frame = ThumbnailUtils.extractThumbnail(frame, 96, 96,
					ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}

		return frame;
	}

	/*
	 * This method starts the database checks schedule.
	 * Table checks are done every hour and the daily checks once a day,
	 * with thread priority set to minimum.
	 */
	public void startDatabaseChecks() {
		// A single worker thread means the hourly and daily tasks never run at the same time. A
		// run stalled in waitForMediaScanner delays the other task.
		scheduler = Executors
				.newSingleThreadScheduledExecutor(new PriorityThreadFactory());

		final Runnable databaseCheck = new Runnable() {
			public void run() {
				Log.v(logTag, "databaseChecks");

				// Prevent checking if media scanner is running
				if (waitForMediaScanner()) {
					// Tracks, albums and artists are matched on MediaStore key columns, but videos
					// are matched on plain title.
					checkTable(DatabaseProvider.TRACKS_URI,
							"track_id",
							"title_key",
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							MediaStore.Audio.Media.TITLE_KEY);
					checkTable(DatabaseProvider.ALBUMS_URI,
							"album_id",
							"album_key",
							MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
							MediaStore.Audio.Albums.ALBUM_KEY);
					checkTable(DatabaseProvider.ARTISTS_URI,
							"artist_id",
							"artist_key",
							MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
							MediaStore.Audio.Artists.ARTIST_KEY);
					checkTable(DatabaseProvider.VIDEO_URI,
							"video_id",
							"video_title",
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							MediaStore.Video.Media.TITLE);
					
				}
			}
		};

		// Run 1 minute from now, and every hour after that
		scheduler.scheduleWithFixedDelay(databaseCheck, 1, 60, TimeUnit.MINUTES);

		// Daily checks run 30 minutes from now, then every 24 hours
		final Runnable dailyChecks = new DailyChecksTask();

		// A fixed delay counts from the end of each run, so a run stalled for up to 30 minutes
		// shifts every later run. An exception escaping a run stops all later runs of that task.
		scheduler.scheduleWithFixedDelay(dailyChecks, dailyCheckInitialDelay,
				1440, TimeUnit.MINUTES);
	}

	/**
	 * Method to shutdown the database checks scheduler
	 */
	public void dispose() {
		if (scheduler != null) {
			Log.v(logTag, "dispose: Shutting down database checks scheduler");
			// shutdown lets a check that is already running finish, and pending delayed runs are
			// not started. A later startDatabaseChecks call creates a new scheduler.
			scheduler.shutdown();
			scheduler = null;
		}
	}

	/**
	 * Custom thread factory to set the lowest priority for any threads
	 * created by the factory
	 */
	private class PriorityThreadFactory implements ThreadFactory {

		public Thread newThread(Runnable thread) {
			Thread result = new Thread(thread);

			// Set the priority to the minimum
			result.setPriority(Thread.MIN_PRIORITY);

			return result;
		}

	}

	/**
	 * Daily checks task to clean up orphaned rows and images
	 */
	private class DailyChecksTask implements Runnable {

		public void run() {
			Log.v(logTag, "DailyChecks");
			// The artist and video passes keep a file only when its path appears in a table row.
			// The album pass asks MediaStore instead, and the genre pass deletes MediaStore genres
			// that have no members.
			Context context = MusicBoxApplication.getAppContext();
			File[] files;

			// (1) Artist Thumbnails
			File smartBoxArtistDir = new File(getArtistThumbnailDir());
			if (smartBoxArtistDir.exists()) {
				files = smartBoxArtistDir.listFiles();
			} else {
				files = null;
			}

			if (files != null && files.length > 0) {
				ArrayList<String> thumbnailPaths = new ArrayList<String>();

				// Get thumbnail paths stored in the app
				Cursor result = context.getContentResolver().query(
						DatabaseProvider.ARTISTS_URI,
						new String[] { "artist_image" },
						null, null, null);
				if (result != null && result.getCount() > 0) {
					while (result.moveToNext()) {
						String thumbnailPath = result
								.getString(result
										.getColumnIndexOrThrow("artist_image"));
						if (thumbnailPath != null && !thumbnailPath.isEmpty()) {
							thumbnailPaths.add(thumbnailPath);
						}
					}
				}

				if (result != null) {
					result.close();
					result = null;
				}

				// Delete any not referenced by the artists table
				for (File file : files) {
					// Paths are compared as exact strings with getAbsolutePath(), so a row naming
					// the same file another way does not protect it. A null cursor above leaves
					// the list empty, and then every file here is deleted.
					if (!thumbnailPaths.contains(file.getAbsolutePath())) {
						Log.v(logTag,
								"DailyChecks: Deleting orphan artist thumbnail "
										+ file.getName());
						file.delete();
					}
				}
			}
			
			// Done with artist bitmaps


			// (2) Video Images
			files = null;
			File videoImgDir = new File(getVideoThumbnailDir());
			if (videoImgDir.exists()) {
				files = videoImgDir.listFiles();
			} else {
				files = null;
			}

			if (files != null && files.length > 0) {
				ArrayList<String> videoImgPaths = new ArrayList<String>();

				// Get video image paths stored in the app
				Cursor result = context.getContentResolver().query(
						DatabaseProvider.VIDEO_URI,
						new String[] { "video_image" },
						null, null, null);
				if (result != null && result.getCount() > 0) {
					while (result.moveToNext()) {
						String videoImgPath = result
								.getString(result
										.getColumnIndexOrThrow("video_image"));
						if (videoImgPath != null && !videoImgPath.isEmpty()) {
							videoImgPaths.add(videoImgPath);
						}
					}
				}

				if (result != null) {
					result.close();
					result = null;
				}

				// Delete any not referenced by the video table
				for (File file : files) {
					// The same exact-path rule as the artist pass applies, including deletion of
					// every file when the query gave no cursor.
					if (!videoImgPaths.contains(file.getAbsolutePath())) {
						Log.v(logTag,
								"DailyChecks: Deleting orphan video thumbnail "
										+ file.getName());
						file.delete();
					}
				}
			}

			// Done with video images


			// (3) Albums Thumbnails
			File smartBoxAlbumsDir = new File(getAlbumThumbnailDir());
			if (smartBoxAlbumsDir.exists()) {
				files = smartBoxAlbumsDir.listFiles();
			} else {
				files = null;
			}

			if (files != null && files.length > 0) {

				// Compare against MediaStore to determine which to keep
				Cursor result;
				for (File file : files) {

					result = context.getContentResolver().query(
							MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
							new String[] { BaseColumns._ID },
							AlbumColumns.ALBUM_ART + "=?",
							new String[] { file.getAbsolutePath() }, null);

					// A null cursor keeps the file. Only a query that finds no album using this
					// path as ALBUM_ART deletes it.
					if (result != null) {
						if (result.getCount() == 0) {
							// Not found in MediaStore
							Log.v(logTag,
									"DailyChecks: Deleting orphan album thumbnail "
											+ file.getName());
							file.delete();
						}
						result.close();
						result = null;
					}

				}
			}
			
			// Done with album thumbnails
			

			// (4) Music Genre Check
			String[] projection, projection1;
			Cursor result, result1;

			// Get all genres
			projection = new String[] { MediaStore.Audio.Genres._ID,
					MediaStore.Audio.Genres.NAME };

			result = context.getContentResolver().query(
					MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, projection,
					null, null, null);

			if (result != null) {
				long id;
				String name;
				int rc;

				projection1 = new String[] { MediaStore.Audio.Genres.Members._ID };

				// Check all genres for empty
				while (result.moveToNext()) {
					id = result.getLong(result
							.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID));
					name = result.getString(result
							.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME));

					// Check genre members uri to see if empty
					result1 = context.getContentResolver()
							.query(MediaStore.Audio.Genres.Members
							.getContentUri("external", id), projection1, null,
							null, null);
					// -1 marks a member list that could not be read, so that genre is kept. Only a
					// count of exactly 0 deletes it.
					if (result1 != null) {
						rc = result1.getCount();
						result1.close();
						result1 = null;
					} else {
						rc = -1;
					}

					if (rc == 0) {
						// Empty, so delete it
						rc = context.getContentResolver().delete(
								MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
								MediaStore.Audio.Genres._ID + " =?",
								new String[] { Long.toString(id) });
						Log.v(logTag, "DailyChecks: Deleting empty genre "
								+ name + ", deleted " + rc + " rows");
					}
				}
				result.close();
				result = null;
			}
			// Done with music genres

		}
	}
	/**
	 * Helper to update the album art image
	 * @param context The application context
	 * @param albumId The album id
	 * @param path The new path to the album art image	
	 */
	public static void updateArtwork(Context context, long albumId, String path) {
		final String DATA = "_data";
		final String ALBUM_ID = "album_id";
        ContentValues values = new ContentValues();
        values.put(DATA, path);
        Uri albumArtUri = albumArtBaseUri;
        Uri ai = ContentUris.withAppendedId(albumArtUri, albumId);
        int result = context.getContentResolver().update(ai, values, null, null);
        // No existing art row for albumId was updated, so a new row is inserted, with album_id
        // added to the same values.
        if( result == 0 ) {
        	values.put(ALBUM_ID, albumId);
        	Uri insertUri = context.getContentResolver().insert(albumArtUri, values );
        	if( insertUri == null ) {
        		Log.d(logTag, "updateArtwork: Failed to insert artwork into the MediaStore database.");
        	}
        }		
	}

	/**
	 * Helper to insert an album in the database, first finds the ALBUM_KEY
	 * @param context The application context
	 * @param values Content values for the album
	 * @return The resulting Uri for the album if it was inserted or null
	 */
	public static Uri insertAlbumGetKey(Context context, ContentValues values) {
		// album_key is added to the caller's own values before insertion, because checkTable
		// compares that column with MediaStore. Nothing is inserted when album_id is missing or
		// cannot be read as a long, or when MediaStore returns anything but one album.
		Uri result = null;

		// No album key - look it up in MediaStore
		if (!values.containsKey("album_key")) {
			if (values.getAsLong("album_id") != null) {
				long id = values.getAsLong("album_id");

				Cursor result1 = context.getContentResolver().query(
						MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
						new String[] { AlbumColumns.ALBUM_KEY }, BaseColumns._ID
								+ "=?", new String[] { Long.toString(id) },
						null);

				if (result1 != null && result1.getCount() == 1) {
					result1.moveToFirst();
					values.put("album_key", result1
							.getString(result1
									.getColumnIndexOrThrow(AlbumColumns.ALBUM_KEY)));

					result = insertAlbum(context, values);
				} else {
					Log.e(logTag, "insertAlbumGetKey: MediaStore lookup failed for ALBUM_ID: "
							+ id);
				}

				if (result1 != null) {
					result1.close();
					result1 = null;
				}
			} else {
				Log.e(logTag, "insertAlbumGetKey: Missing/bad ALBUM_ID");
			}

		} else {
			result = insertAlbum(context, values);
		}

		return result;
	}

	/**
	 * Helper to insert an artist in the database, first finds the ARTIST_KEY
	 * @param context The application context
	 * @param values Content values for the artist
	 * @return The resulting uri for the artist if it was inserted or null
	 */
	public static Uri insertArtistGetKey(Context context, ContentValues values) {
		// The same rules as insertAlbumGetKey apply, using artist_id and artist_key.
		Uri result = null;

		// No artist key - look it up in MediaStore
		if (!values.containsKey("artist_key")) {
			if (values.getAsLong("artist_id") != null) {
				long id = values.getAsLong("artist_id");

				Cursor result1 = context.getContentResolver().query(
						MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
						new String[] { ArtistColumns.ARTIST_KEY },
						BaseColumns._ID + "=?",
						new String[] { Long.toString(id) },
						null);

				if (result1 != null && result1.getCount() == 1) {
					result1.moveToFirst();
					values.put(
							"artist_key",
							result1.getString(result1
									.getColumnIndexOrThrow(ArtistColumns.ARTIST_KEY)));

					result = insertArtist(context, values);
				} else {
					Log.e(logTag,
							"insertArtistGetKey: MediaStore lookup failed for ARTIST_ID: "
									+ id);
				}

				if (result1 != null) {
					result1.close();
					result1 = null;
				}
			} else {
				Log.e(logTag, "insertArtistGetKey: Missing/bad ARTIST_ID");
			}

		} else {
			result = insertArtist(context, values);
		}

		return result;
	}

	/**
	 * Helper to insert a track in the database, first finds the TITLE_KEY
	 * @param context The application context
	 * @param values Content values for the track
	 * @return The resulting uri for the track if it was inserted or null
	 */
	public static Uri insertTrackGetKey(Context context, ContentValues values) {
		// The same rules as insertAlbumGetKey apply, using track_id and title_key. The failure log
		// also tells a null cursor apart from a wrong row count.
		Uri result = null;

		// No track key - look it up in MediaStore
		if (!values.containsKey("title_key")) {
			if (values.getAsLong("track_id") != null) {
				long id = values.getAsLong("track_id");

				Cursor result1 = context.getContentResolver().query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						new String[] { AudioColumns.TITLE_KEY },
						BaseColumns._ID + "=?", new String[] { Long.toString(id) },
						null);

				if (result1 != null && result1.getCount() == 1) {
					result1.moveToFirst();
					values.put("title_key", result1
							.getString(result1
									.getColumnIndexOrThrow(AudioColumns.TITLE_KEY)));

					result = insertTrack(context, values);
				} else {

					if (result1 == null) {
						Log.e(logTag,
								"insertTrackGetKey: MediaStore lookup failed for TRACK_ID: "
										+ id + ", null cursor");
					} else {
						Log.e(logTag,
								"insertTrackGetKey: MediaStore lookup failed for TRACK_ID: "
										+ id + ", count=" + result1.getCount());

					}
				}

				if (result1 != null) {
					result1.close();
					result1 = null;
				}
			} else {
				Log.e(logTag, "insertTrackGetKey: Missing/bad TRACK_ID");
			}

		} else {
			result = insertTrack(context, values);
		}

		return result;
	}

	/**
	 * Method to insert an album entry into the database
	 * @param context The application context
	 * @param values Content values for the album
	 * @return Uri for the resulting inserted entry or null
	 */
	public static Uri insertAlbum(Context context, ContentValues values) {
		return context.getContentResolver().insert(DatabaseProvider.ALBUMS_URI,
				values);
	}

	/**
	 * Method to insert an artist entry into the database
	 * @param context The application context
	 * @param values Content values for the artist
	 * @return Uri for the resulting inserted entry or null
	 */
	public static Uri insertArtist(Context context, ContentValues values) {
		return context.getContentResolver().insert(DatabaseProvider.ARTISTS_URI,
				values);
	}

	/**
	 * Method to insert an track entry into the database
	 * @param context The application context
	 * @param values Content values for the track
	 * @return Uri for the resulting inserted entry or null
	 */
	public static Uri insertTrack(Context context, ContentValues values) {
		return context.getContentResolver().insert(DatabaseProvider.TRACKS_URI,
				values);
	}
	
	/**
	 * Method to insert an video entry into the database
	 * @param context The application context
	 * @param values Content values for the video
	 * @return Uri for the resulting inserted entry or null
	 */
	public static Uri insertVideo(Context context, ContentValues values, Bitmap bmp) {
		
		// The bitmap is saved first, and its path replaces any video_image in values. If the save
		// fails, nothing is inserted and null is returned. Without a bitmap, values are inserted
		// as given.
		if(bmp!=null)
		{
			String path = ThumbnailCreator.saveBitmap(bmp, getVideoThumbnailDir());
			if(path!=null)
			{
				values.remove("video_image");
				values.put("video_image", path);
				return context.getContentResolver().insert(DatabaseProvider.VIDEO_URI,
						values);
			}
			else return null;
		}
		else
		{
			
			return context.getContentResolver().insert(DatabaseProvider.VIDEO_URI,
					values);
		}
		
	}

	/*
	 * Update track table row with given content values
	 */
	public static int updateTrack(Context context, long trackId,
			ContentValues values) {
		int rc = 0;

		rc = context.getContentResolver().update(DatabaseProvider.TRACKS_URI,
				values, "track_id=?",
				new String[] { Long.toString(trackId) });

		return rc;
	}

	/*
	 * Update album table row with given content values
	 */
	public static int updateAlbum(Context context, long albumId,
			ContentValues values) {
		int rc = 0;

		rc = context.getContentResolver().update(DatabaseProvider.ALBUMS_URI,
				values, "album_id=?",
				new String[] { Long.toString(albumId) });

		return rc;
	}

	/*
	 * Update artist table row with given content values
	 */
	public static int updateArtist(Context context, long artistId,
			ContentValues values) {
		int rc = 0;

		rc = context.getContentResolver().update(DatabaseProvider.ARTISTS_URI,
				values, "artist_id=?",
				new String[] { Long.toString(artistId) });

		return rc;
	}

	/**
	 * Delete all album table rows with the given album Id
	 */
	public static int deleteAlbumEntries(Context context, long albumId) {
		int rc = 0;
		rc = context.getContentResolver().delete(DatabaseProvider.ALBUMS_URI,
				"album_id=?",
				new String[] { Long.toString(albumId) });

		return rc;
	}

	/**
	 * Delete all artist table rows with the given artist Id
	 */
	public static int deleteArtistEntries(Context context, long artistId) {
		int rc = 0;
		rc = context.getContentResolver().delete(DatabaseProvider.ARTISTS_URI,
				"artist_id=?",
				new String[] { Long.toString(artistId) });

		return rc;
	}

	/**
	 * Delete all track table rows with the given track Id
	 */
	public static int deleteTrackEntries(Context context, long trackId) {
		int rc = 0;
		rc = context.getContentResolver().delete(DatabaseProvider.TRACKS_URI,
				"track_id=?",
				new String[] { Long.toString(trackId) });

		return rc;
	}
	
	/**
	 * Delete all video table rows with the given video Id
	 */
	public static int deleteVideoEntries(Context context, long videoId) {
		int rc = 0;
		rc = context.getContentResolver().delete(DatabaseProvider.VIDEO_URI,
				"video_id=?",
				new String[] { Long.toString(videoId) });

		return rc;
	}

	/**
	 * Delete the given artwork by talking to MediaStore directly
	 * @param context The application context
	 * @param albumId The album id
	 */
	public static void deleteAlbumArt(Context context, long albumId)
    {
        ContentResolver contentResolver = context.getContentResolver();
        // Removes the MediaStore album art row for albumId. No image file is deleted here.
        Uri uri = ContentUris.withAppendedId(albumArtBaseUri, albumId);
        contentResolver.delete(uri, null, null);
    }

	/**
	 * Delete the genre entries for this track by talking to MediaStore directly
	 */
	public static void deleteTrackFromGenres(Context context, long trackId) {
		// getContentUriForAudioId takes an int, so trackId is narrowed. This Uri lists the genres
		// that hold the track.
		Uri muri = MediaStore.Audio.Genres.getContentUriForAudioId("external",
				(int) trackId);

		final String[] projection = { MediaStore.Audio.Genres._ID,
				MediaStore.Audio.Genres.NAME };

		Cursor result = context.getContentResolver().query(muri, projection,
				null, null, null);

		if (result != null && result.getCount() > 0) {
			long id;
			String searchTerm;

			while (result.moveToNext()) {
				searchTerm = result.getString(result
						.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME));
				id = result.getLong(result
						.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID));

				Log.d(logTag, "deleteTrackFromGenreMembers: Removing trackId "
						+ trackId + " from genre " + searchTerm + " (" + id
						+ ")");
				// Access Members to get Uri for this particular genre
				Uri genreMembersUri = MediaStore.Audio.Genres.Members
						.getContentUri("external", (int) id);
				// Removes only this track's membership. A genre left empty stays until
				// DailyChecksTask deletes it.
				context.getContentResolver().delete(genreMembersUri,
						MediaStore.Audio.Genres.Members.AUDIO_ID + " = " + trackId, null);
			}
			result.close();
			result = null;

		} else {
			Log.w(logTag, "deleteTrackFromGenreMembers: genreCursor "
					+ (result == null ? "null" : "empty") + ", " + trackId);

			if (result != null) {
				result.close();
				result = null;
			}
		}
	}

}
