/*
 * When a favourite add succeeds, posts FavouriteAddedRunnable to the UI thread so the confirmation
 * toast is raised from the main thread.
 */
package com.torlemex.musicbox.MediaView;

import com.torlemex.musicbox.MediaQuery.QueryCallback;

class FavouriteAddCallback implements QueryCallback {
    final MenuItemClickListener owner;

    @Override
    public void onError(int error, String errorMsg) {

    }

    @Override
    public void onResult(String res) {
        owner.fragment.mainActivity.runOnUiThread(new FavouriteAddedRunnable(this));
    }

    FavouriteAddCallback(MenuItemClickListener owner) {
        this.owner = owner;
    }
}
