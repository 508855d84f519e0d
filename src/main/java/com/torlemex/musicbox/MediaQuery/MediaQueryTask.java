/*
 * Base for tasks that query media items in batches: subclasses implement queryItems, and queryItem
 * wraps one item in a one-element list for it; progressListener stays null unless set.
 */
package com.torlemex.musicbox.MediaQuery;

import com.torlemex.musicbox.MediaView.MediaItem;

import java.util.ArrayList;
import java.util.List;

public abstract class MediaQueryTask {
    protected ProgressListener progressListener = null;

    public interface ProgressListener {
        public void onProgress(int progress);
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    public abstract void queryItems(List<MediaItem> items);

    public void queryItem(MediaItem item) {
        List<MediaItem> items = new ArrayList<MediaItem>();
        items.add(item);
        queryItems(items);
    }

}
