/*
 * Holds an image's url and its optional pixel size and flattens them into a Parcel. The Parcel
 * constructor reads the three fields back in exactly the order writeToParcel writes them, so both
 * must change together.
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Image implements Parcelable {

    public Integer width;
    public Integer height;
    public String url;

    public Image() { }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue is used because width and height are boxed Integers that may be null;
        // writeInt would unbox them and throw on null.
        dest.writeValue(this.width);
        dest.writeValue(this.height);
        dest.writeString(this.url);
    }

    protected Image(Parcel in) {
        this.width = (Integer) in.readValue(Integer.class.getClassLoader());
        this.height = (Integer) in.readValue(Integer.class.getClassLoader());
        this.url = in.readString();
    }

    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel source) {
            return new Image(source);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
