// Stand-in for the in-app billing helper (Google Play billing is not served): it sets up, lists
// the products it is asked about with nothing bought, and every purchase shows the store's
// refusal and answers unpaid.
package com.torlemex.musicbox.iabUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.torlemex.musicbox.R;

import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final String[] RESPONSE_DESC = {
            "0:OK", "1:User Canceled", "2:Unknown", "3:Billing Unavailable", "4:Item unavailable",
            "5:Developer Error", "6:Error", "7:Item Already Owned", "8:Item not owned" };

    public interface SetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }
    public interface PurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase purchase); }
    public interface ConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) { super(message); }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed;

    /**
     * The context and key are ignored in this stub; the library's helper keeps them to bind the
     * billing service and check purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final SetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() { listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")); }
        });
    }

    /** The store lists the SKUs it is asked about, named by their SKU and unpriced; nothing has been bought. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        final Inventory inventory = new Inventory();
        if (querySkuDetails && moreItemSkus != null)
            for (String sku : moreItemSkus)
                inventory.addSkuDetails(new Purchase2("inapp", sku, sku, ""));
        post(new Runnable() {
            @Override
            public void run() { listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory); }
        });
    }

    public void requeryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    /** The store shows its refusal; once that is closed, the purchase answers unpaid. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final PurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        new AlertDialog.Builder(activity).setTitle(sku).setMessage(R.string.iab_storeRefused)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        post(new Runnable() {
                            @Override
                            public void run() { listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null), null); }
                        });
                    }
                }).show();
    }

    public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) throws IabAsyncInProgressException {
        post(new Runnable() {
            @Override
            public void run() { listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null)); }
        });
    }

    /**
     * This stub always returns false; the library's helper returns true and handles the purchase
     * result for its own request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * This stub only silences pending callbacks; the library's helper also unbinds its service and
     * throws on later calls.
     */
    public void dispose() {
        disposed = true;
    }

    private void post(final Runnable callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) callback.run();
            }
        });
    }

    /**
     * Negative helper error codes get only "code:Unknown" in this stub, while the library's helper
     * has its own messages for them.
     */
    public static String getResponseDesc(int code) {
        return code >= 0 && code < RESPONSE_DESC.length ? RESPONSE_DESC[code] : code + ":Unknown";
    }
}
