/*
 * Parcelable holder for a list of tracks; writeToParcel writes the list with writeList, and the
 * Parcel constructor rebuilds it into a fresh ArrayList.
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TrackList implements Parcelable {

    public List<Track2> tracks;

    public TrackList() { }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.tracks);
    }

    protected TrackList(Parcel in) {
        // readList appends into an existing list, so one is created first; a null list written by
        // writeList comes back here as an empty list, not null.
        this.tracks = new ArrayList<Track2>();
        in.readList(this.tracks, Track2.class.getClassLoader());
    }

    public static final Parcelable.Creator<TrackList> CREATOR = new Parcelable.Creator<TrackList>() {
        @Override
        public TrackList createFromParcel(Parcel source) {
            return new TrackList(source);
        }

        @Override
        public TrackList[] newArray(int size) {
            return new TrackList[size];
        }
    };

}
