/*
 * Updates the grid on the UI thread after a successful delete by removing the item from the shared
 * items list and telling the adapter.
 */
package com.torlemex.musicbox.MediaView;

import android.content.res.Resources;

import com.torlemex.musicbox.R;

class DeleteSuccessRunnable implements Runnable {
    final DeleteCallback owner;

    @Override
    public void run() {
        // When the grid held only this item, a tab that is not at its root goes back one screen.
        // At the root, the error text shows entry 6 of search_error_strings instead.
        if(owner.lastItem) {
            if (!owner.owner.fragment.mainActivity.isCurrentTabAtRoot())
                owner.owner.fragment.mainActivity.onBackPressed();
            else {
                Resources res = owner.owner.fragment.context.getResources();
                String[] errorStrings = res.getStringArray(R.array.search_error_strings);
                String errorMsg = errorStrings[6];
                owner.owner.fragment.errorText.setText(errorMsg);
            }
        }

        owner.owner.fragment.items.remove(owner.owner.item);
        owner.owner.fragment.adapter.notifyDataSetChanged();

    }

    DeleteSuccessRunnable(DeleteCallback owner) {
        this.owner = owner;
    }
}
