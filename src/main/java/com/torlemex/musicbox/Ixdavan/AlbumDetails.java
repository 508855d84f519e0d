/*
 * Holds one album's metadata and its tracks. The constructor records the album-level fields and a
 * first track id, and addTrack then appends Track entries in call order. Every index-based getter
 * reads that list and returns a fixed default (0, -1 or an empty string) when the index falls
 * outside it. Track artist and genre fall back to the album's own values when empty.
 */
package com.torlemex.musicbox.Ixdavan;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

public class AlbumDetails
{
	private static final String TAG = "AlbumDetails";
	
	public String gnAlbumId = null;
	public String title = "";
	public String artist = "";
	public String genre = "";
	public int discNumber, discCount;
	/**
	 * The constructor seeds this with its trackId only, and addTrack never adds to it, so it can
	 * differ from the ids in tracks.
	 */
	public HashSet<Integer> trackIds = null;
	public ArrayList<Track> tracks = null;
	public String artUrl = null;
	public String lookupKey = null;
	public boolean dirty;
	public int matchScore = 0;

	public AlbumDetails( String gnAlbumId, String title, String artist, int trackId, String genre, int discNumber, int discCount )
	{
		Log.v( TAG, "AlbumDetails: Creating entry for: " + title + ", gnAlbumId: " + gnAlbumId );
		// gnAlbumId must be non-null, because new String(null) throws NullPointerException; the
		// other strings turn null into empty.
		this.gnAlbumId = new String(gnAlbumId);
		this.title = title == null ? "" : new String(title);
		this.artist = artist == null ? "" : new String(artist);
		this.genre = genre == null ? "" : new String(genre);
		this.trackIds = new HashSet<Integer>();
		this.trackIds.add(trackId);
		// Starts empty even though trackIds already holds one id; Track entries exist only after
		// addTrack.
		this.tracks = new ArrayList<Track>();
		dirty = false;
		// Disc info is kept only for a multi-disc set: discNumber 1 with discCount 1 stores 0 and
		// 0, while discNumber 1 with discCount 2 keeps both.
		if ( discCount > 1 || discNumber > 1 )
		{
			this.discCount = discCount;
			this.discNumber = discNumber;
		}
		else
			this.discNumber = this.discCount = 0;
	}

	public void addTrack( int trackId, String title, String artist, String key, String genre, int trackNum, int discNum)
	{
		Track tr = new Track();

		tr.title = title == null ? "" : new String(title);
		tr.trackId = trackId;
		tr.artist = artist == null ? "" : new String(artist);
		tr.lookupKey = key == null ? "" : new String(key);
		tr.genre = genre == null ? "" : new String(genre);
		tr.trackNumber = trackNum;
		tr.discNumber = discNum;
		tracks.add(tr);
	}
	
	public String getDiscText()
	{
		String discText = "";
		
		// Example: discNumber 2 with discCount 3 gives "2/3", discNumber 2 with discCount 0 gives
		// "2", and discNumber 0 gives "".
		if (discNumber > 0)
			{
			discText = Integer.toString(discNumber);
			if (discCount > 0)
				discText += "/" + Integer.toString(discCount);
			}
		return discText;
	}
  
	// flag 1 returns the track number, flag 2 the disc number
	public int getTrackNumberOrDisc( int index, int flag )
	{
		// Any flag other than 1 or 2, or an index outside tracks, returns 0.
		int number = 0;
		
		if ( index >= 0 && index < tracks.size() )
			{
			if ( flag == 1 )
				number = tracks.get(index).trackNumber;
			else
				{
				if ( flag == 2 )
					number = tracks.get(index).discNumber;
				}
			}
		return number;
	}

	public String getTrackArtist( int index )
	{
		String artist = "";
		
		if ( index >= 0 && index < tracks.size() )
			{
			Track tr = tracks.get(index);
			artist = tr.artist;
			// A track added with a null artist stores "", so this returns the album artist
			// instead.
			if ( artist == null || artist.isEmpty() )
				artist = this.artist;
			}
		return artist;
	}
	
	public String getTrackGenre( int index )
	{
		String genre = "";
		
		if ( index >= 0 && index < tracks.size() )
			{
			Track tr = tracks.get(index);
			genre = tr.genre;
			if ( genre == null || genre.isEmpty() )
				genre = this.genre;
			}
		return genre;
	}
	
	public int indexOfTrackId( int trackId )
	{
		// Linear scan; with duplicate track ids the first one added wins.
		for ( int i=0; i < tracks.size(); i++ )
			{
			if ( tracks.get(i).trackId == trackId )
				return i;
			}
		return -1;
	}

	public ArrayList<String> getTrackTitles()
	{
		ArrayList<String> titles = new ArrayList<String>();
		
		for ( Track tr : tracks )
			{
			titles.add(tr.title);
			}
		return titles;
	}
	
	public int getTrackCount()
	{
		return tracks.size();
	}
	
	public int getTrackId( int index )
	{
		if ( index >= 0 && index < tracks.size() )
			return tracks.get(index).trackId;
		else
			return -1;
	}
	
	public String getTrackKey( int index )
	{
		// Out of range gives "" here but -1 from getTrackId, so callers must test each
		// differently.
		if ( index >= 0 && index < tracks.size() )
			return tracks.get(index).lookupKey;
		else
			return "";
	}

	public String getTrackTitle( int index )
	{
		String title = "";
		
		if ( index >= 0 && index < tracks.size() )
			title = tracks.get(index).title;

		return title;
	}
	
	/**
	 * The index of the track with this number on the album, -1 when there is none.
	 */
	public int getTrackIndex( int trackNumber )
	{
		// Tracks on different discs can share a number; the first one added with it is returned.
		for ( int i=0; i < tracks.size(); i++ )
			{
			if ( tracks.get(i).trackNumber == trackNumber )
				return i;
			}
		return -1;
	}

	/**
	 * The track's mood id on the 5x5 grid (level 1) or the 10x10 grid (level 2); 0 when unknown.
	 */
	public int getMoodLevel( int index, int level )
	{
		if ( index < 0 || index >= tracks.size() )
			return 0;
		// Any level other than 1 reads moodLevel2.
		return level == 1 ? tracks.get(index).moodLevel1 : tracks.get(index).moodLevel2;
	}

	public void setMoodLevels( int index, int level1, int level2 )
	{
		// No bounds check: index must be in 0..getTrackCount()-1 or ArrayList.get throws
		// IndexOutOfBoundsException.
		tracks.get(index).moodLevel1 = level1;
		tracks.get(index).moodLevel2 = level2;
	}

    private class Track
    {
    	public String title = "";
    	public int trackId = -1;
    	public String artist = "";
    	public String lookupKey = "";
    	public String genre = "";
    	public int trackNumber = 0;
    	public int discNumber = 0;
    	public int moodLevel1 = 0;
    	public int moodLevel2 = 0;
    }
}
