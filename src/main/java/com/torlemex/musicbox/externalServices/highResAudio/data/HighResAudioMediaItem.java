/*
 * Serializable bean for the album-level fields of a media entry. HighResAudioMediaTrack extends it
 * with per-track fields, and HighResAudioMediaWrapper holds an instance of either class. Its
 * fields are package-private and are read and written through getters and setters whose names
 * spell "Id" where the fields spell "ID".
 */
package com.torlemex.musicbox.externalServices.highResAudio.data;

import java.io.Serializable;

public class HighResAudioMediaItem implements Serializable {

  /**
   * A fixed id keeps serialized instances readable across compatible class changes, such as a
   * track restored from a dialog's arguments bundle.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Boxed so the ids can be null when unset, unlike date, which defaults to 0.
   */
  Integer albumID;
  Integer formatID;

  String albumTitle;
  String artist;
  String formatName;
  String booklet;
  String cover;
  String coversmall;
  String thumbURL;
  long date;

  public Integer getAlbumId() {
    return albumID;
  }

  public String getAlbumTitle() {
    return albumTitle;
  }

  public String getArtist() {
    return artist;
  }

  public String getBooklet() {
    return booklet;
  }

  public String getCover() {
    return cover;
  }

  public String getCoverSmall() {
    return coversmall;
  }

  public long getDate() {
    return date;
  }

  public Integer getFormatId() {
    return formatID;
  }

  public String getFormatName() {
    return formatName;
  }

  public String getThumbURL() {
    return thumbURL;
  }

  public void setAlbumId(Integer albumID) {
    this.albumID = albumID;
  }

  public void setAlbumTitle(String albumTitle) {
    this.albumTitle = albumTitle;
  }

  public void setArtist(String artist) {
    this.artist = artist;
  }

  public void setBooklet(String booklet) {
    this.booklet = booklet;
  }

  public void setCover(String cover) {
    this.cover = cover;
  }

  public void setCoverSmall(String coversmall) {
    this.coversmall = coversmall;
  }

  public void setDate(long date) {
    this.date = date;
  }

  public void setFormatId(Integer formatID) {
    this.formatID = formatID;
  }

  public void setFormatName(String formatName) {
    this.formatName = formatName;
  }

  public void setThumbURL(String thumbURL) {
    this.thumbURL = thumbURL;
  }
}
