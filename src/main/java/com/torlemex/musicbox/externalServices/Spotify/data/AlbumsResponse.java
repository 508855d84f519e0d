/*
 * Wraps one paged album result so it can cross Android component boundaries in a Parcel.
 * writeToParcel and the Parcel constructor must handle the single albums field the same way, and
 * CREATOR is how the platform rebuilds the object.
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

import android.os.Parcel;
import android.os.Parcelable;

public class AlbumsResponse implements Parcelable {

    public Paging<Album2> albums;

    public AlbumsResponse() { }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.albums, 0);
    }

    protected AlbumsResponse(Parcel in) {
        // Paging's class loader lets the nested Parcelable be found and rebuilt; a null albums
        // written by writeParcelable comes back as null.
        this.albums = in.readParcelable(Paging.class.getClassLoader());
    }

    public static final Parcelable.Creator<AlbumsResponse> CREATOR = new Parcelable.Creator<AlbumsResponse>() {
        @Override
        public AlbumsResponse createFromParcel(Parcel source) {
            return new AlbumsResponse(source);
        }

        @Override
        public AlbumsResponse[] newArray(int size) {
            return new AlbumsResponse[size];
        }
    };
}
