/*
 * Holds one editable metadata field: a display label, its value, an optional total, a tag id
 * naming the field, and an optional input hint. A non-null total makes MetadataAdapter show a
 * second number field. The item can be passed through a Parcel, with the five strings written and
 * read in one fixed order, or stored as a Serializable.
 */
package com.torlemex.musicbox.mediaEdit;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class MetadataItem implements Serializable, Parcelable {

    private String label;
    private String value;
    private String total;
    private String tagId;
    private String hint;

    /**
     * total and hint start as null, so such an item gets the single-value row in MetadataAdapter
     * until setTotal stores a non-null total.
     */
    MetadataItem(String label, String value, String tagId) {
        this.total = null;
        this.hint = null;
        this.label = label;
        this.value = value;
        this.tagId = tagId;
    }

    /**
     * Reads the strings in the exact order writeToParcel writes them; changing one order without
     * the other mixes up the fields.
     */
    private MetadataItem(Parcel in) {
        total = null;
        hint = null;
        label = in.readString();
        value = in.readString();
        total = in.readString();
        tagId = in.readString();
        hint = in.readString();
    }

    public String getHint() {
        return hint;
    }

    public String getLabel() {
        return label;
    }

    public String getTagId() {
        return tagId;
    }

    public String getTotal() {
        return total;
    }

    public String getValue() {
        return value;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(value);
        dest.writeString(total);
        dest.writeString(tagId);
        dest.writeString(hint);
    }

    /**
     * Used when a Bundle rebuilds the list that MetadataEditFragment stores under "metadataList".
     */
    public static final Parcelable.Creator<MetadataItem> CREATOR = new Parcelable.Creator<MetadataItem>() {
        @Override
        public MetadataItem createFromParcel(Parcel in) {
            return new MetadataItem(in);
        }

        @Override
        public MetadataItem[] newArray(int size) {
            return new MetadataItem[size];
        }
    };
}
