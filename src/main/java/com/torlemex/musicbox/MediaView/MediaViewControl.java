/*
 * Lets a child view drive the host's view-mode toggle: it sets the current mode (hidden, grid or
 * list), reads it back, and registers a listener that hears of mode changes.
 */
package com.torlemex.musicbox.MediaView;

public interface MediaViewControl {
    public final static int LIST_TYPE_HIDDEN = 0;
    public final static int LIST_TYPE_GRID = 1;
    public final static int LIST_TYPE_LIST = 2;

    public void setListType(int type);
    public void setListTypeListener(ListTypeListener l);
    public int getListType();

    public interface ListTypeListener {
        void onListTypeChanged(int newListType);
    }
}
