/*
 * Audio track entry whose technical details (bit depth, sample rate, bitrate, MIME type, channels,
 * size, duration) come from the first media resource, with defaults when none are set. The quality
 * checks built on those values, isNoMedia, isSample, isHiRes and isCdQuality, feed the badge
 * chosen in MediaMenuHelper, and display names are resolved from the contributor list.
 */
package com.torlemex.musicbox.MediaView;

import com.torlemex.musicbox.UpnpMedia.Contributor;
import com.torlemex.musicbox.UpnpMedia.MediaResource;

public class TrackItem extends MediaItem {
	private String trackNumberLabel;
	private long duration;
	private String artistName;
	private int trackNumber;
	private String coverArt;
	private String albumTitle;
	private boolean explicit = false;
	
	public TrackItem(String itemId, String parentId, String title, int durationSeconds, int trackNum, String artistName, String artist) {
		super(MediaItemType.MEDIA_ITEM_TRACK, itemId, artist, parentId);		
		this.trackNumber = durationSeconds;
		this.artistName = title;
		if (trackNum > 0)
			this.trackNumberLabel = Integer.toString(trackNum);
		this.albumTitle = artistName;
	}

	/**
	 * Prefers an artist contributor without a role, then a performer, then any artist. Returns an
	 * empty string when none exist.
	 */
	public String getDisplayTitle() {
		Contributor prop = properties.findUnroledArtist();
		if (prop != null)
			return prop.getText();
		prop = properties.findPerformer();
		if (prop != null)
			return prop.getText();
		prop = properties.findArtist();
		return prop != null ? prop.getText(): "";
	}
	
	public int getBitsPerSample() {
	    return resources == null ? 0 : resources.get(0).getBitsPerSample();
	}
	
	public long getBitRate() {
		return resources == null ? 0 : resources.get(0).getBitrate();
	}
	
	public String getComposer() {
		Contributor prop = properties.findComposer();
		return prop != null ? prop.getText(): "";
	}
	
	/**
	 * The resource duration wins whenever resources are set; the stored field is used only while
	 * resources is null.
	 */
	public long getDuration() {
	    return resources == null ? duration : resources.get(0).getDuration();
	}
	
	public String getTrackNumberLabel() {
		return trackNumberLabel;
	}

	public String getMimeType() {
	    return resources == null ? "" : MediaResource.parseMimeType(resources.get(0).getProtocolInfo());
	}
	
	public int getChannels() {
	    return resources == null ? 0 : resources.get(0).getChannels();
	}
	
	public long getSampleRate() {
        return resources == null ? 0 : resources.get(0).getSampleRate();
    }
	
	public long getFileSize() {
        return resources == null ? 0 : resources.get(0).getSize();
    }
	
	public int getTrackNumber() {
		return trackNumber;
	}
	
	public String getCoverArt() {
		return coverArt;
	}

	/**
	 * && binds tighter than ||, so the last clause means FLAC, or else a bitrate above 500000 with
	 * a MIME type other than audio/mpeg. Example: 16-bit audio/wav at 44100 Hz and 1411200 passes,
	 * while the same values with audio/mpeg fail.
	 */
	public boolean isCdQuality() {
		return getBitsPerSample() == 16 && 
			(getSampleRate() == 44100 || getSampleRate() == 48000) &&
			("audio/flac".equals(getMimeType()) || getBitRate() > 500000  && !"audio/mpeg".equals(getMimeType()));
	}
	
	public boolean isExplicit() {
		return explicit;
	}
	
	public String getAlbumTitle() {
		return albumTitle;
	}

	/**
	 * Uses getDuration, so when resources are set a zero resource duration counts as no media even
	 * if the stored duration is non-zero.
	 */
	public boolean isNoMedia() {
		return getDuration() == 0;
	}
	
	/**
	 * Either condition is enough: 24-bit at 44100 Hz and 16-bit at 96000 Hz both qualify.
	 */
	public boolean isHiRes() {
		return getBitsPerSample() > 16 || getSampleRate() > 48000;
	}
	
	/**
	 * True only when the first resource reports exactly 45000 and the stored duration field
	 * differs from it; false when there are no resources.
	 */
	public boolean isSample() {
	    return resources == null ? false : 
	        resources.get(0).getDuration() == 45000 && duration != 45000;
	}

	public String getArtistName() {
		return artistName;
	}

	public void setTrackNumberLabel(String trackNumberLabel) {
		this.trackNumberLabel = trackNumberLabel;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setExplicit(boolean explicit) {
		this.explicit = explicit;
	}

	public void setCoverArt(String iconUrl) {
		coverArt = iconUrl;
	}
}
