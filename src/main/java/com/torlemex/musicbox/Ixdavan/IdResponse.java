/*
 * Holds the state of one identification request: its parameters, an ordered list of candidate
 * matches, a current index and a selected index into that list, and a ResponseState. The
 * index-based getters return an empty string or -1 when the index is outside the list, and the
 * getCurrent variants read at currentIndex. setSingleMatch and setUnrecognised replace the list
 * with one placeholder and reset currentIndex to 0. removeMatch refuses to drop the match at
 * currentIndex.
 */
package com.torlemex.musicbox.Ixdavan;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;

import java.util.ArrayList;

public class IdResponse
	{
	private static final String TAG = "IdResponse";

	/**
	 * Order matters: currentIndex and every getter address matches by position.
	 */
	private ArrayList<Match> matches;
	
	private String query;
	private long timestamp;
	private int maxResults;
	private ResponseState state;
	/**
	 * -1 until setSelectedIndex is called; it is kept apart from currentIndex, and neither is
	 * checked against the list size.
	 */
	private int selectedIndex;
	private boolean saveRequested;
	private int currentIndex;
	
	private int sourceId;
	private int matchType;
	private int matchFlags;
	private int sampleCount;
	private int submitCount;
	private int retryCount;
	private int errorCode;
	private int progress;
	/**
	 * -1 until setBestResampleId is called.
	 */
	private int bestResampleId = -1;
	/**
	 * The number of the matched track on its album, -1 until a lookup sets it.
	 */
	private int albumTrackNumber = -1;
	
	/**
	 * isNoMatch and isSaving both count savingNoMatch, so a request in that state answers true to
	 * both.
	 */
	public static enum ResponseState
		{
			waiting, validData, saving, finished, error, noMatch, savingNoMatch
		}; 
	
	public IdResponse( int sourceId, String query, int matchType, int matchFlags, long milliseconds, int sampleCount, int maxResults )
		{
		this.sourceId = sourceId;
		this.query = query;
		this.matchType = matchType;
		this.matchFlags = matchFlags;
		this.timestamp = milliseconds;
		this.sampleCount = sampleCount;
		this.maxResults = maxResults;
		
		selectedIndex = -1;
		matches = new ArrayList<Match>();

		currentIndex = 0;
		state = ResponseState.waiting;
		// -1 marks these four values as not yet reported.
		progress = errorCode = retryCount = submitCount = -1;
		saveRequested = false;
		}
	
	private class Match
		{
		private String title, artist, album, genre, matchId;
		private int score;
		private long trackId, duration;
		
		/**
		 * Null strings become empty, so a match built here never returns null from the getters.
		 */
		private Match( String title, String artist, String album, String genre, int score, String matchId, long trackId, long duration )
			{
			this.title = title == null ? "" : new String(title);
			this.artist = artist == null ? "" : new String(artist);
			this.album = album == null ? "" : new String(album);
			this.genre = genre == null ? "" : new String(genre);
			this.score = score;
			this.matchId = matchId == null ? "" : new String(matchId);
			this.trackId = trackId;
			this.duration = duration;
			}
		
		/**
		 * Placeholder entry: the title as given, the unrecognised text for artist, album and
		 * genre, score 1, an empty matchId and trackId 0.
		 */
		private Match( String title )
			{
			this.title = title;
			this.artist = MusicBoxApplication.getAppContext().getString(R.string.record_unrecognised);
			this.album = MusicBoxApplication.getAppContext().getString(R.string.record_unrecognised);
			this.genre = MusicBoxApplication.getAppContext().getString(R.string.record_unrecognised);
			this.score = 1;
			this.matchId = "";
			this.trackId = 0;
			this.duration = 0;
			}
		}
	
	public void setSingleMatch( String nomatchstr )
		{
		// Drops every candidate; afterwards getMatchCount is 1 and the current entry is this
		// placeholder.
		Match match = new Match( nomatchstr );
		matches.clear();
		matches.add(match);
		currentIndex = 0;
		}

	public void updateNoMatchTitle( String title )
		{
		// Renames the placeholder only while saving a no-match that has exactly one entry; in any
		// other case the call does nothing.
		if ( state == ResponseState.savingNoMatch && matches.size() == 1 )
			{
			Match match = matches.get(0);
			match.title = title;
			}
		}

	public void setUnrecognised()
		{
		// Same as setSingleMatch, but the unrecognised text is used for the title as well.
		Match match = new Match( MusicBoxApplication.getAppContext().getString(R.string.record_unrecognised) );
		matches.clear();
		matches.add(match);
		currentIndex = 0;
		}
	
	public void addMatch( String title, String artist, String album, String genre, int score, String matchId, long trackId, long duration )
		{
		Match match = new Match( title, artist, album, genre, score, matchId, trackId, duration );
		// Appended at the end; currentIndex is not changed.
		matches.add(match);
		}

	// Returns 2 if the match is the current one and was kept, 1 if removed, 0 if not found
	public int removeMatch( String id )
		{
		if ( !matches.isEmpty() )
			{
			// Returning straight after remove ends the loop, so the for-each iterator never moves
			// on over the changed list. Placeholders have an empty matchId, so passing "" can find
			// them.
			for ( Match match : matches )
				{
				if ( match.matchId.equals(id) )
					{
					// Example: with three matches and currentIndex 1, the id of entry 1 returns 2
					// and stays, while the id of entry 2 is removed and returns 1.
					if ( matches.indexOf(match) == currentIndex )
						return 2;
					else
						{
						matches.remove(match);
						return 1;
						}
					}
				}
			}
		return 0;
		}
	
	public String getArtist( int index )
		{
		// An empty list or an out-of-range index, including a currentIndex that was never checked,
		// gives "" here; the numeric getters give -1 instead.
		if ( !matches.isEmpty() && index >= 0 && index < matches.size() )
			return matches.get(index).artist;
		else
			return "";
		}

	public String getCurrentArtist()
		{
		return getArtist(currentIndex);
		}
	
	public String getTitle( int index )
		{
		if ( !matches.isEmpty() && index >= 0 && index < matches.size() )
			return matches.get(index).title;
		else
			return "";
		}

	public String getCurrentTitle()
		{
		return getTitle(currentIndex);
		}
	
	public String getGenre( int index )
		{
		if ( !matches.isEmpty() && index >= 0 && index < matches.size() )
			return matches.get(index).genre;
		else
			return "";
		}

	public String getCurrentGenre()
		{
		return getGenre(currentIndex);
		}
	
	public String getAlbum( int index )
		{
		if ( !matches.isEmpty() && index >= 0 && index < matches.size() )
			return matches.get(index).album;
		else
			return "";
		}

	public String getCurrentAlbum()
		{
		return getAlbum(currentIndex);
		}

	public String getMatchId( int index )
		{
		if ( !matches.isEmpty() && index >= 0 && index < matches.size() )
			return matches.get(index).matchId;
		else
			return "";
		}

	public String getCurrentMatchId()
		{
		return getMatchId(currentIndex);
		}
	
	public int getScore( int index )
		{
		if ( !matches.isEmpty() && index >= 0 && index < matches.size() )
			return matches.get(index).score;
		else
			return -1;
		}
	
	public int getCurrentScore()
		{
		return getScore(currentIndex);
		}
	
	public int getMatchCount()
		{
		if ( matches == null )
			return 0;
		else
			return matches.size();
		}
	
	public long getTrackId( int index )
		{
		if ( !matches.isEmpty() && index >= 0 && index < matches.size() )
			return matches.get(index).trackId;
		else
			return -1;
		}

	public long getCurrentTrackId()
		{
		return getTrackId(currentIndex);
		}

	public long getDuration( int index )
		{
		if ( !matches.isEmpty() && index >= 0 && index < matches.size() )
			return matches.get(index).duration;
		else
			return -1;
		}

	public long getCurrentDuration()
		{
		return getDuration(currentIndex);
		}
	
	public void setState( ResponseState state )
		{
		this.state = state;
		}
	
	public ResponseState getState()
		{
		return state;
		}

	public boolean isValidData()
		{
		return state == ResponseState.validData;
		}

	public boolean isFinished()
		{
		return state == ResponseState.finished;
		}
	
	public boolean isNoMatch()
		{
		return state == ResponseState.noMatch || state == ResponseState.savingNoMatch;
		}
	
	public boolean isSaving()
		{
		return state == ResponseState.saving || state == ResponseState.savingNoMatch;
		}
	
	public void setSelectedIndex( int index )
		{
		selectedIndex = index;
		}

	public int getSelectedIndex()
		{
		return selectedIndex;
		}
	
	public void setSaveRequested( boolean save )
		{
		saveRequested = save;
		}
	
	public boolean isSaveRequested()
		{
		return saveRequested;
		}
	
	public void setCurrentIndex( int index )
		{
		// Not checked against the list; an out-of-range value makes every getCurrent getter return
		// its default.
		currentIndex = index;
		}
	
	public void setSubmitCount( int count )
		{
		submitCount = count;
		}
	
	public void setRetryCount( int count )
		{
		retryCount = count;
		}

	public void setProgress( int prog )
		{
		progress = prog;
		}
	
	public void setErrorCode( int error )
		{
		errorCode = error;
		}

	public long getTimestamp()
		{
		return timestamp;
		}
	
	public String getQuery()
		{
		return query;
		}

	public int getSampleCount()
		{
		return sampleCount;
		}

	public int getMatchType()
		{
		return matchType;
		}
	
	public int getMatchFlags()
		{
		return matchFlags;
		}

	public int getMaxResults()
		{
		return maxResults;
		}

	public int getSourceId()
		{
		return sourceId;
		}

	public int getSubmitCount()
		{
		return submitCount;
		}
	
	public int getRetryCount()
		{
		return retryCount;
		}
	
	public int getProgress()
		{
		return progress;
		}
	
	public int getErrorCode()
		{
		return errorCode;
		}

	public int getBestResampleId()
		{
		return bestResampleId;
		}

	public void setBestResampleId( int id )
		{
		bestResampleId = id;
		}

	/**
	 * The number of the matched track on its album.
	 */
	public int getDuration()
		{
		// -1 unless setAlbumTrackNumber has been called.
		return albumTrackNumber;
		}

	public void setAlbumTrackNumber( int trackNumber )
		{
		albumTrackNumber = trackNumber;
		}

	}
