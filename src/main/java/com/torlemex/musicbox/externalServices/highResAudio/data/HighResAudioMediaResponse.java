/*
 * Holds a list of tracks and a revision number. The list stays null until setList is called.
 */
package com.torlemex.musicbox.externalServices.highResAudio.data;

import java.util.ArrayList;

public class HighResAudioMediaResponse {
  private ArrayList<HighResAudioMediaTrack> list;
  private int revision;

  public ArrayList<HighResAudioMediaTrack> getList() {
    return list;
  }

  public int getRevision() {
    return revision;
  }

  public void setList(ArrayList<HighResAudioMediaTrack> list) {
    this.list = list;
  }

  public void setRevision(int revision) {
    this.revision = revision;
  }
}
