/*
 * Video entry holding title, description, director, genre, release date and a watched flag, with
 * duration, MIME type, resolution and size read from the first media resource or defaulted when
 * none are set. Lead actors passed at construction become a dc:creator contributor, which
 * getDisplayTitle looks up before falling back to an artist.
 */
package com.torlemex.musicbox.MediaView;

import com.torlemex.musicbox.UpnpMedia.Contributor;
import com.torlemex.musicbox.UpnpMedia.MediaResource;

import java.util.Date;

public class VideoItem extends MediaItem {
	private String videoTitle;
	private String description;
	private String director;
	private String genre;
	private Date releaseDate;
	private boolean watched;
	
	public VideoItem(String itemId, String parentId, String leadActors, String videoTitle, String description, String artist, String director, String genre) {
		super(MediaItemType.MEDIA_ITEM_VIDEO, itemId, artist, parentId);
		this.videoTitle = videoTitle;
		this.description = description;
		this.director = director;
		this.genre = genre;
		if (leadActors != null)
			addProperty(new Contributor("dc:creator", leadActors));		
	}

	/**
	 * Tries the creator first, then the artist, and returns an empty string when neither exists,
	 * so callers can pass the result straight to a TextView.
	 */
	public String getDisplayTitle() {
		Contributor prop = properties.findCreator();
		if (prop != null)
			return prop.getText();
		prop = properties.findArtist();
		return prop != null ? prop.getText(): "";
	}
	
	/**
	 * Unlike TrackItem there is no stored fallback: with no resources the duration is 0.
	 */
	public long getDuration() {
        return resources == null ? 0 : resources.get(0).getDuration();
	}
	
	public String getMimeType() {
		return resources == null ? "" : MediaResource.parseMimeType(resources.get(0).getProtocolInfo());
	}
	
	public String getResolution() {
		return resources == null ? "" : resources.get(0).getResolution();
	}
	
	public String getDescription() {
		return description;
	}
	
	public long getFileSize() {
        return resources == null ? 0 : resources.get(0).getSize();
    }
	
	public String getGenre() {
		return genre;
	}
	
	public String getDirector() {
		return director;
	}
	
	public boolean isWatched() {
		return watched;
	}
	
	public Date getReleaseDate() {
		return releaseDate;
	}
	
	public void setWatched(boolean watched) {
		this.watched = watched;
	}
	
	public void setReleaseDate(Date releaseDate) {
		this.releaseDate = releaseDate;
	}

	public String getVideoTitle() {
		return videoTitle;
	}
}
