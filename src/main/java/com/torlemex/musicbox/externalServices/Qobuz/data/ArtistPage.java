package com.torlemex.musicbox.externalServices.Qobuz.data;

import java.util.List;

/**
 * One page of artists. items starts as null, while limit, offset and total are ints that read 0
 * when never set. An unset page therefore differs from an empty one only in items.
 */
public class ArtistPage {
    @s0.a_2
    @s0.c_2("items")
    private List<Artist> items = null;

    @s0.a_2
    @s0.c_2("limit")
    private int limit;

    @s0.a_2
    @s0.c_2("offset")
    private int offset;

    @s0.a_2
    @s0.c_2("total")
    private int total;

    public List<Artist> getItems() {
        return items;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    public int getTotal() {
        return total;
    }

    public void setItems(List<Artist> items) {
        this.items = items;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
