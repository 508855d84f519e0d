/*
 * Extends the parcelable user profile with account details (birthdate, country, email and product)
 * that sit after the parent's fields in the Parcel. CREATOR rebuilds a PrivateUser through the
 * protected Parcel constructor, which reads the parent part first.
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PrivateUser extends UserProfile {

    public String birthdate;
    public String country;
    public String email;
    public String product;

    public PrivateUser() { }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent writes first here and super(in) reads first below, so both sides walk the
        // stream in the same order; reordering either side would shift every string read after it.
        super.writeToParcel(dest, flags);
        dest.writeString(this.birthdate);
        dest.writeString(this.country);
        dest.writeString(this.email);
        dest.writeString(this.product);
    }

    protected PrivateUser(Parcel in) {
        super(in);
        this.birthdate = in.readString();
        this.country = in.readString();
        this.email = in.readString();
        this.product = in.readString();
    }

    /**
     * Declared here so that unparceling yields a PrivateUser built by the constructor above,
     * including the four extra strings.
     */
    public static final Parcelable.Creator<PrivateUser> CREATOR = new Parcelable.Creator<PrivateUser>() {
        @Override
        public PrivateUser createFromParcel(Parcel source) {
            return new PrivateUser(source);
        }

        @Override
        public PrivateUser[] newArray(int size) {
            return new PrivateUser[size];
        }
    };

}
