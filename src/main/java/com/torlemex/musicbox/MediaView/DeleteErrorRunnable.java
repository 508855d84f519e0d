/*
 * Shows a long toast on the UI thread for a failed delete and picks the message by error code.
 * Codes 501 and 714 share the delete_error text, 715 and 999 each have their own pincode text, and
 * any other code shows delete_not_supported.
 */
package com.torlemex.musicbox.MediaView;

import android.widget.Toast;

import com.torlemex.musicbox.R;

class DeleteErrorRunnable implements Runnable {
    final DeleteCallback owner;
    final int error;

    @Override
    public void run() {
        switch(error){
            case 501:
            case 714:
                Toast.makeText(owner.owner.fragment.mainActivity, R.string.delete_error, Toast.LENGTH_LONG).show();
                break;
            case 715:
                Toast.makeText(owner.owner.fragment.mainActivity, R.string.delete_pincode_required, Toast.LENGTH_LONG).show();
                break;
            case 999:
                Toast.makeText(owner.owner.fragment.mainActivity, R.string.delete_failed_pincode, Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(owner.owner.fragment.mainActivity, R.string.delete_not_supported, Toast.LENGTH_LONG).show();
                break;
        }
    }

    DeleteErrorRunnable(DeleteCallback owner, int error) {
        this.owner = owner;
        this.error = error;
    }
}
