/*
 * Finds artists whose image in the app's artists table is absent or names a missing file, and
 * queues ixdavan lookups for them. checkArtist does this for the artist of one track on its own
 * thread. getMissingArtists walks every MediaStore artist on the calling thread and raises
 * DatabaseScrubber's outstanding count for each lookup it queues. Both retry once a second until
 * the timeout while ixdavan refuses. onArtistResult then downloads the image on a new thread and
 * either inserts an artists row or updates the image of an existing one, lowering the outstanding
 * count when msgArg is above -1.
 */
package com.torlemex.musicbox.Ixdavan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;

import com.torlemex.musicbox.Ixdavan.IxdavanManager.ArtistCallback;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.database.DatabaseProvider;
import com.torlemex.musicbox.database.DatabaseScrubber;
import com.torlemex.musicbox.database.MediaDatabaseUtils;
import com.torlemex.musicbox.mediaFormats.ThumbnailCreator;

import java.io.File;

/**
 * Checks artist images in the app's artists table and queues ixdavan lookups for missing ones.
 * The callback saves the image and inserts or updates the artist row.
 */
public class ArtistImageLookup implements ArtistCallback
	{
	private static final String TAG = "ArtistImage";
	private IxdavanManager ixdavan = null;
	private ArtistCallback listener = null;
	private Context context = null;
	/**
	 * 600 seconds in nanoseconds; the retry loops compare System.nanoTime against a deadline built
	 * from it.
	 */
	private static final long LOOKUP_TIMEOUT_NANOS = 600000000000L;

	public ArtistImageLookup()
		{
		ixdavan = IxdavanManager.getInstance();
		listener = this;
		context = MusicBoxApplication.getAppContext();
		}
	
	public void checkArtist( long trackId )
		{
		// Runs on a new thread because the two queries and the retry loop can block for up to the
		// timeout.
		new Thread( new Runnable() 
			{
			// State for this one check, held in the Runnable so that each call gets its own copy.
			boolean newInsert = false;
			boolean wantsUpdate = false;
			long artistId = -1;
			String artist = "", artistKey = "";

			public void run()
				{
				Cursor cursor = context.getContentResolver().query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						new String[] {
								MediaStore.Audio.Media.ARTIST,
								MediaStore.Audio.Media.ARTIST_ID,
								MediaStore.Audio.Media.ARTIST_KEY },
						MediaStore.Audio.Media._ID + "=?",
						new String[] { Long.toString(trackId) },
						null);

				// When the track has no row, artistId stays -1 and the check below skips every
				// remaining step.
				if (cursor != null && cursor.getCount() > 0)
					{
					  cursor.moveToFirst();
					  artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
					  artistId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
					  artistKey = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_KEY));
					 }
				else
					Log.w(TAG, "checkArtistThread: MediaStore lookup " + (cursor == null ? "null" : "empty") + " for trackId " + trackId);

				if (cursor != null)
					{
					cursor.close();
					}
				
				// Second query, against the app's artists table rather than MediaStore.
				if ( artistId > -1 )
					{	
					cursor = context.getContentResolver().query(
							DatabaseProvider.ARTISTS_URI,
							new String[] {
									"artist_image" },
							"artist_id=?",
							new String[] { Long.toString(artistId) },
							null);
					
					if (cursor != null)
						{
						// No row yet means the artist has to be inserted rather than updated
						if (cursor.getCount() == 0 )
							{
							wantsUpdate = true;
							newInsert = true;
							}
						else
							{
							cursor.moveToFirst();
							String artistImage = cursor.getString(cursor.getColumnIndexOrThrow("artist_image"));

							// A row whose artist_image names a deleted file sets wantsUpdate but
							// leaves newInsert false, so the result updates that row instead of
							// inserting one.
							if (artistImage == null || artistImage.isEmpty() || !(new File(artistImage).exists()))
								wantsUpdate = true;
							}
						cursor.close();
						}
					else
						Log.w(TAG, "checkArtistThread: Torlemex database artist lookup failed for artistId " + artistId);
					} 
		
				if (wantsUpdate)
					{
					// msgArg -1 means onArtistResult will not lower the outstanding count, and
					// this path never raises it.
					boolean success = ixdavan.enqueueArtistLookup( artistId, artistKey, artist, newInsert, -1, listener );
					if ( !success )
						{
						long timeOut = System.nanoTime() + LOOKUP_TIMEOUT_NANOS;
						while ( !success && System.nanoTime() < timeOut )
							{
							try
								{
								Thread.sleep(1000);
								}
							catch ( InterruptedException e )
								{
								// The catch clears the interrupt, so it shortens only one sleep;
								// the loop runs on until success or the deadline.
								Log.e( TAG, "checkArtistThread: sleep InterruptedException - " + e.getMessage() );
								}
							success = ixdavan.enqueueArtistLookup( artistId, artistKey, artist, newInsert, -1, listener );
							}
						if ( !success )
							Log.e( TAG, "checkArtistThread: timed out waiting for ixdavan" );
						}
					}
				}
			}).start();
		}

	public void getMissingArtists( int saveFlag )
		{
		long artistId;
		// Both flags are reassigned in every branch that reaches the lookup, so values from the
		// previous artist do not carry over.
		boolean wantsUpdate, newInsert = false;
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Artists._ID, 
						MediaStore.Audio.Artists.ARTIST,
						MediaStore.Audio.Artists.ARTIST_KEY },
				null, 
				null, 
				null);

		String artist = "", artistKey = "";
		wantsUpdate = false;

		if (cursor != null && cursor.getCount() > 0) 
			{ 
			while (cursor.moveToNext())
				{
				artistId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID)); 
				artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));
				artistKey = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST_KEY));
				
				if ( artistId > -1 )
					{	
					// One query per MediaStore artist against the app table; each cursor is closed
					// before the next row.
					Cursor sc = context.getContentResolver().query(
							DatabaseProvider.ARTISTS_URI,
							new String[] {
									"artist_image" },
							"artist_id=?",
							new String[] { Long.toString(artistId) },
							null);

					if (sc != null)
						{
						if (sc.getCount() == 0 )
							{
							wantsUpdate = true;
							newInsert = true;
							}
						else
							{
							newInsert = false;
							sc.moveToFirst();
							String artistImage = sc.getString(sc.getColumnIndexOrThrow("artist_image"));

							if (artistImage == null || artistImage.isEmpty() || !(new File(artistImage).exists()))
								wantsUpdate = true;
							else
								wantsUpdate = newInsert = false;
							}
						sc.close();
						}
					else
						{
						Log.w(TAG, "getMissingArtists: Torlemex database artist lookup failed for " + artist + ", " + artistId );
						// When the app table query fails, this artist is skipped rather than
						// treated as missing.
						continue;
						}
					}
				else
					continue;

				if (wantsUpdate)
					{
					// this is the same object as listener.
					boolean success = ixdavan.enqueueArtistLookup( artistId, artistKey, artist, newInsert, saveFlag, this );
					if ( !success )
						{
						long timeOut = System.nanoTime() + LOOKUP_TIMEOUT_NANOS;
						while ( !success && System.nanoTime() < timeOut )
							{
							try
								{
								Thread.sleep(1000);
								}
							catch ( InterruptedException e )
								{
								Log.e( TAG, "getMissingArtists: sleep InterruptedException - " + e.getMessage() );
								}
							success = ixdavan.enqueueArtistLookup( artistId, artistKey, artist, newInsert, saveFlag, this );
							}
						if ( !success )
							{
							Log.e( TAG, "getMissingArtists: timed out waiting for ixdavan" );
							// Ends the whole scan, not just this artist, after ixdavan refuses
							// for the full timeout.
							break;
							}
						}
					if ( success )
						DatabaseScrubber.getInstance().modifyOutstanding(saveFlag, true);
					}
				}
			}
		else
			Log.w(TAG, "getMissingArtists: MediaStore artist lookup " + (cursor == null ? "null" : "empty") );

		if (cursor != null)
			cursor.close();
		}

	@Override
	public void onArtistResult(long artistId, String artistKey, String artist, boolean newEntry, String imageUrl, int msgArg)
		{
		// An artist without a key is only logged, and no row is written.
		if ( artistKey == null || artistKey.isEmpty() )
			Log.e(TAG, "artistResponse: artist " + artist + ", artistKey is " + (artistKey == null ? "null" : "empty") );
		else
			{
			new Thread(new Runnable() 
				{
				// Stays null when there is no URL or the image does not decode; the writes below
				// check it.
				String thumbnailPath = null;
				
				public void run()
					{
					try
						{
						if ( imageUrl != null && !imageUrl.isEmpty() )
							{
							byte[] urlBuffer = ixdavan.fetchImage(imageUrl);
							Bitmap imageBitmap = BitmapFactory.decodeByteArray(urlBuffer, 0, urlBuffer.length);

							if (imageBitmap != null)
								thumbnailPath = ThumbnailCreator.saveBitmap(imageBitmap, MediaDatabaseUtils.getArtistThumbnailDir());
							else
								Log.w(TAG, "artistResponse: imageBitmap is null");
							}

						// A new entry gets a row even without an image, holding only artist_id and
						// artist_key; a later getMissingArtists run sees the empty artist_image
						// and queues the artist again.
						if ( newEntry )
							{
							ContentValues values = new ContentValues();
							values.put( "artist_id", artistId );
							values.put( "artist_key", artistKey );
							if (thumbnailPath != null)
								values.put( "artist_image", thumbnailPath );
							MediaDatabaseUtils.insertArtist(context, values);	
							}
						else
							{
							// An existing row is left unchanged when no thumbnail was saved.
							if ( thumbnailPath != null )
								{
								ContentValues values = new ContentValues();
								values.put( "artist_image", thumbnailPath );
								MediaDatabaseUtils.updateArtist(context, artistId, values);
								}
							}
						}
					catch ( Exception e )
						{
						Log.e(TAG, "artistResponse: exception " + e.getMessage());
						e.printStackTrace();
						}
					// Outside the try, so the count is lowered after success or after an
					// exception.
					if ( msgArg > -1 )
						DatabaseScrubber.getInstance().modifyOutstanding(msgArg, false);
					}
				}).start();
			}
		}
	}
