package com.torlemex.musicbox.inAppBilling;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.dialogs.MessageDialog;
import com.torlemex.musicbox.iabUtils.IabHelper;
import com.torlemex.musicbox.iabUtils.IabResult;
import com.torlemex.musicbox.iabUtils.Inventory;
import com.torlemex.musicbox.iabUtils.Purchase;
import com.torlemex.musicbox.iabUtils.Purchase2;
import com.torlemex.musicbox.iabUtils.PurchasesUpdatedReceiver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public class InAppBillingManager implements PurchasesUpdatedReceiver.Listener {

    private static final String LOG_TAG ="InAppBilling";
    private static final int REQUEST_CODE = 50670;
    private static int credit = 0;          //Persistent
    private static boolean haveBoughtCredits = false;
    private static final String SKUS[] = {"tracks25", "tracks100", "tracks500"};

    private IabHelper iabHelper;    //This is where we make most of the requests
    private PurchasesUpdatedReceiver broadcastReceiver;
    private Context context;
    private MainActivity activity;
    private ArrayList<ProductInfo> productList = new ArrayList<>(SKUS.length);
    private ArrayList<String> devPayloads = null;   //Outstanding purchases waiting to be consumed

    public InAppBillingManager(MainActivity act, Context ctx) {
        Log.v(LOG_TAG, "InAppBilling creator");

        activity = act;
        context = ctx;

        //Restore credit and previous payloads, in case we get killed part way through
        saveOrRestoreCredit(false, false, ctx);
        saveOrRestorePayloads(false);
        Log.v(LOG_TAG, "InAppBilling: credit " + credit + ", haveBoughtCredits " + haveBoughtCredits);

        //Grab our Google Play public key
        String key = buildPublicKey();

        //Create IAB helper
        Log.d(LOG_TAG, "InAppBilling: Creating IAB helper.");
        iabHelper = new IabHelper(context, key);
        iabHelper.enableDebugLogging(false); //Set debug logging off

        //Start setup. This is asynchronous and the below callback will be executed when it is complete
        Log.d(LOG_TAG, "InAppBilling: Starting IAB setup.");
        iabHelper.startSetup(new IabHelper.SetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(LOG_TAG, "onIabSetupFinished: IAB setup finished.");
                if (!result.isSuccess()) {
                    if (activity != null){
                        final String message = result.getMessage();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //Error opening IAB - give user whatever information we can
                                MessageDialog errorDialogFragment = MessageDialog.newInstance();
                                Bundle args = new Bundle();
                                args.putString("dlgTitle", context.getResources().getString(R.string.iab_error));
                                args.putString("dlgMessage", message);
                                errorDialogFragment.setArguments(args);
                                errorDialogFragment.show(activity.getSupportFragmentManager(), "in_app_billing_error");
                            }
                        });
                    }
                    Log.e(LOG_TAG, "onIabSetupFinished: Problem setting up in-app billing: " + result);
                    return;
                }

                //If we've been disposed of in the meantime (ie. activity destroyed), quit.
                if (iabHelper == null) return;

                //IAB is good to go ...
                //Register a broadcast receiver to listen for other purchase events
                broadcastReceiver = new PurchasesUpdatedReceiver(InAppBillingManager.this);
                IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                context.registerReceiver(broadcastReceiver, intentFilter);

                //Get all details about the products we offer (should be 3 track credit packs, ie. 25/100/500 etc). Continue via
                //the following listener when done.
                Log.d(LOG_TAG, "onIabSetupFinished: Setup successful. Querying inventory.");
                try {
                    //Query product details for our SKUs along with the inventory
                    ArrayList<String> additionalSkuList = new ArrayList<>(Arrays.asList(SKUS));
                    iabHelper.queryInventoryAsync(true, additionalSkuList, null, inventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.e(LOG_TAG, "onIabSetupFinished: Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    public synchronized static void updateCredit(int adjustment, Context ctx) {
        if (adjustment == 0) return;

        //Reload the stored credit before applying the adjustment
        if (adjustment == -1) saveOrRestoreCredit(false, false, ctx);

        //Special code to clear credit to 0
        if (adjustment == -99) {
            Log.d("InAppBilling", "updateCredit: Clearing credit to 0 and clearing haveBoughtCredits");
            credit = 0;
            haveBoughtCredits = false;
        }
        else
            credit += adjustment;

        //Shouldn't be possible to get negative credit
        if (credit < 0) {
            Log.w(LOG_TAG, "credit " + credit + " adjusted by " + adjustment + ", setting to 0");
            credit = 0;
        }

        Log.i(LOG_TAG, "credit " + credit + " adjusted by " + adjustment);
        //A positive adjustment sets the 'haveBought' flag
        //Don't save credit when clearing
        if (adjustment != -99)
            saveOrRestoreCredit(true, ((adjustment > 0) ? true : false), ctx);
    }

    //Takes a credit a track when the stored credit covers them all; false leaves it as it is
    public synchronized static boolean spendCredit(int tracks, Context ctx) {
        saveOrRestoreCredit(false, false, ctx);
        if (credit < tracks) return false;
        updateCredit(-tracks, ctx);
        return true;
    }

    private boolean verifyDevPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        if (payload == null) {
            Log.e(LOG_TAG, "checkDevPayload: payload is null, purchase " + p);
            return false;
        }

        if (payload.isEmpty()) {
            Log.w(LOG_TAG, "checkDevPayload: Assuming promo code");
            return true;
        }

        //Otherwise, check payload against our list of outstanding ones
        return devPayloads.contains(payload);
    }

    private String buildPublicKey() {
        //The key is stored XORed with a second byte array
        byte[] googlePlayKey = new byte[392]; // placeholder key bytes
        byte[] hackField = new byte[392];     // placeholder mask bytes

        String s = "";

        for (int i=0; i<googlePlayKey.length; i++){
            s += (char)(googlePlayKey[i] ^ hackField[(i+48)%hackField.length]);
        }
        return s;
    }

    private synchronized void updateDevPayload(String payload, boolean add) {
        //Add or remove this payload
        if (add) devPayloads.add(payload);
        else devPayloads.remove(payload);

        //Commit the updated list
        saveOrRestorePayloads(true);
    }

    private void logByteArray(byte[] array) {
        int length = array.length;

        Log.d(LOG_TAG, "printByteArray: printing " + length + " bytes");

        String s = "";
        for(int i=0; i<length; i++) {
            s += String.format(" (byte)0x%02X", array[i]);
            if (i<(length-1)) s += ",";
            if ((i%8) == 7) {
                Log.d(LOG_TAG, s);
                s = "";
            }
        }

        if (!s.isEmpty()) Log.d(LOG_TAG, s);
    }

    private String stripAppName(String title) {
        String appNameFragment = " (" + context.getString(R.string.app_name) + ")";
        if (title.endsWith(appNameFragment))
            return title.replace(appNameFragment, "");
        else
            return title;
    }

    /* Credit and the haveBoughtCredits flag are stored among random bytes, XORed with a mask.
     */
    private synchronized static void saveOrRestoreCredit(boolean save, boolean toggleBoughtCredits, Context ctx) {
        //Mask must stay the same once credit has been stored
        byte[] mask = new byte[64]; // placeholder mask bytes
        byte[] array;
        int credit2;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (save) {
            Random random = new Random();
            byte[] array2 = new byte[mask.length];
            random.nextBytes(array2);
            credit2 = credit;
            array2[37] = (byte)(credit2 & 0xff);
            array2[14] = (byte)((credit2>>8) & 0xff);
            array2[44] = (byte)((credit2>>16) & 0xff);
            array2[3] = (byte)((credit2>>24) & 0xff);
            if (toggleBoughtCredits || haveBoughtCredits) {
                array2[59] = (byte)0xC5;
                array2[7] = (byte)0xE2;
                array2[23] = (byte)0x4D;
                array2[42] = (byte)0x3C;
                haveBoughtCredits = true;
            }

            array = new byte[array2.length];
            for (int i=0; i<array.length; i++) {
                array[i] = (byte)(array2[i] ^ mask[(i+38)%mask.length]);   //+38 just randomises the offset
            }

            String s = "";
            for (int i=0; i<array.length; i++) {
                s += (char)array[i];
            }

            prefs.edit().putString("convert1", s).apply();
        }
        else {
            //Check if we have any records
            String s = prefs.getString("convert1", null);

            if (s == null) {
                credit = 0;
            }
            else {
                if (s.length() != mask.length) {
                    Log.e(LOG_TAG, "saveRestoreCredit: Bad credit length - setting credit to 0");
                    credit = 0;
                }
                else{
                    array = new byte[mask.length];
                    for (int i=0; i<array.length; i++) {
                        array[i] = (byte) s.charAt(i);
                    }

                    byte[] array2 = new byte[array.length];
                    for (int i=0; i<array.length; i++) {
                        array2[i] = (byte)(array[i] ^ mask[(i+38)%mask.length]);
                    }

                    credit = ((array2[3] & 0xff) << 24) | ((array2[44] & 0xff) << 16) | ((array2[14] & 0xff) << 8) | (array2[37] & 0xff);
                    if (array2[59] == (byte)0xC5 && array2[7] == (byte)0xE2 && array2[23] == 0x4D && array2[42] == 0x3C)
                        haveBoughtCredits = true;
                }
            }
        }
    }

    private void saveOrRestorePayloads(boolean save) {
        //Mask must stay the same once payloads have been stored
        byte[] mask = new byte[64]; // placeholder mask bytes

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String s = "";
        if (save) {
            Set<String> set = new HashSet<>();

            if (devPayloads != null) {
                int length = devPayloads.size();
                if (length > 20) Log.w(LOG_TAG, "saveRestorePayload: " + length + " devPayloads is high!");
                if (length > 100) {
                    Log.w(LOG_TAG, "saveRestorePayload: " + length + " devPayloads - cutting to 100");
                    length = 100;
                }

                for (int i = 0; i < length; i++) {
                    String payload = devPayloads.get(i);
                    s = String.format(Locale.UK, "%03d", i) + payload;

                    String s2 = "";
                    for (int j=0; j<s.length(); j++) {
                        s2 += (char)(((byte)s.charAt(j)) ^ mask[(j+33)%mask.length]);
                    }

                    set.add(s2);
                }
            }

            prefs.edit().putStringSet("convert2", set).apply();
        }
        else {
            Set<String> set = prefs.getStringSet("convert2", null);
            if (set != null) {
                SparseArray<String> array = new SparseArray<>(set.size());
                for (String entry : set) {
                    s = "";
                    for (int j=0; j<entry.length(); j++) {
                        s += (char)(((byte)entry.charAt(j)) ^ mask[(j+33)%mask.length]);
                    }
                    try {
                        array.put(Integer.parseInt(s.substring(0, 3)), s.substring(3));
                    }
                    catch (Exception e) {
                        Log.e(LOG_TAG, "saveRestorePayload exception: " + e.getMessage());
                    }
                }

                devPayloads = new ArrayList<>();
                for (int i=0; i<array.size(); i++)
                    devPayloads.add(array.valueAt(i));
            }
            else
                devPayloads = new ArrayList<>();
        }
    }

    //Called when we receive a broadcast of updated purchases; queries the inventory again.
    @Override
    public void onPurchasesUpdated() {
        Log.d(LOG_TAG, "receivedBroadcast: Received broadcast. Querying inventory.");
        try {
            iabHelper.requeryInventoryAsync(inventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(LOG_TAG, "receivedBroadcast: Error querying inventory. Another async operation in progress.");
        }
    }

    //Called when we're done with this class
    public void dispose() {
        Log.v(LOG_TAG, "dispose");
        if (broadcastReceiver != null)
            context.unregisterReceiver(broadcastReceiver);

        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch (Exception e) {
                Log.e(LOG_TAG, "dispose exception: " + e.getMessage());
            }
            iabHelper = null;
        }
    }

    //Returns strings describing each track credit pack's title and price, or null if there are none
    public String[] getProductLabels() {
        int length = productList.size();
        String[] products = null;

        if (length > 0) {
            products = new String[length];
            for(int i=0; i<length; i++) {
                products[i] = String.format(Locale.UK, "%-15s %s", productList.get(i).title, productList.get(i).price);
            }
        }

        return products;
    }

    //Called in activity onActivityResult() to allow us to process purchases
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return (iabHelper == null) ? false : iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    //Initiates a purchase of a (0,1,2) track credit pack, which will result in a new window being popped up
    public void purchaseCredit(int itemNo) {
        String sku;

        if (itemNo < 0 || itemNo >= productList.size()) {
            Log.e(LOG_TAG, "purchaseCredit: itemNo " + itemNo + " is out of range.");
            return;
        }

        sku = productList.get(itemNo).sku;

        //Create a payload of 64 printable characters. This is so we can check the authenticity of payments.
        Random random = new SecureRandom();
        String payload = "";
        for(int i=0; i<64; i++) {
            payload += (char) (33+random.nextInt(94));
        }

        updateDevPayload(payload, true);

        Log.d(LOG_TAG, "purchaseCredit: " + sku);
        try {
            iabHelper.launchPurchaseFlow(activity, sku, REQUEST_CODE, purchaseListener, payload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(LOG_TAG, "purchaseCredit: Error launching purchase flow. Another async operation in progress.");
        }
    }

    public int getCredit() {
        return credit;
    }
    public boolean getHaveBoughtCredits() {
        return haveBoughtCredits;
    }

    //Listener called when we try to purchase an item. This occurs after the billing window closes. Once this happens we can consume the purchase so that it can be purchased again
    private IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(LOG_TAG, "onIabPurchaseFinished: " + result + ", purchase: " + purchase);

            if (iabHelper == null) return;

            if (result.isFailure()) {
                Log.e(LOG_TAG, "onIabPurchaseFinished error: " + result);
                return;
            }

            //Payload not recognised - leave it in the outstanding list
            if (!verifyDevPayload(purchase)) {
                Log.e(LOG_TAG, "onIabPurchaseFinished: payload verification failed");
                return;
            }

            Log.d(LOG_TAG, "onIabPurchaseFinished: Purchase successful.");
            boolean match = false;

            for (ProductInfo pi : productList) {
                if (pi.sku.equals(purchase.getSku())) {
                    match = true;
                    break;
                }
            }

            if (match) {
                Log.d(LOG_TAG, "onIabPurchaseFinished: Purchase of " + purchase.getSku() + ". Starting consumption");
                try {
                    iabHelper.consumeAsync(purchase, consumeListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.e(LOG_TAG, "onIabPurchaseFinished: Error starting consumption. Another async operation in progress.");
                }
            } else
                Log.e(LOG_TAG, "onIabPurchaseFinished: " + purchase.getSku() + " is not a recognised SKU");
        }
    };

    //Called when we complete an operation that queries the inventory of purchases
    private IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(LOG_TAG, "Query inventory finished.");

            if (iabHelper == null) return;

            if (result.isFailure()) {
                Log.e(LOG_TAG, "onQueryInventoryFinished: Failed to query inventory: " + result);
                return;
            }

            Log.d(LOG_TAG, "onQueryInventoryFinished: Query inventory was successful.");

            //Build the product list if we haven't done so already, so we have the product titles and prices.
            if (productList.isEmpty()) {
                Log.d(LOG_TAG, "onQueryInventoryFinished: Building productList from inventory");
                for(String sku : SKUS) {
                    if (inventory.hasSkuDetails(sku)) {
                        Purchase2 sd = inventory.getSkuDetails(sku);
                        ProductInfo pi = new ProductInfo();
                        pi.sku = sku;
                        pi.title = stripAppName(sd.getTitle());
                        pi.price = sd.getPrice();
                        productList.add(pi);
                        Log.d(LOG_TAG, "onQueryInventoryFinished: Adding product " + pi.sku + ", " + pi.title + ", " + pi.price);
                    }
                    else
                        Log.e(LOG_TAG,"onQueryInventoryFinished: Didin't find SKU " + sku);
                }
            }

            //Consume any owned purchases whose payload we recognise; credit is granted when the consumption callback comes through.
            Log.d(LOG_TAG, "onQueryInventoryFinished: Checking for any owned products");
            for(String sku : SKUS) {
                Purchase p = inventory.getPurchase(sku);
                if (p != null && verifyDevPayload(p)) {
                    Log.d(LOG_TAG, "onQueryInventoryFinished: Found " + sku + ". Consuming it.");
                    try {
                        iabHelper.consumeAsync(inventory.getPurchase(sku), consumeListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        Log.e(LOG_TAG, "onQueryInventoryFinished: Another async operation in progress.");
                    }
                }
            }
        }
    };

    //Called when we consume a purchase. If the result is ok, we can grant the user any credit that is owed
    private IabHelper.ConsumeFinishedListener consumeListener = new IabHelper.ConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(LOG_TAG, "onConsumeFinished: Purchase: " + purchase + ", result: " + result);

            if (iabHelper == null) return;

            if (result.isSuccess()) {
                int adjustment = 0;

                String sku = purchase.getSku();

                if (SKUS[0].equals(sku))
                    adjustment = 25;
                else if (SKUS[1].equals(sku))
                    adjustment = 100;
                else if (SKUS[2].equals(sku))
                    adjustment = 500;
                else
                    Log.e(LOG_TAG, "onConsumeFinished: " + sku + " doesn't match our list");

                //We've consumed this one, so remove the payload
                updateDevPayload(purchase.getDeveloperPayload(), false);

                Log.d(LOG_TAG, "onConsumeFinished: Successful. Provisioning " + adjustment + " track credits");
                if (adjustment > 0) {
                    updateCredit(adjustment, context);
                }
            } else {
                //Leave the payload outstanding, so the purchase can be consumed on a later inventory query.
                Log.e(LOG_TAG, "onConsumeFinished error: " + result);
            }

        }
    };

    //Class that holds our inventory details as reported by Google Play
    private class ProductInfo {
        String sku;
        String title;
        String price;
    }
}
