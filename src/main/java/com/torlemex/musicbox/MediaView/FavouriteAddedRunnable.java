/*
 * Shows a long toast confirming the add: channel items get the channel_subscribed message and
 * every other item type gets added_to_favourites.
 */
package com.torlemex.musicbox.MediaView;

import android.widget.Toast;

import com.torlemex.musicbox.R;

class FavouriteAddedRunnable implements Runnable {
    final FavouriteAddCallback owner;

    @Override
    public void run() {
        int stringId;
        if(owner.owner.item instanceof ChannelItem)
            stringId = R.string.channel_subscribed;
        else
            stringId = R.string.added_to_favourites;
        Toast.makeText(owner.owner.
                fragment.context, stringId, Toast.LENGTH_LONG).show();
    }

    FavouriteAddedRunnable(FavouriteAddCallback owner) {
        this.owner = owner;
    }
}
