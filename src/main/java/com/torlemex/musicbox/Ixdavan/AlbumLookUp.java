/*
 * Finds albums in MediaStore and queues ixdavan cover-art lookups, with this object as the
 * callback. getCoverArt handles one album id and getMissingArtwork walks every album whose art
 * file is missing. Both go through lookUpWithRetry, which blocks the calling thread while ixdavan
 * refuses and raises DatabaseScrubber's outstanding count once a lookup is accepted. onAlbumResult
 * later downloads the image on a new thread, saves a thumbnail, points the albumart row for the
 * album at it and tags one track of the album. It lowers the outstanding count again when msgArg
 * is above -1.
 */
package com.torlemex.musicbox.Ixdavan;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.torlemex.musicbox.FileManager.UpdateNotifier;
import com.torlemex.musicbox.Ixdavan.IxdavanManager.AlbumCallback;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.database.DatabaseScrubber;
import com.torlemex.musicbox.database.MediaDatabaseUtils;
import com.torlemex.musicbox.mediaFormats.ThumbnailCreator;

import java.io.File;

/**
 * Finds albums through MediaStore and queues ixdavan lookups. The callback then downloads the
 * image, saves a thumbnail and registers it in the albumart table.
 */
public class AlbumLookUp implements AlbumCallback
	{
	private static final String TAG = "AlbumLookUp";
	/**
	 * Base URI of the albumart table; single rows are addressed by appending the album id.
	 */
	private final Uri albumArtUri = Uri.parse( "content://media/external/audio/albumart" );
	private IxdavanManager ixdavan = null;
	private AlbumCallback listener = null;
	private Context context = null;
	/**
	 * 600 seconds in nanoseconds, added to System.nanoTime to form the retry deadline.
	 */
	private static final long LOOKUP_TIMEOUT_NANOS = 600000000000L;
	
	public AlbumLookUp()
		{
		ixdavan = IxdavanManager.getInstance();
		listener = this;
		context = MusicBoxApplication.getAppContext();
		}
	
	// Retries once a second until ixdavan accepts the lookup or the timeout passes
	private boolean lookUpWithRetry( long albumId, String album, String artist, int saveFlag )
		{
		boolean success = ixdavan.enqueueAlbumLookup( albumId, album, artist, saveFlag, listener );
		
		if ( !success )
			{
			// nanoTime is monotonic, so changes to the wall clock neither stretch nor cut the
			// wait.
			long timeOut = System.nanoTime() + LOOKUP_TIMEOUT_NANOS;
			while ( !success && System.nanoTime() < timeOut )
				{
				try
					{
					Thread.sleep(1000);
					}
				catch ( InterruptedException e )
					{
					// Catching the exception clears the interrupt and the loop goes on, so an
					// interrupt shortens only one sleep.
					Log.e( TAG, "ixdavanLookUp: sleep InterruptedException - " + e.getMessage() );
					}
				success = ixdavan.enqueueAlbumLookup( albumId, album, artist, saveFlag, listener );
				}
			if ( !success )
				Log.e( TAG, "ixdavanLookUp: timed out waiting for ixdavan" );
			}
		if ( success )
			DatabaseScrubber.getInstance().modifyOutstanding(saveFlag, true);
		return success;
		}
	
	public void getCoverArt( long albumId )
		{
		Cursor cursor;
		String album, artist;

		cursor = context.getContentResolver().query(
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				new String[] {
						MediaStore.Audio.Albums.ALBUM,
						MediaStore.Audio.Albums.ARTIST },
				MediaStore.Audio.Albums._ID + "=?",
				new String[] {Long.toString(albumId) },
				null);

		// An unknown albumId returns no row, so nothing is queued.
		if (cursor != null && cursor.getCount() > 0) 
			{
			cursor.moveToFirst();
			album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
			artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST));
			Log.v(TAG, "getCoverArt album: " + album + ", albumId " + albumId);
			
			// -1 is passed as saveFlag for this single-album request, and the result is ignored.
			lookUpWithRetry(albumId, album, artist, -1);	
			}
		if (cursor != null) 
			cursor.close();
		}	
	
	public void getMissingArtwork(int saveFlag)
		{
		Cursor cursor;
		long albumId;
		String album, artist, albumArt;
		
		// No selection, so every album is read, including those that already have art.
		cursor = context.getContentResolver().query(
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 
				new String[] { MediaStore.Audio.Albums._ID, 
						MediaStore.Audio.Albums.ALBUM_ART,
						MediaStore.Audio.Albums.ALBUM,
						MediaStore.Audio.Albums.ARTIST },
				null, 
				null, 
				null );

		if (cursor != null && cursor.getCount() > 0 )
			{
			while ( cursor.moveToNext() )
				{
				albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
				albumArt = cursor.getString( cursor.getColumnIndexOrThrow( MediaStore.Audio.Albums.ALBUM_ART ) );
				album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
				artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST));

				// Art counts as present only when the path is non-empty and the file exists; a
				// stale path to a deleted file still gets a lookup.
				if (albumArt != null && !albumArt.isEmpty() && (new File(albumArt)).exists())
					{
					continue;
					}
				// Once ixdavan refuses for the full timeout the scan stops, so the remaining
				// albums don't each wait ten minutes.
				if ( !lookUpWithRetry(albumId, album, artist, saveFlag) )
					break;
				}
			}
		else
			Log.w(TAG,"getMissingArtwork: MediaStore lookup " + (cursor == null ? "null" : "empty") );

		if (cursor != null)
			cursor.close();
		}
	
	@Override
	public void onAlbumResult(long albumId, String urlStr, int msgArg)
		{
		// Nothing is downloaded for a negative id or an empty URL, but the outstanding count is
		// still lowered.
		if ( albumId < 0 || urlStr == null || urlStr.isEmpty() )
			{
			Log.w(TAG, "albumResponse: bad parameters, albumId " + albumId + ", urlStr " + urlStr );
			if ( msgArg > -1 )
				DatabaseScrubber.getInstance().modifyOutstanding(msgArg, false);
			}
		else
			{
			// The fetch and the file write run on a new thread so that the callback returns at
			// once.
			new Thread(new Runnable() 
				{
				public void run()
					{
					try
						{
						byte[] urlBuffer = ixdavan.fetchImage(urlStr);
						// If fetchImage returns null, urlBuffer.length throws and the catch below
						// handles it; bytes that do not decode give a null bitmap and no
						// thumbnail.
						Bitmap imageBitmap = BitmapFactory.decodeByteArray(urlBuffer, 0, urlBuffer.length);
						String thumbnailPath = null;

						if (imageBitmap == null)
							Log.w(TAG, "albumResponse: imageBitmap is null");
						else
							{
							thumbnailPath = ThumbnailCreator.saveBitmap(imageBitmap, MediaDatabaseUtils.getAlbumThumbnailDir());
							}

						if (thumbnailPath != null)
							{
							ContentValues values = new ContentValues();

							values.put("_data", thumbnailPath);

							Uri artworkUri = ContentUris.withAppendedId(albumArtUri, albumId);

							// Update first and insert only when no albumart row exists for this
							// id, so repeated results for one album do not add rows.
							if (context.getContentResolver().update(artworkUri, values, null, null) == 0)
								{
								values.put("album_id", albumId);
								artworkUri = context.getContentResolver().insert(albumArtUri, values);
								if (artworkUri == null)
									Log.d(TAG,"albumResponse: Failed to insert artwork into the MediaStore database.");
								}
							// Cleared so that the track update below carries only album_art_name,
							// not _data or album_id.
							values.clear();
							values.put("album_art_name", (new File(thumbnailPath)).getName());
							
							String[] search_projection =
								{MediaStore.Audio.Media._ID, 
								MediaStore.Audio.Media.TITLE, 
								MediaStore.Audio.Media.ARTIST, 
								MediaStore.Audio.Media.ALBUM };

							Cursor cursor = context.getContentResolver().query(
									MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
									search_projection,
									MediaStore.Audio.Media.ALBUM_ID + "=?",
									new String[] {Long.toString(albumId) },
									null);
							if (cursor != null && cursor.getCount() > 0 ) 
								{
								// Only the first track row returned for the album is updated.
								cursor.moveToFirst();
								long trackId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));

								MediaDatabaseUtils.updateTrack(context, trackId, values);
								}
							if (cursor != null)
								cursor.close();

							UpdateNotifier updater = UpdateNotifier.getInstance();
							if (updater != null)	
								{
								updater.notifyRefresh();
								}
							}
						}
					catch ( Exception e )
						{
						Log.e(TAG, "albumResponse: exception " + e.getMessage());
						e.printStackTrace();
						}
					// Outside the try, so the count is lowered whether the download succeeded or
					// threw.
					if ( msgArg > -1 )
						DatabaseScrubber.getInstance().modifyOutstanding(msgArg, false);
					}
				}).start();
			}
		}
	}
