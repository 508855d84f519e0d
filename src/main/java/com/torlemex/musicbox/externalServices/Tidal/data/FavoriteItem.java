package com.torlemex.musicbox.externalServices.Tidal.data;

public class FavoriteItem {

    @s0.a_2
    @s0.c_2("created")
    private String created;
    /**
     * Typed as Album, so this class only ever holds an Album; created is kept as an unparsed
     * string.
     */
    @s0.a_2
    @s0.c_2("item")
    private Album item;

    public String getCreated() {
        return created;
    }

    public Album getItem() {
        return item;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setItem(Album item) {
        this.item = item;
    }

}
