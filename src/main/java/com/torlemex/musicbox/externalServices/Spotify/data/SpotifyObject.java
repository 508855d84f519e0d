/*
 * Parcelable record for the identity fields shared by web API objects: a map of external links
 * plus href, id, type and uri. Its protected Parcel constructor and writeToParcel fix the field
 * order, so code that extends the Parcel layout must read and write these fields first, in this
 * order.
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class SpotifyObject implements Parcelable {

    public Map<String, String> external_urls;
    public String href;
    public String id;
    public String type;
    public String uri;

    public SpotifyObject() { }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The map is written first, so the constructor must read it first as well; adding a field
        // means inserting it at the same position on both sides.
        dest.writeMap(this.external_urls);
        dest.writeString(this.href);
        dest.writeString(this.id);
        dest.writeString(this.type);
        dest.writeString(this.uri);
    }

    protected SpotifyObject(Parcel in) {
        // readHashMap returns a raw HashMap; String keys and values are built-in Parcel types, so
        // no app class loader is needed to read them.
        this.external_urls = in.readHashMap(ClassLoader.getSystemClassLoader());
        this.href = in.readString();
        this.id = in.readString();
        this.type = in.readString();
        this.uri = in.readString();
    }

    public static final Parcelable.Creator<SpotifyObject> CREATOR = new Parcelable.Creator<SpotifyObject>() {
        @Override
        public SpotifyObject createFromParcel(Parcel source) {
            return new SpotifyObject(source);
        }

        @Override
        public SpotifyObject[] newArray(int size) {
            return new SpotifyObject[size];
        }
    };
}
