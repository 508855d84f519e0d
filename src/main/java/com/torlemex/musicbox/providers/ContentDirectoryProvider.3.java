package com.torlemex.musicbox.providers;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;
import com.torlemex.musicbox.MediaView.ImageItem;
import com.torlemex.musicbox.MediaView.PlaylistItem;
import com.torlemex.musicbox.MediaView.TrackItem;
import com.torlemex.musicbox.MediaView.VideoItem;
import com.torlemex.musicbox.UpnpMedia.AlbumArtUri;
import com.torlemex.musicbox.UpnpMedia.Contributor;
import com.torlemex.musicbox.channel.PlayListChannel;
import com.torlemex.musicbox.database.TrackInfo;
import com.torlemex.musicbox.playlist.PlaylistManager;
import com.torlemex.musicbox.utils.TimeUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import org.solnonix.net.device.ActionError;
import org.solnonix.net.device.providers.DvProviderUpnpOrgContentDirectory1;

/**
 * UPnP ContentDirectory:1 provider that serves the device's media library.
 */
public class ContentDirectoryProvider
        extends DvProviderUpnpOrgContentDirectory1
        implements Observer, MediaListener
{

    private static final String IMAGE_ID = "Im"; //$NON-NLS-1$
    private static final String ARTISTS_CONTAINER_ID = "Mu/Ar"; //$NON-NLS-1$
    public static final String MUSIC_TRACK_PREFIX = "Mu/Tr"; //$NON-NLS-1$
    private static final int DEFAULT_LEVEL = 1;
    /**
     * Number of root children in browsePictures (Music, Movies, Pictures). It must match its
     * switch cases.
     */
    private int limit = 3;
    /**
     * Number of children under "Mu". It is also the child count that browsePictures reports for
     * the Music container.
     */
    private int musicPageSize = 4;
    private Context context;
    private BrowseWorker cache;
    private MoodPlaylistCache cacheObserver;

    /**
     * Result of one Browse page: the DIDL fragment, how many entries it holds and the total the
     * client may page through. The total can exceed the entries returned.
     */
    final class BrowseResult{
    	private final String result;
    	private final int numberReturned;
    	private final int totalMatches;

    	public BrowseResult(String result,int numberReturned,int totalMatches){
    		this.result = result;
    		this.numberReturned = numberReturned;
    		this.totalMatches = totalMatches;
    	}
		/**
		 * @return the numberReturned
		 */
		public int getNumberReturned() {
			return numberReturned;
		}
		/**
		 * @return the result
		 */
		public String getResult() {
			return result;
		}
		/**
		 * @return the totalMatches
		 */
		public int getTotalMatches() {
			return totalMatches;
		}
    }

	/**
	 * The results come from the cache as a CursorHolder, which the caller must release.
	 */
	private CursorHolder queryAlbums(
			final String selection,
			final String[] selectionArgs, final String sortOrder, final int limit) {
		final Context context = this.context;
		final String[] projection = new String[]{
		        MediaStore.Audio.Albums._ID,
		        MediaStore.Audio.Albums.ARTIST,
		        MediaStore.Audio.Albums.ALBUM,
		        MediaStore.Audio.Albums.ALBUM_KEY,
		        MediaStore.Audio.Albums.NUMBER_OF_SONGS,
		        MediaStore.Audio.Albums.ALBUM_ART
				};
		final CursorHolder ret = cache.queryCached(context , MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				projection, selection, selectionArgs, sortOrder, limit);


		return ret;
	}

    private BrowseResult listGenres(final String browseID, final long start, final long req, final String selection, final String[] selectionArgs, final String sortOrder, final int limit) {

    	String addr;
		if(browseID == null){
			addr = "Mu/Gr";
		}else{
			addr = browseID;
		}

		final CursorHolder holder = queryGenres(selection, selectionArgs, sortOrder, limit);

    	String didl = ""; //$NON-NLS-1$
    	int req_i = 0;
    	int count;

		if(holder != null){
			try{
				final Cursor cursor = holder.getCursor();
				if(cursor != null){
					// A start past the end makes moveToPosition fail, so the fragment stays empty
					// while count still reports the cursor's full size.
					if(cursor.moveToPosition((int)start) && !cursor.isAfterLast()){
						while(true){
							final long genreId = cursor.getLong(cursor.getColumnIndexOrThrow("_ID"));
							final String genreName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME));
							// Each genre opens its own track cursor only to count it. It is closed
							// at once, and a null cursor is reported as zero tracks.
							final Cursor tracks = queryGenreTracks(genreId, null, null, null);
							int trackCount;
							if(tracks != null){
								trackCount = tracks.getCount();
								tracks.close();
							}else{
								trackCount = 0;
							}
							didl = didl.concat(buildContainerXml(addr+"/"+genreId, addr, genreName, trackCount,
									"object.container.genre.musicGenre", null));
							req_i++;
							// req_i is incremented before this test, so req == 0 never matches and
							// the loop runs to the last row. NumberReturned then counts every row
							// from start onward.
							if(req_i == req || cursor.isLast()){
								break;
							}
							cursor.moveToNext();
						}
					}
					count = cursor.getCount();
				}else{
					count = 0;
				}
			}catch(Exception e){
				e.printStackTrace();
				throw new ActionError();
			}finally{
				// Released in finally so the holder is returned on the ActionError path too. count
				// is read from the cursor before this runs.
				holder.release();
			}
		}else{
			count = 0;
		}

    	return new BrowseResult(didl,req_i,count);

    }

	private CursorHolder queryArtistAlbums(
			final long id, final String selection,
			final String[] selectionArgs, final String sortOrder, final int limit) {
		final Context context = this.context;
		final String[] projection = new String[]{
		        "_id",
		        MediaStore.Audio.Artists.Albums.ARTIST,
		        MediaStore.Audio.Artists.Albums.ALBUM,
		        MediaStore.Audio.Artists.Albums.NUMBER_OF_SONGS_FOR_ARTIST,
		        MediaStore.Audio.Artists.Albums.ALBUM_ART
				};
		// This uses the per-artist album URI on the "external" volume, so the rows are only the
		// albums for that artist id.
		final CursorHolder ret = cache.queryCached(context , MediaStore.Audio.Artists.Albums.getContentUri("external", id),
				projection, selection, selectionArgs, sortOrder, limit);


		return ret;
	}

    private BrowseResult listMoodTracks(final long start, final long req, final String browseID, final int level, final String addr) {

		String didl = ""; //$NON-NLS-1$

		Log.d("PrvContentDirectory", "listMoodTracks: start: " + start + ", req: " + req + ", id: " + browseID);

    	int count = 0;
    	int req_i = 0;

		try{

			// The flag is true only for a request whose start is 0.
			final ArrayList<MoodPlaylistCache.TrackRecord> tracks = cacheObserver.getTracks(start == 0, level ,browseID);
	    	count = tracks.size();


	    	// The end is clamped to the list size. For example, start 10, req 5 and 12 tracks give
	    	// end 12, so two records are read. Unlike the cursor-based lists, req 0 returns
	    	// nothing.
	    	final int end = (int) (start + req) > tracks.size() ? tracks.size() : (int) (start + req);


			for (int k = (int)start; k < end; k++) {

				final MoodPlaylistCache.TrackRecord track = tracks.get(k);
				final Cursor cursor = queryAudio("_id = ?", new String[]{Long.toString(track.id)}, null);
				// A record with no matching media row is skipped and not counted in req_i. count
				// stays the full list size, so NumberReturned can be below req.
				if(cursor == null){
					continue;
				}
				if(cursor.getCount() > 0){
					cursor.moveToFirst();
					final long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
				    final String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
				    final long bytes  = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
				    final String titleName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				    final String albumName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
				    final long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
				    final String artistName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
				    final String album_artistName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ARTIST));
				    final int trackNumber = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
				    final long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
				    final int year = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR));
				    final String composer = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.COMPOSER));
				    final String genre = getGenreNames(id);
				    final long totalDuration = sumDuration(bytes,duration);

					String genreStr = track.genre;
					if(genreStr == null){
						genreStr = "none";
					}
					// Only the text before the first dot is kept, so "rock.2" becomes "rock". A
					// null genre becomes "none" before this.
					if(genreStr.contains(".")){
						genreStr = genreStr.substring(0, genreStr.indexOf('.'));
					}
				    final String albumArt = albumPath(addr,albumId,genreStr);
					// The item id is placed under its album container rather than under the mood
					// browse id. For example, album 12 and track 345 give "Mu/Al/12/345".
					final String parentId = "Mu/Al/"+albumId;
					final String trackid = parentId+"/"+id;
					final TrackItem item =
							new TrackItem(
									trackid,
									titleName,
									albumName,
									trackNumber,
									year,
									genre,
									parentId);


					if (artistName != null && !artistName.isEmpty()) {
						item.addContributor(
							new Contributor("dc:creator", artistName)); //$NON-NLS-1$
						item.addContributor(
								new Contributor("upnp:artist", artistName)); //$NON-NLS-1$
					}

					// The album artist is added as a second upnp:artist with the AlbumArtist role,
					// after the plain artist entries.
					if (album_artistName != null && !album_artistName.isEmpty()) {
						item.addContributor(
							new Contributor("upnp:artist", "AlbumArtist", album_artistName)); //$NON-NLS-1$
					}

					if (composer != null && !composer.isEmpty()) {
						item.addContributor(
								new Contributor("upnp:author", "Composer", composer)); //$NON-NLS-1$
					}

					// All three sizes share one URL and differ only by the sub query value.
					if (albumArt != null && !albumArt.isEmpty()) {
						item.addAlbumArt(new AlbumArtUri(albumArt, "JPEG_LRG"));
						item.addAlbumArt(new AlbumArtUri(albumArt+"?sub=SM", "JPEG_SM"));
						item.addAlbumArt(new AlbumArtUri(albumArt+"?sub=TN", "JPEG_TN"));
					}

					final TrackInfo trackInfo = new TrackInfo(
							track.mood,
							track.arousal,
							track.valence,
							track.grid,
							null
							);

					didl = didl.concat(buildTrackItem(item,id,mimeType,bytes,duration,totalDuration,trackInfo,addr));
					req_i++;
				}

				cursor.close();
	    	}

		}catch(Exception e){
			// Errors here are logged and not rethrown, so the client gets whatever entries were
			// built before the failure.
			Log.e("PrvContentDirectory","listMoodTracks exception: "+e.getMessage());
			e.printStackTrace();
		}
    	return new BrowseResult(didl,req_i,count);


    }

    private BrowseResult listVideos(final String browseID, final long start, final long req , final String selection, final String[] selectionArgs, final String sortOrder, final int limit , final String addr) {

		final CursorHolder holder = queryVideos(selection, selectionArgs, sortOrder, limit);

    	String didl = ""; //$NON-NLS-1$
    	int req_i = 0;
    	int count;

		if(holder != null){
			try{
				final Cursor cursor = holder.getCursor();
				if(cursor != null){
					if(cursor.moveToPosition((int)start) && !cursor.isAfterLast()){
						String parent = browseID;
						while(true){
							final long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
							final long bytes = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
							final String titleName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
							final String description = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DESCRIPTION));
							final String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
							final long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
							final String resolution = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION));
							final String albumName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM));
							final String artistName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST));
							final String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
							final String videoUrl = videoPath(addr, id, mimeToExtension(mimeType));
							final String thumbnail = thumbnailPath(addr, id);
							// With no browse id, items hang under "Mo", giving ids such as
							// "Mo/57".
							if(parent == null){
								parent = "Mo";
							}
							final String itemId = parent+"/"+id;
							// folder levels below the storage root name the collection and the series
							final String[] parts = path.split("/");
							String collection;
							String series;
							// Splitting "/a/b/c/d/Coll/f.mp4" gives 7 parts with an empty first
							// one, so parts[5] is "Coll". "/a/b/c/d/Coll/Ser/f.mp4" gives 8 parts,
							// adding series "Ser". Any other depth leaves both empty, and a null
							// path throws and ends as an ActionError.
							if(parts.length == 7){
								collection = parts[5];
								series = "";
							}else if(parts.length == 8){
								collection = parts[5];
								series = parts[6];
							}else{
								collection = "";
								series = "";
							}
							Log.v("PrvContentDirectory", "Path: "+path+" :Col-"+collection+" :Ser-"+series+" :len:"+parts.length);
							final VideoItem item = new VideoItem(itemId, titleName, artistName, albumName, description, parent, collection, series);

							if (artistName != null && !artistName.isEmpty()) {
								item.addContributor(
									new Contributor("dc:creator", artistName)); //$NON-NLS-1$
								item.addContributor(
										new Contributor("upnp:artist", artistName)); //$NON-NLS-1$
							}

							if (thumbnail != null && !thumbnail.isEmpty()) {
								item.addAlbumArt(new AlbumArtUri(thumbnail, "JPEG_LRG"));
								item.addAlbumArt(new AlbumArtUri(thumbnail+"?sub=SM", "JPEG_SM"));
								item.addAlbumArt(new AlbumArtUri(thumbnail+"?sub=TN", "JPEG_TN"));
							}

							didl = didl.concat(buildVideoItem(item, videoUrl, mimeType, bytes, duration, resolution));
							req_i++;
							if(req_i == req || cursor.isLast()){
								break;
							}
							cursor.moveToNext();
						}
					}
					count = cursor.getCount();
				}else{
					count = 0;
				}
			}catch(Exception e){
				e.printStackTrace();
				throw new ActionError();
			}finally{
				holder.release();
			}
		}else{
			count = 0;
		}

    	return new BrowseResult(didl,req_i,count);
    }

	/**
	 * Returns "" when the cursor is null or the id has no row. The cursor is closed on both paths.
	 */
	private String getArtistName(final long id) {
		final Context context = this.context;
		final String[] projection = new String[]{
		        "_ID",
		        MediaStore.Audio.Artists.ARTIST
				};

		final String[] colArg = new String[]{Long.toString(id)};
		final Cursor cursor = queryResolver(context , MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
				projection, "_id=?", colArg, null);
		if(cursor != null){
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				final String artistName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));
				cursor.close();
				return artistName;
			}
			cursor.close();
		}
		return "";
	}

    private BrowseResult browseMusic(final String addr, final long start, final long req){


    	String didl = ""; //$NON-NLS-1$

        // i is the absolute child index. Cases 0 to 3 emit Albums, Artists, Playlists and Tracks,
        // and higher indexes emit nothing.
        int i = (int)start;
        final int pageSize = musicPageSize;
    	int req_i = 0;

    	// The loop counts iterations, not emitted containers, and stops at pageSize whatever start
    	// is.
    	while (req_i < req && req_i < pageSize) {
    		switch (i) {
			case 0:{
				//Albums
		    	didl = didl + buildContainer("Mu/Al", addr, "Albums", countAlbums());  //$NON-NLS-1$//$NON-NLS-2$
			}
				break;
			case 1:{
				//Artists
		    	didl = didl + buildContainer(ARTISTS_CONTAINER_ID, addr, "Artists", countArtists());  //$NON-NLS-1$//$NON-NLS-2$
			}
				break;
			case 2:{
				//Playlists
		    	didl = didl + buildContainer("Mu/Pl", addr, "Playlists", countPlaylists());  //$NON-NLS-1$//$NON-NLS-2$
				}
				break;
			case 3:{
				//Tracks
		    	didl = didl + buildContainer(MUSIC_TRACK_PREFIX, addr, "Tracks", countAudio());  //$NON-NLS-1$//$NON-NLS-2$
			}
				break;
			default:
				break;
			}
		    ++req_i;
        	i++;

    	}

        // The total is always musicPageSize, which must stay equal to the number of cases above.
        return new BrowseResult(didl,req_i,pageSize);

    }

	/**
	 * Not cached: the caller owns the returned Cursor and must close it.
	 */
	private Cursor queryArtists(
			final String selection,
			final String[] selectionArgs, final String sortOrder) {
		final Context context = this.context;
		final String[] projection = new String[]{
		        "_ID",
		        MediaStore.Audio.Artists.ARTIST_KEY,
		        MediaStore.Audio.Artists.ARTIST,
		        MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
		        MediaStore.Audio.Artists.NUMBER_OF_TRACKS
				};
		final Cursor ret = queryResolver(context , MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
				projection, selection, selectionArgs, sortOrder);


		return ret;
	}

    private BrowseResult listImages(final String browseID, final long start, final long req , final String selection, final String[] selectionArgs, final String sortOrder, final int limit , final String addr) {

		final CursorHolder holder = queryImages(selection, selectionArgs, sortOrder, limit);

    	String didl = ""; //$NON-NLS-1$
    	int req_i = 0;
    	int count;

		if(holder != null){
			try{
				final Cursor cursor = holder.getCursor();
				if(cursor != null){
					if(cursor.moveToPosition((int)start) && !cursor.isAfterLast()){
						String parent = browseID;
						while(true){
							final long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
							final long bytes = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
							final String titleName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
							long height;
							long width;
							// Height and width are read only when supportsImageDimensions() allows
							// it. Otherwise both are reported as 0.
							if(TimeUtils.supportsImageDimensions()){
								height = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT));
								width = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH));
							}else{
								height = 0L;
								width = 0L;
							}
							final String description = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DESCRIPTION));
							cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION));
							final long dateTaken = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN));
							final String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
							final String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));
							final String pictureUrl = picturePath(addr, id, mimeToExtension(mimeType));
							if(parent == null){
								parent = IMAGE_ID;
							}
							final String itemId = parent+"/"+id;
							// DATE_TAKEN is in milliseconds and is formatted in the default time
							// zone. Locale.US keeps the digits ASCII.
							final String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(dateTaken));
							// folder levels below the storage root name the year, month and day
							final String[] parts = path.split("/");
							String yearDir;
							String monthDir;
							String dayDir;
							// As with videos, the levels after index 4 name the folders. 7 parts
							// give a year, 8 add a month and 9 add a day. Any other depth leaves
							// all three empty.
							if(parts.length == 7){
								yearDir = parts[5];
								monthDir = "";
								dayDir = "";
							}else if(parts.length == 8){
								yearDir = parts[5];
								monthDir = parts[6];
								dayDir = "";
							}else if(parts.length == 9){
								yearDir = parts[5];
								monthDir = parts[6];
								dayDir = parts[7];
							}else{
								yearDir = "";
								monthDir = "";
								dayDir = "";
							}
							Log.v("PrvContentDirectory", "Path: "+path+" :Year-"+yearDir+" :Month-"+monthDir+" :Day-"+dayDir+" :len:"+parts.length);
							didl = didl.concat(buildImageItem(new ImageItem(itemId, titleName, date, description,
									parent, yearDir, monthDir, dayDir), pictureUrl, mimeType, bytes, height, width));
							req_i++;
							if(req_i == req || cursor.isLast()){
								break;
							}
							cursor.moveToNext();
						}
					}
					count = cursor.getCount();
				}else{
					count = 0;
				}
			}catch(Exception e){
				e.printStackTrace();
				throw new ActionError();
			}finally{
				holder.release();
			}
		}else{
			count = 0;
		}

    	return new BrowseResult(didl,req_i,count);
    }

	private CursorHolder queryArtistCursor(
			final String selection,
			final String[] selectionArgs, final String sortOrder, final int limit) {
		final Context context = this.context;
		final String[] projection = new String[]{
		        "_ID",
		        MediaStore.Audio.Artists.ARTIST_KEY,
		        MediaStore.Audio.Artists.ARTIST,
		        MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
		        MediaStore.Audio.Artists.NUMBER_OF_TRACKS
				};
		final CursorHolder ret =  cache.queryCached(context , MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
				projection, selection, selectionArgs, sortOrder, limit);

		return ret;
	}

    private BrowseResult listPlaylistChannels(String addr, final long start,
    		final long req, final long parent) {
    	final PlaylistManager pls = PlaylistManager.getInstance();

    	// Without an address, entries are placed under "Mu/Pl/<parent>".
    	if(addr == null){
    		addr = "Mu/Pl"+ "/" + parent;
    	}

		final CopyOnWriteArrayList<PlayListChannel> result = pls.getChannels((int)parent);
    	int req_i = 0;
    	String didl = "";
    	int playlistSize;
		if (result != null) {
    		playlistSize = result.size() ;
    		for(int k = (int)start;k < playlistSize;k++){
    			final String resultAdd = buildMediaItem(addr,result.get(k));
    			// Channels that yield no item are skipped and not counted, while the total still
    			// includes them.
    			if(resultAdd != null){
    				didl = didl.concat(resultAdd);
    				req_i++;
    			}
    			// req 0 never matches because req_i is at least 1 here, so the whole list from
    			// start is returned.
    			if (req_i == req){
    				break;
                }
    		}
    	}else{
    		playlistSize = 0;
    	}

    	return new BrowseResult(didl,req_i,playlistSize);
    }

    private BrowseResult listPlaylists(final String browseID, final long start,
    		final long req, final String selection, final String[] selectionArgs, final String sortOrder, final int limit, final String genreAddress) {
		final PlaylistManager pls = PlaylistManager.getInstance();
		String addr;
		if(browseID == null){
			addr = "Mu/Pl";
		}else{
			addr = browseID;
		}
		final ArrayList<Integer> playlists = new ArrayList<Integer>();

		// Only the id list is used. The second list is discarded.
		pls.getPlaylistIds(playlists, new ArrayList<>());

		// The name filter applies only when the selection mentions "name" and has arguments.
		// Playlists with a null name are dropped as well.
		if(selection != null && selection.contains("name") && selectionArgs != null){
			final Iterator<Integer> iter = playlists.iterator();
			while(iter.hasNext()){
				final String name = pls.getName(iter.next().intValue());
				if(name != null && matchesSelection(name, selection, selectionArgs)){
					continue;
				}
				iter.remove();
			}
		}

    	// The total is taken after filtering, so paging follows the filtered list.
    	final int playlistSize = playlists.size() ;
		String didl = "";
		int req_i = 0;
		for(int k = (int)start;k < playlistSize;k++){
			final int playerId = playlists.get(k).intValue();
			String art = null;
			String name;
        	// The ids -10, -11 and -12 get fixed titles and no artwork. Only other ids ask the
        	// manager for a name and image.
        	if(playerId == -10){
        		name = "Recently Added";
        	}else if(playerId == -11){
        		name = "Random Playlist";
        	}else if(playerId == -12){
        		name = "Moodgrid";
        	}else{
    			name = pls.getName(playerId);
    			art = playlistImagePath(genreAddress,playerId,pls.getImageType(playerId));
       			Log.i("PrvContentDirectory", "Playlist "+name+" icon "+art);
        	}

    	    didl = didl.concat(buildPlaylistContainer(new PlaylistItem(addr+"/"+playerId, name, art, 0, addr)));


    		// The pre-increment means req 0 never stops the loop.
    		if (++req_i == req){
    			break;
            }
    	}

    	return new BrowseResult(didl,req_i,playlistSize);
    }

    private BrowseResult browsePictures(final String addr, final long start, final long req){


    	String didl = ""; //$NON-NLS-1$

        int i = (int)start;
        final int childCount = limit;
    	int req_i = 0;
    	// i starts at start, but the loop is bounded by iterations, so indexes above 2 add nothing
    	// while still counting.
    	while (req_i < req && req_i < childCount) {
    		switch (i) {
			case 0:{
				//Music
		    	didl = didl + buildContainer("Mu", addr, "Music", musicPageSize);  //$NON-NLS-1$//$NON-NLS-2$
			}
				break;
			case 1:{
				//Movies
		    	didl = didl + buildContainer("Mo", addr, "Movies", countVideos());  //$NON-NLS-1$//$NON-NLS-2$
			}
				break;
			case 2:{
				//Pictures
		    	didl = didl + buildContainer(IMAGE_ID, addr, "Pictures", countImages());  //$NON-NLS-1$//$NON-NLS-2$
			}
				break;
			default:
				break;
			}
		    ++req_i;

        	i++;
    	}

        // The total is always limit, matching the three cases above.
        return new BrowseResult(didl,req_i,childCount);

    }

}
