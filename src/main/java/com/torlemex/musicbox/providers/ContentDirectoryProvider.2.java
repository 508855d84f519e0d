package com.torlemex.musicbox.providers;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;
import com.torlemex.musicbox.MediaView.TrackItem;
import com.torlemex.musicbox.MediaView.VideoItem;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.UpnpMedia.AlbumArtUri;
import com.torlemex.musicbox.UpnpMedia.Contributor;
import com.torlemex.musicbox.UpnpMedia.MediaResource;
import com.torlemex.musicbox.bookmark.BookmarkManager;
import com.torlemex.musicbox.database.DatabaseProvider;
import com.torlemex.musicbox.database.TrackInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Observer;
import org.solnonix.net.device.ActionError;
import org.solnonix.net.device.providers.DvProviderUpnpOrgContentDirectory1;

/**
 * Answers ContentDirectory browse actions with DIDL fragments built from MediaStore queries. Each
 * list method pages with startingIndex and requestedCount and reports the total number of matches.
 */
public class ContentDirectoryProvider extends DvProviderUpnpOrgContentDirectory1 implements Observer, MediaListener
	{
	public static final String PLAYLISTS_ID = "Mu/Pl";
	
	private static final int DEFAULT_LEVEL = 1;
	private Context context;
	private BrowseWorker cache;
	private MoodPlaylistCache cacheObserver;
	private static BookmarkManager bookmarks;
	
	
	/**
	 * Holds the result of a browse: the DIDL string, the number of items returned and the total matches.
	 */
	final class BrowseResult
		{
		private final String result;
		private final int numberReturned;
		private final int totalMatches;
		
		public BrowseResult(String result, int numberReturned, int totalMatches)
			{
			this.result = result;
			this.numberReturned = numberReturned;
			this.totalMatches = totalMatches;
			}
		
		public int getNumberReturned()
			{
			return this.numberReturned;
			}
		
		public String getResult()
			{
			return this.result;
			}
		
		public int getTotalMatches()
			{
			return this.totalMatches;
			}
		}

    final class ListingResult 
    {
    	String name;
    	int count;
    	
		public ListingResult(String str, int i)
		{
			name 		= str;
			count		= i;
		}
		
		int getCount()
		{
			return count;
		}
    	
		String getName2()
		{
			return name;
		}
    }

	/**
	 * An album found among the tracks of a genre, together with the ids of those tracks.
	 */
	private class AlbumGroup
	{
		String key;
		long albumId;
		String title;
		String artist;
		String album;
		HashSet<Long> childIds;
		
		
		public AlbumGroup(String key, long albumId, String name, String artist, String album) 
		{
			this.key 	= key;
			this.albumId 	= albumId;
			this.title 	= name;
			this.artist	= artist;
			this.album	= album;
			childIds 	= new HashSet<Long>();
		}
		
		
		public String getTitle()
		{
			return title;
		}
		
		/**
		 * The id is "<genre parent>/<albumId>". The child count is the number of distinct track
		 * ids in this genre, and the HashSet removes duplicate ids.
		 */
		public String toDidl()
		{
			return buildAlbumItem(key+"/"+albumId, title, artist, album,
					childIds.size(), key);
		}
	}
		
	
 	private String buildItem(String albumId, String parentId, String artist, 
			  String albumName, String albumArt, String artId, String arId,
			  String uri, String mimeType, Long fileSize, Long duration, 
			  String info, String composer, String titleKey)
	{
  		VideoItem item = new VideoItem(albumId, parentId, artist, albumName, artId, arId, composer, titleKey);
  		  		
  		if (artist != null && !artist.isEmpty()) 
  		{
  			item.addProperty(new Contributor("dc:creator", artist));         		
  			item.addProperty(new Contributor("upnp:artist", artist));
  		}
		
		
		// The art URI must not already contain a query string, because "?sub=SM" and "?sub=TN" are
		// appended to it to form the smaller sizes.
		if(albumArt != null && !albumArt.isEmpty())
		{
			item.addEntry(new AlbumArtUri(albumArt, "JPEG_LRG"));

			item.addEntry(new AlbumArtUri(albumArt + "?sub=SM", "JPEG_SM"));
			item.addEntry(new AlbumArtUri(albumArt + "?sub=TN", "JPEG_TN"));
		}

      		return buildDidl(item, uri, mimeType, fileSize, duration, info);
	}

  	private BrowseResult listAlbums(String parentID, long startingIndex,
              long requestedCount, String selectCat, String[] selectArg, String orderBy, int level, String resIP)
	{
		int numReturned = 0;
		Cursor albumCursor;
		
 		String didl = "";
		int matches = 0;
		String albumAlbumArtist = null;
 		CursorEntry cursorEntry = null;
  
  		if (parentID == null)
  			parentID = "Mu/Al";
  		
  		cursorEntry = queryAlbums(selectCat, selectArg, orderBy, level);
		
		if (cursorEntry!= null)		
		{
			try
			{
 				albumCursor = cursorEntry.getCursor();
				
				if(albumCursor != null)
				{
					// A startingIndex past the end makes moveToPosition fail, so no items are
					// returned. matches is still the full row count.
					if(albumCursor.moveToPosition((int)startingIndex) && !albumCursor.isAfterLast())
					{
						do
						{
							albumAlbumArtist = null;
							
							String id, artist, albumName, albumArt, numSongsString;
							int numSongs = 0;
							
							long albumId = albumCursor.getLong(
									albumCursor.getColumnIndexOrThrow("_ID"));
							artist = albumCursor.getString(
									albumCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST));
							albumName =	albumCursor.getString(
									albumCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
							
							// This is an album based on one of the children of the requested album artist.
							// Use the supplied (i.e. already existing) album artist.		
							int artistMatchColumn = albumCursor.getColumnIndex("numsongs_by_artist");
					        // The "numsongs_by_artist" column appears only in album-artist
					        // queries. In that case selectArg[0] must hold the album artist and is
					        // used as-is.
					        if(artistMatchColumn != -1)
					        {
					        	numSongsString = albumCursor.getString(artistMatchColumn);
					        	
					        	if(numSongsString != null)
					        		numSongs = Integer.valueOf(numSongsString);
					        	else
					        		numSongs = 0;
					        	
					        	albumAlbumArtist = selectArg[0];
					        }
					        else
					        {
					        	// Not album artist (or the query is for a single album artist only)
							
								int albumColumn = albumCursor.getColumnIndex("numsongs");
					
								if(albumColumn != -1)
								{
									numSongsString = albumCursor.getString(albumColumn);				
									if(numSongsString != null)
										numSongs = Integer.valueOf(numSongsString);
									else
										numSongs = 0;
									
									// Only albums with more than one song in a filtered query look
									// up an album artist, which costs one extra MediaStore query
									// per row.
									if((selectCat != null) && (numSongs > 1))
										albumAlbumArtist = findAlbumArtist(albumId);
								}
					        }
							
							
					        String albumArtist = artist;
							if(albumAlbumArtist != null)
								albumArtist = albumAlbumArtist;
					        
					        
							albumArt = albumCursor.getString(
									albumCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART));
							
							albumArt = getBaseFileName(albumArt);  // file name only
							String artUri = albumPath(resIP, albumId, albumArt); // generate full URL
							
							// Child ids extend the parent, for example "Mu/Al/42" with the default
							// parent.
							id = parentID + "/" + albumId;
							didl += buildAlbumItem(id, albumName, albumArtist, artUri, numSongs, parentID);
							numReturned++;
							
							// Stops after requestedCount items or at the last row. A
							// requestedCount of 0 therefore returns every row from startingIndex
							// onwards.
							if(numReturned == requestedCount || albumCursor.isLast())
								break;
							
							albumCursor.moveToNext();
						}
						while(true);
					}					
					
					// matches is the total row count of the query, not the number of rows left
					// after startingIndex.
					matches = albumCursor.getCount();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				// Any failure while reading a row, such as a missing column or a non-numeric song
				// count, becomes an ActionError for the caller.
				throw new ActionError();
			}
			finally
			{
				// The entry is released on every path, including after an ActionError, so each
				// acquireCursor is matched by exactly one release.
				Log.d("PrvContentDirectory", "listAlbums: Releasing lock " + cursorEntry.lockId);
				cursorEntry.release();
			}
		}
		
		return new BrowseResult(didl, numReturned, matches);
	}
 	
	/**
	 * size and duration are primitives, so a null Long passed from buildItem throws
	 * NullPointerException when unboxed.
	 */
	private static String buildDidl(VideoItem item, String uri, String mimeType, long size, long duration,
            String info)
	{
		// The protocolInfo wildcards every field except the MIME type, for example
		// "http-get:*:audio/mpeg:*".
		String protocolInfo = "http-get:*:"+mimeType+":*";
	    long bitrate = calculateBitrate(size, duration);
	    Log.i("PrvContentDirectory", " bitrateCalc " + bitrate );
	
		item.addResource(new MediaResource(uri, protocolInfo, size, duration, bitrate, 2, 48000, 16, info));
		
		return buildVideoItem(item);
	}
	
  	private BrowseResult listAlbumsByArtist(String parentID, long artistID,
              long startingIndex, long requestedCount, String selectCat, String[] selectArg, String orderBy, int level, String resIP)
	{
		int numReturned = 0;
		Cursor albumCursor;
		String numSongsString;
		String artUri;
		
 		String didl = "";
		int matches = 0;
		CursorEntry artistAlbums = null;
  
  		if (parentID == null)
  			parentID = "Mu/Ar/" + artistID;
  		
  		artistAlbums = queryArtistAlbums(artistID, selectCat, selectArg, orderBy, level);  		
  		
		if (artistAlbums != null)
		{			
			try
			{
				albumCursor = artistAlbums.getCursor();
				
				if(albumCursor != null)
				{
					if(albumCursor.moveToPosition((int)startingIndex) && !albumCursor.isAfterLast())
					{
						do
						{
							String id, artist, albumName, albumArt;
							int numSongs;

							long albumId = albumCursor.getLong(
									albumCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
							artist = albumCursor.getString(
									albumCursor.getColumnIndexOrThrow(MediaStore.Audio.AlbumColumns.ARTIST));
							albumName =	albumCursor.getString(
									albumCursor.getColumnIndexOrThrow(MediaStore.Audio.AlbumColumns.ALBUM));
							// getColumnIndexOrThrow makes "numsongs_by_artist" mandatory here;
							// without that column the browse fails with an ActionError.
							numSongsString = albumCursor.getString(
									albumCursor.getColumnIndexOrThrow("numsongs_by_artist"));
												
							if(numSongsString != null)
								numSongs = Integer.valueOf(numSongsString);
							else
								numSongs = 0;
							
							
							// Build AlbumArtUri
							albumArt = albumCursor.getString(
									albumCursor.getColumnIndexOrThrow(MediaStore.Audio.AlbumColumns.ALBUM_ART));
							
							albumArt = getBaseFileName(albumArt);		// file name only
							artUri = albumPath(resIP, albumId, albumArt);	// generate full URL
							id = parentID + "/" + albumId;
							didl += buildAlbumItem(id, albumName, artist, artUri, numSongs, parentID);
							numReturned++;
							
							if(numReturned == requestedCount || albumCursor.isLast())
								break;
							
							albumCursor.moveToNext();
						}
						while(true);
					}
					
					matches = albumCursor.getCount();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				throw new ActionError();
			}
			finally
			{
				artistAlbums.release();
			}
		}
		
		return new BrowseResult(didl, numReturned, matches);
	}

  	private CursorEntry queryAlbumArtistRows(String selectCat, String[] selectArg, String orderBy, int level)
	{
		String[] albumArtistRows = new String[] {
				"album_id", "album_artist"};

  		return cache.acquireCursor(context, DatabaseProvider.ALBUM_ARTISTS_URI, albumArtistRows, selectCat, selectArg, orderBy, level);
	}
	
  	private BrowseResult listArtists(String parentID, long startingIndex,
              long requestedCount, String selectCat, String[] selectArg, String orderBy, int level, String resIP)
	{
		int numReturned = 0;
		Cursor artistCursor;
		int matches = 0;
		String numReturnedString, artUri;
		String artistImage = null;
		int numAlbums = 0;
		int numTracks = 0;
		String[] projection = new String[]{ "artist_id", "artist_image" }; // projection
		
 		String didl = "";
  
  		if (parentID == null)
			parentID = "Mu/Ar";
		
  		CursorEntry artistCursorEntry = queryArtistCursor(selectCat, selectArg, orderBy, level);

		if (artistCursorEntry != null)
		{	
			try
			{					
				artistCursor = artistCursorEntry.getCursor();
				
				if(artistCursor != null)
				{
					if(artistCursor.moveToPosition((int)startingIndex) &&  !artistCursor.isAfterLast())
					{
						do
						{
							String id, artist;

							long artistId = artistCursor.getLong(
									artistCursor.getColumnIndexOrThrow("_ID"));
							id = parentID + "/" + artistId;
							artist = artistCursor.getString(
									artistCursor.getColumnIndexOrThrow(MediaStore.Audio.ArtistColumns.ARTIST));
							numReturnedString = artistCursor.getString(
									artistCursor.getColumnIndexOrThrow(MediaStore.Audio.ArtistColumns.NUMBER_OF_ALBUMS));
							if(numReturnedString != null)
								numAlbums = Integer.valueOf(numReturnedString);
							else
								numAlbums = 0;
							numReturnedString = artistCursor.getString(
									artistCursor.getColumnIndexOrThrow(MediaStore.Audio.ArtistColumns.NUMBER_OF_TRACKS));
							if(numReturnedString != null)
								numTracks = Integer.valueOf(numReturnedString);
							else
								numTracks = 0;
							
							// Artist image file name from the application's own database
							String where = "artist_id=?";
							String[] whereVal = {String.valueOf(artistId)};
							
							// One extra query per artist row reads the image name from the
							// application's own artist table; the cursor is closed on both the
							// success and the error path.
							Cursor cursor = MusicBoxApplication.getAppContext().getContentResolver()
									.query(DatabaseProvider.ARTISTS_URI, projection, where, whereVal, null);
							if(cursor != null)
							{
								try
								{
									if(cursor.moveToFirst())
									{
										int column = cursor.getColumnIndex("artist_image");
										artistImage = cursor.getString(column);
									}
									cursor.close();
								}
								catch(Exception ex)
								{
									cursor.close();
									Log.e("PrvContentDirectory", "listArtist: Error reading artist arttwork filename from Torlemex database: " + ex.getMessage());
								}
							}
								
							artUri = artistPath(resIP, artistId, getBaseFileName(artistImage));
							
							didl += buildPhotoItem(id, artist, artUri, numAlbums, numTracks, parentID);
							numReturned++;
							
							if(numReturned == requestedCount || artistCursor.isLast())
								break;
							
							artistCursor.moveToNext();
						}
						while(true);
					}
					matches = artistCursor.getCount();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				throw new ActionError();
			}
			finally
			{
				artistCursorEntry.release();
			}
		}
		
		return new BrowseResult(didl, numReturned, matches);
	}

	/*
	* 
	* Find the album_artist (if any) corresponding to an album.
	* 
	*/
	private String findAlbumArtist(long albumId) 
	{
		String albumArtist = null;
    	
		String[] projection = new String[]{ MediaStore.Audio.Media._ID, 
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.ALBUM_ARTIST };

		String where = MediaStore.Audio.Media.ALBUM_ID + "=?";
		String[] whereVal = {Long.toString(albumId)};
		String orderBy = null;
		
		Cursor cursor = queryResolver(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, where, whereVal, orderBy);
		
		if(cursor != null)
		{
			if (cursor.moveToFirst())
			{
				int albumArtistIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ARTIST);
				albumArtist = cursor.getString(albumArtistIndex);
				cursor.close();
			}
			else
				cursor.close();
		}
		
		return albumArtist;
	}


	private BrowseResult browseCategory(String category, long startingIndex,
			long requestedCount, String resIP)
	{
		ListingResult listing;
		String didl;
		int numberReturned;
		int totalMatches;
		
		// An empty category returns all bookmarks as one DIDL string with their count. Any other
		// category returns a single bookmark counted as 1. startingIndex and requestedCount are
		// not applied, so numberReturned always equals totalMatches.
		if (!category.equals("")) {
			didl = bookmarks.getBookmarkXml(resIP, category);
			listing = new ListingResult(didl, 1);
		} else { 
			didl = bookmarks.getBookmarksXml(resIP);
			listing = new ListingResult(didl, bookmarks.getBookmarkCount(resIP));
		}
		numberReturned = listing.getCount() + 0;
		didl = "" + listing.getName2();
		totalMatches = listing.getCount();

		return new BrowseResult(didl, numberReturned, totalMatches);
	}

        private BrowseResult listGenres(String parentID, long startingIndex, long requestedCount, 
        		String selectCat, String[] selectArg, String orderBy, int level, String resIP)
	{
		Cursor genreCursor;
		Cursor artistCursor = null;
		int totalMatches = 0;
 		String didl = "";
		int numberReturned = 0;

		ArrayList<AlbumGroup> groups = new ArrayList<AlbumGroup>();
  
		if (parentID == null)
			parentID = "Mu/Gr";
  		
		CursorEntry genreCursorEntry = null;
  		genreCursorEntry = queryGenres(selectCat, selectArg, orderBy, level);		
			
		if(genreCursorEntry != null)		
		{			
			try
			{
 				genreCursor = genreCursorEntry.getCursor();
				
				if((genreCursor == null) || !genreCursor.moveToFirst())
					return new BrowseResult(didl, numberReturned, totalMatches);
  	
 				// Only the first row of the genre cursor is used; any further rows are ignored.
 				long genreId = genreCursor.getLong(genreCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
 				String newParentID = parentID + "/" + genreId;
 										
				CursorEntry genreCursorEntry2 = queryGenreMembers(genreId, null, null, orderBy, level);						
							
				if(genreCursorEntry2 != null)
				{
					try
					{
						artistCursor = genreCursorEntry2.getCursor();

						// Every track of the genre is read before paging, because albums are
						// grouped and sorted in memory.
						if((artistCursor != null) && artistCursor.moveToFirst())
						{
							do
							{
								long albumId = artistCursor.getLong(artistCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
								long trackId   = artistCursor.getLong(artistCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
								AlbumGroup found = null;
												
								// Linear search for an existing group of this album.
								for(AlbumGroup g: groups)
								{
									if(g.albumId == albumId)
									{
										found = g;
										break;
									}
								}
												
								// An album's row is queried only the first time one of its tracks
								// is seen, then reused for later tracks.
								if(found == null)
								{
									String where = "_id="+albumId;

									Cursor c = null;
													
									c = queryAlbumRows(where, null, null);
													
									if((c != null) && c.moveToFirst())
									{
										String artist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
										String albumName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));	
										String numSongsString;
										int numSongs = 0;
										String albumAlbumArtist = null;
										
										// This is an album based on one of the children of the requested album artist.
										// Use the supplied (i.e. already existing) album artist.		
										int artistMatchColumn = c.getColumnIndex("numsongs_by_artist");
								        if(artistMatchColumn != -1)
								        {
								        	numSongsString = c.getString(artistMatchColumn);
								        	
								        	if(numSongsString != null)
								        		numSongs = Integer.valueOf(numSongsString);
								        	
								        	albumAlbumArtist = selectArg[0];
								        }
										else
										{
											// Not album artist (or the query is for a single album artist only)
										
											int albumColumn = c.getColumnIndex("numsongs");
								
											if(albumColumn != -1)
											{
												numSongsString = c.getString(albumColumn);				
												if(numSongsString != null)
												{
													numSongs = Integer.valueOf(numSongsString);
													
													if(numSongs > 1)
														albumAlbumArtist = findAlbumArtist(albumId);
												}
											}
										}
								        
										String albumArtist = artist;
										if(albumAlbumArtist != null)
											albumArtist = albumAlbumArtist;
								        
										//AlbumArt Uri		
										String albumArt = c.getString(
												c.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART));
										
										albumArt = getBaseFileName(albumArt);  // file name only
										String artUri = albumPath(resIP, albumId, albumArt); // generate full URL
										
										// The AlbumGroup "album" field holds the art URI, matching
										// the argument position of the art URI in listAlbums.
										found = new AlbumGroup(newParentID, albumId, albumName, albumArtist, artUri);
										
										groups.add(found);
									}
									
									if(c != null)
										c.close();
								}
								
								found.childIds.add(trackId);																		
							}
							while(artistCursor.moveToNext());
								
							
							Collections.sort(groups, new Comparator<AlbumGroup>() {
								@Override
								public int compare(AlbumGroup one, AlbumGroup two)
								{
									return one.getTitle().compareTo(two.getTitle());
								}
							});
										
							int maxItems = groups.size();
							numberReturned = 0;
							// Pages over the sorted groups. For example, with 12 groups,
							// startingIndex 10 and requestedCount 5, positions 10 and 11 are
							// returned: numberReturned is 2 and totalMatches is 12. Unlike the
							// cursor-based lists, a requestedCount of 0 returns nothing here.
							for(int pos=(int)startingIndex; (pos<maxItems) && (pos < (startingIndex + requestedCount)); pos++)
							{
								AlbumGroup g = groups.get(pos);
								didl += g.toDidl();
								numberReturned++;
							}
							
							totalMatches = maxItems;
						}							
					}
					catch (Exception ex)
					{	
						ex.printStackTrace();
						throw new ActionError();
					}
					finally
					{
						// The member entry is released before the outer genre entry, in reverse
						// order of acquisition.
						genreCursorEntry2.release();
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				throw new ActionError();
			}
			finally
			{
				genreCursorEntry.release();
			}
		}
		
		return new BrowseResult(didl, numberReturned, totalMatches);
	}
	
	
	private Cursor queryAlbumRows(String where, String[] selectArg, String orderBy)
	{
		String[] albumRows = new String[] {
				MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Media.ALBUM_KEY,
				MediaStore.Audio.Albums.NUMBER_OF_SONGS, MediaStore.Audio.Albums.ALBUM_ART};
			
		return queryResolver(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumRows, where, selectArg, orderBy);
	}

	private BrowseResult listTracks(String parentID, long startingIndex, long requestedCount,
			long genreId, long albumId, boolean shuffleMode, int level, String resIP)
	{
		Cursor cursor = null;
		int totalMatches = 0;
		
		String didl = "";
		int numberReturned = 0;
		String title;
		String artUri;
		
		if(parentID == null)
		{
			// An albumId of -1 means the whole genre. Otherwise tracks are filtered to that album,
			// and the default parent becomes "Mu/Gr/<genre>/<album>".
			if(albumId != -1)
				parentID = "Mu/Gr/" + String.valueOf(genreId) + "/" + String.valueOf(albumId);
			else
				parentID = "Mu/Gr/" + String.valueOf(genreId);
		}	
		
		
		String where = null;
		String[] selectCat = null;
		
		if(albumId != -1)
		{
			where = MediaStore.Audio.Media.ALBUM_ID+ " = ?";
			selectCat = new String[] { String.valueOf(albumId) };
		}
		
		CursorEntry genreCursorEntry = null;

		// Tracks are read in track-number order; shuffle positions index this order.
		String sortOrder = "track";
		
		genreCursorEntry = queryGenreMembers(genreId, where, selectCat, sortOrder, level);
		
		if(genreCursorEntry != null)
		{
			try
			{
				cursor = genreCursorEntry.getCursor();
				
				if(cursor != null)
				{
					String genreName = getGenreName(genreId);						
					
					if (cursor.moveToLast())
						cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
					
					int index = (int)startingIndex;
					ArrayList<Integer> randomIndexes = null;
										
					if(shuffleMode)
					{
						if(startingIndex == 0)
						{
							// Allocate a new list of random values.
							genreCursorEntry.reshuffle();
						}
						
						// Each shuffled page reads the same shuffled order: it is rebuilt only
						// when a request starts at index 0, and later pages with a higher
						// startingIndex keep the earlier order. So a client must page from 0 to
						// get a fresh order.
						randomIndexes = genreCursorEntry.getShuffledPositions();
					}

					// In shuffle mode the cursor is not moved here; the shuffled position is
					// chosen just below.
					if(shuffleMode || cursor.moveToPosition(index))
					{
						boolean positioned = true;
						
						if(shuffleMode)
						{
							// In shuffle mode startingIndex indexes the shuffled list, not the
							// cursor. An index past its end returns no items, but totalMatches is
							// still the full cursor count.
							if(index < randomIndexes.size())
							{
								int cursorPos = (randomIndexes.get(index)).intValue();
								positioned = cursor.moveToPosition(cursorPos);
							}
							else
								positioned = false;
						}
							
						if(positioned && ! cursor.isAfterLast())
						{

							String artist, composer, uri, mimeType, sample = "none";
							long trackId, trackSize, duration;
							do
							{
								trackId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
								mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
								trackSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
								title =	cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
								String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
								long album_id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));										
								artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
								long artist_id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
								String albumArtist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ARTIST));
								int trackNo = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
								duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
								int year = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR));
								composer = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.COMPOSER));										
								String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
								String titleKey = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE_KEY));							
								long bitrate = calculateBitrate(trackSize, duration);
								
								Log.v("PrvContentDirectory", "size: " + trackSize + " Duration: " + duration + " :BitRate: " + bitrate);
								
								TrackInfo info= TrackInfo.getTrackInfo(context, trackId, path, titleKey, mimeType, albumId);
								if(info != null)
									sample = info.getAlbumArtName();
								
								if(sample == null)
									sample = "none";
								
								//AlbumArt Uri		
								int j = sample.indexOf('.');
								if(j != -1)
									sample = sample.substring(0,j);

								artUri = albumPath(resIP, album_id, sample);   //generate URL
								
								// The track id extends the parent, for example "Mu/Gr/3/42/1001".
								uri = parentID + "/" + String.valueOf(trackId); 
									
								TrackItem track = new TrackItem(uri, title, album, trackNo, year, genreName, parentID);
								
  								if (artist != null && !artist.isEmpty()) 
  								{
  									track.addProperty(new Contributor("dc:creator", artist));         		
  									Contributor c = new Contributor("upnp:artist", artist); 
  									// The artist id uses the same "Mu/Ar/<id>" form that
  									// listArtists produces with its default parent.
  									c.setId("Mu/Ar/"+String.valueOf(artist_id));
  									track.addProperty(c);
  								}
  								
								if(albumArtist != null && !albumArtist.isEmpty())
								{	
									track.addProperty(new Contributor("upnp:artist", "AlbumArtist", albumArtist));
								}	
  		
								if(composer != null && !composer.isEmpty())
								{
									track.addProperty(new Contributor("upnp:author", "Composer", composer));
								}
									    					
								if(artUri!= null && !artUri.isEmpty())
								{
									track.addEntry(new AlbumArtUri(artUri, "JPEG_LRG"));

									// smaller and thumbnail sizes
									track.addEntry(new AlbumArtUri(artUri + "?sub=SM", "JPEG_SM"));
									track.addEntry(new AlbumArtUri(artUri + "?sub=TN", "JPEG_TN"));
								}
										
								didl += buildTrackItem(track, trackId, mimeType, trackSize, duration, bitrate, info, resIP);
								numberReturned++;
									
								// A requestedCount of 0 never matches here, because numberReturned
								// is at least 1. Such a request returns every track from the start
								// position to the end.
								if(numberReturned == requestedCount)
									break; 

								if(!shuffleMode)
								{
									if(cursor.isLast())
										break;
									
									if(!cursor.moveToNext())
										break;
								}
								else
								{
									// Moves to the next shuffled slot. For example, shuffled
									// positions [4, 0, 2] starting at index 1 read cursor rows 0
									// and then 2, then stop.
									index++;
									
									if(index >= randomIndexes.size())
										break;
									
									int cursorPos = (randomIndexes.get(index)).intValue();
									
									if(!cursor.moveToPosition(cursorPos))
										break;
									
									if(cursor.isAfterLast())
										break;
								}
							} 
							while(true);
						}
					}	 	
				
					totalMatches = cursor.getCount();
				}
			}				
			catch(Exception ex)
			{
				ex.printStackTrace();
				throw new ActionError();
			}
			finally
			{
				genreCursorEntry.release();
			}
		}
		
		return new BrowseResult(didl, numberReturned, totalMatches);
	}


}
