/*
 * After a removal, entries flagged by the callback reload the whole grid through refresh, so the
 * removed entry drops out of the listing. All other entries get a toast: channel_unsubscribed for
 * channels and removed_from_favourites for everything else.
 */
package com.torlemex.musicbox.MediaView;

import android.widget.Toast;

import com.torlemex.musicbox.R;

class FavouriteRemovedRunnable implements Runnable {
    final FavouriteRemoveCallback owner;

    @Override
    public void run() {
        if(owner.tidalFavourite) {
            owner.owner.fragment.refresh();
        } else {
            int stringId;
            if(owner.owner.item instanceof ChannelItem)
                stringId = R.string.channel_unsubscribed;
            else
                stringId = R.string.removed_from_favourites;
            Toast.makeText(owner.owner.
                    fragment.context, stringId, Toast.LENGTH_LONG).show();
        }
    }


    FavouriteRemovedRunnable(FavouriteRemoveCallback owner) {
        this.owner = owner;
    }
}
