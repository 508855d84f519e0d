/*
 * Pairs a media item with its kind and its download status. A new wrapper starts as NOT_STARTED
 * with progress 0 and not downloaded, and callers update these values through the setters. equals
 * and hashCode identify wrappers that hold tracks by trackID, so collections treat two wrappers of
 * the same track as one entry.
 */
package com.torlemex.musicbox.externalServices.highResAudio.data;

import java.io.Serializable;

public class HighResAudioMediaWrapper implements Serializable {

  private static final long serialVersionUID = 1L;

  private HighResAudioMediaItem highResItem;
  private HighResType mType;
  private boolean isDownloaded;
  /**
   * The value is stored as given; no range is checked.
   */
  private int progress;
  private DownloadState mDownloadState;

  public HighResAudioMediaWrapper(HighResAudioMediaItem highResItem, HighResType type) {
    this.highResItem = highResItem;
    mType = type;
    progress = 0;
    isDownloaded = false;
    mDownloadState = DownloadState.NOT_STARTED;
  }

  /**
   * obj must be a HighResAudioMediaWrapper, since it is cast directly. Example: two separate
   * wrappers whose tracks both have id 42 are equal even if their progress differs. If either item
   * is not a track, or the ids differ, Object identity decides.
   */
  public boolean equals(Object obj) {
    HighResAudioMediaItem firstItem = ((HighResAudioMediaWrapper) obj).getHighResItem();
    if (firstItem instanceof HighResAudioMediaTrack
      && highResItem instanceof HighResAudioMediaTrack) {
      HighResAudioMediaTrack firstTrack = (HighResAudioMediaTrack) firstItem;
      HighResAudioMediaTrack secondTrack = (HighResAudioMediaTrack) highResItem;
      // intValue() compares the numbers; == on the Integer objects would compare references.
      if (firstTrack.getTrackId().intValue() == secondTrack.getTrackId().intValue()) {
        return true;
      }
    }
    return super.equals(obj);
  }

  /**
   * Returns the track id for tracks, so wrappers that are equal by id also hash alike; other items
   * keep the identity hash, matching the identity fallback in equals.
   */
  public int hashCode() {
    if (highResItem instanceof HighResAudioMediaTrack) {
      HighResAudioMediaTrack track = (HighResAudioMediaTrack) highResItem;
      return track.getTrackId();
    } else {
      return super.hashCode();
    }
  }

  public DownloadState getDownloadState() {
    return mDownloadState;
  }

  public HighResAudioMediaItem getHighResItem() {
    return highResItem;
  }

  public int getProgress() {
    return progress;
  }

  public HighResType getType() {
    return mType;
  }

  public boolean isDownloaded() {
    return isDownloaded;
  }

  public void setDownloadState(DownloadState mDownloadState) {
    this.mDownloadState = mDownloadState;
  }

  public void setDownloaded(boolean isDownloaded) {
    this.isDownloaded = isDownloaded;
  }

  public void setHighResItem(HighResAudioMediaItem highResItem) {
    this.highResItem = highResItem;
  }

  public void setProgress(int progress) {
    this.progress = progress;
  }

  public void setType(HighResType mType) {
    this.mType = mType;
  }

  public enum HighResType {
    TYPE_ALBUM, TYPE_TRACK
  }

  public enum DownloadState {
    NOT_STARTED, WAITING, DOWNLOADING, COMPLETE, ERROR
  }
}
