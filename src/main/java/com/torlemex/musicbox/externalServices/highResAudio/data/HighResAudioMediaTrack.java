/*
 * Adds per-track fields to the album-level item and inherits Serializable, so it can travel in a
 * Bundle. The details dialog reads its title, number, duration, download counts and size.
 */
package com.torlemex.musicbox.externalServices.highResAudio.data;

public class HighResAudioMediaTrack extends HighResAudioMediaItem {

  private static final long serialVersionUID = 1L;

  /**
   * Boxed counters can be null; the dialog then shows the text "null" for them.
   */
  Integer maxDownload;
  Integer downloaded;
  Integer paidID;
  /**
   * HighResAudioMediaWrapper's equals and hashCode unbox this id, so it must be set before a track
   * is wrapped and compared or hashed.
   */
  Integer trackID;
  Integer trackNumber;
  long size;
  /**
   * A display string, shown unchanged by the dialog.
   */
  String duration;
  String trackTitle;
  String fileExt;

  public Integer getDownloaded() {
    return downloaded;
  }

  public String getFileExt() {
    return fileExt;
  }

  public Integer getMaxDownload() {
    return maxDownload;
  }

  public Integer getPaidId() {
    return paidID;
  }

  public long getSize() {
    return size;
  }

  public String getTrackDuration() {
    return duration;
  }

  public Integer getTrackId() {
    return trackID;
  }

  public Integer getTrackNumber() {
    return trackNumber;
  }

  public String getTrackTitle() {
    return trackTitle;
  }

  public void setDownloaded(Integer downloaded) {
    this.downloaded = downloaded;
  }

  public void setFileExt(String fileExt) {
    this.fileExt = fileExt;
  }

  public void setMaxDownload(Integer maxDownload) {
    this.maxDownload = maxDownload;
  }

  public void setPaidId(Integer paidID) {
    this.paidID = paidID;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public void setTrackDuration(String duration) {
    this.duration = duration;
  }

  public void setTrackId(Integer trackID) {
    this.trackID = trackID;
  }

  public void setTrackNumber(Integer trackNumber) {
    this.trackNumber = trackNumber;
  }

  public void setTrackTitle(String trackTitle) {
    this.trackTitle = trackTitle;
  }
}
