/*
 * Runs on a worker thread and starts the delete for one item. It skips a null item, an item with
 * no id, and a grid with no search handler, and it notes whether the item is the only one in the
 * grid.
 */
package com.torlemex.musicbox.MediaView;

class DeleteItemRunnable implements Runnable {
    final MediaGridFragment fragment;
    final MediaItem item;

    @Override
    public void run() {
        boolean lastItem;

        if (item != null && item.getItemId() != null) {
            if(fragment.search != null){
                lastItem = fragment.items.size() == 1;
                fragment.search.deleteItem(item, new DeleteCallback(this, lastItem));
            }
        }
    }

    DeleteItemRunnable(MediaGridFragment fragment, MediaItem item) {
        this.fragment = fragment;
        this.item = item;
    }
}
