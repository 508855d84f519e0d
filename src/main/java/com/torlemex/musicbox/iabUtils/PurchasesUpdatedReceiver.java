/*
 * Broadcast receiver that ignores the intent's contents and passes each broadcast it receives to
 * the Listener given at construction, doing nothing when that listener is null;
 * ACTION_PURCHASES_UPDATED holds an action name.
 */
package com.torlemex.musicbox.iabUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PurchasesUpdatedReceiver extends BroadcastReceiver {
    public interface Listener {
        void onPurchasesUpdated();
    }
    public static final String ACTION_PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";

    private final Listener listener;

    public PurchasesUpdatedReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (this.listener != null) {
            listener.onPurchasesUpdated();
        }
    }
}
