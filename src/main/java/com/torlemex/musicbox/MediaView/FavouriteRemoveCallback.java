/*
 * When a favourite removal succeeds, posts FavouriteRemovedRunnable to the UI thread. The boolean
 * given to the constructor decides whether that runnable reloads the grid or only shows a toast.
 */
package com.torlemex.musicbox.MediaView;

import com.torlemex.musicbox.MediaQuery.QueryCallback;

class FavouriteRemoveCallback implements QueryCallback {
    final MenuItemClickListener owner;
    final boolean tidalFavourite;

    @Override
    public void onError(int error, String errorMsg) {

    }

    @Override
    public void onResult(String res) {
        owner.fragment.mainActivity.runOnUiThread(new FavouriteRemovedRunnable(this));
    }

    FavouriteRemoveCallback(MenuItemClickListener owner, boolean tidalFavourite) {
        this.owner = owner;
        this.tidalFavourite = tidalFavourite;
    }
}
