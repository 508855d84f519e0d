/*
 * Receives the result of a delete query and passes it to the UI thread: success goes to
 * DeleteSuccessRunnable, and a failure goes with its code to DeleteErrorRunnable. lastItem records
 * whether the grid held a single item when the delete started.
 */
package com.torlemex.musicbox.MediaView;

import android.util.Log;

import com.torlemex.musicbox.MediaQuery.QueryCallback;

class DeleteCallback implements QueryCallback {
    final DeleteItemRunnable owner;
    final boolean lastItem;

    @Override
    public void onError(int error, String errorMsg) {
        Log.d("MediaGridFragment", "Error deleting " + owner.item.getParentId());
        owner.fragment.mainActivity.runOnUiThread(new DeleteErrorRunnable(this, error));
    }

    @Override
    public void onResult(String res) {
        Log.d("MediaGridFragment", owner.item.getParentId() + " deleted");
        owner.fragment.mainActivity.runOnUiThread(new DeleteSuccessRunnable(this));
    }

    DeleteCallback(DeleteItemRunnable owner, boolean lastItem) {
        this.owner = owner;
        this.lastItem = lastItem;
    }
}
