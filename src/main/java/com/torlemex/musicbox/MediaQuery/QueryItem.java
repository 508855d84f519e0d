package com.torlemex.musicbox.MediaQuery;

/**
 * Basic list item with label and count.
 */
public class QueryItem {
    /**
     * count defaults to 0 and label to null until assigned.
     */
    public int count;
    public String label;
}
