/*
 * Holds the numeric id shared by the types that extend it, such as Playlist and Track2, and makes
 * them Java-serializable through that base.
 */
package com.torlemex.musicbox.externalServices.Tidal.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseEntity implements Serializable {

    private final static long serialVersionUID = 1L;
    @Expose
    @SerializedName("id")
    Integer id;


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
