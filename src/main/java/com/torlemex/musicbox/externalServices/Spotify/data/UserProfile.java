/*
 * Spotify user as playlists and their entries name it. It extends SpotifyObject's parcel form by
 * appending display_name and images after the superclass fields. The Parcel constructor reads them
 * back in that same order after super(in).
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class UserProfile extends SpotifyObject {
    public String display_name;
    public List<Image> images;

    public UserProfile() { }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Runs first so the superclass fields come first, matching the super(in) call in the
        // Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(this.display_name);
        // writeTypedList pairs with createTypedArrayList and Image.CREATOR; a null list is written
        // as null and read back as null.
        dest.writeTypedList(this.images);
    }

    protected UserProfile(Parcel in) {
        super(in);
        this.display_name = in.readString();
        this.images = in.createTypedArrayList(Image.CREATOR);
    }

    /**
     * Android looks up this static field to rebuild a UserProfile from a Parcel.
     */
    public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel source) {
            return new UserProfile(source);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };
}
