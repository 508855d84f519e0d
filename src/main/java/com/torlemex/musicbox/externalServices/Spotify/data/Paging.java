/*
 * Parcelable, so a page can travel in a Bundle or Intent. writeToParcel and the Parcel constructor
 * handle the seven fields in the same order, and that order must stay matched when a field is
 * added or moved.
 */
package com.torlemex.musicbox.externalServices.Spotify.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a list: the items from offset, and the total there is.
 */
public class Paging<T> implements Parcelable {
    public String href;
    public List<T> items;
    public int limit;
    public String next;
    public int offset;
    public String previous;
    public int total;

    /**
     * Declared explicitly because adding the Parcel constructor removes the implicit no-arg one.
     */
    public Paging() { }

    @Override
    public int describeContents() {
        // Returns 0 because the page holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.href);
        // Parcel.writeList writes each item by its runtime type, so items must be values a Parcel
        // can write, such as Parcelable or String, or writing throws.
        dest.writeList(this.items);
        dest.writeInt(this.limit);
        dest.writeString(this.next);
        dest.writeInt(this.offset);
        dest.writeString(this.previous);
        dest.writeInt(this.total);
    }

    protected Paging(Parcel in) {
        this.href = in.readString();
        // Filled in place by readList, so items is always a fresh ArrayList after unparcelling.
        this.items = new ArrayList<T>();
        // Paging's own class loader is used to find the item classes while reading.
        in.readList(this.items, Paging.class.getClassLoader());
        this.limit = in.readInt();
        this.next = in.readString();
        this.offset = in.readInt();
        this.previous = in.readString();
        this.total = in.readInt();
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild a Paging from a Parcel.
     */
    public static final Parcelable.Creator<Paging> CREATOR = new Parcelable.Creator<Paging>() {
        @Override
        public Paging createFromParcel(Parcel source) {
            return new Paging(source);
        }

        @Override
        public Paging[] newArray(int size) {
            return new Paging[size];
        }
    };
}
