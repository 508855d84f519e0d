/*
 * Runs a Google Play license check as soon as it is constructed and reports the outcome to the
 * IxdavanManager singleton through setDebugNoMatchFlag. The flag is set to false when access is
 * allowed, and to true on an application error, a refusal the user does not retry, or a declined
 * dialog. LicenseChecker calls back into the inner LicenseResultHandler. Its error and refusal
 * paths post dialogs through the handler created here, and the refusal dialog reports back through
 * onResult because this manager is its listener. The retryAllowed field carries the kind of
 * refusal from dontAllow to onResult, where it decides whether the yes button reruns the check or
 * opens the store page.
 */
package com.torlemex.musicbox.googleLicensing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.torlemex.musicbox.Ixdavan.IxdavanManager;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.dialogs.MessageDialog;
import com.torlemex.musicbox.dialogs.YesNoDialog;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class LicenseManager implements YesNoDialog.YesNoListener {

    private static final String LOG_TAG = "GoogleLicensing";

    // Public key of the app for the licensing service.
    private static final String PUBLIC_KEY =
    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsIka/0yw2IBD8qOaCGDwDrO" +
    "MBraGovduqfjFBIwH5gFgMPtaO9w7q+qdcy5GaBiHYlLgRuQ5Oj8vT9bj6Z511kB5aTHzLQ" +
    "oInSYazFBS1zxmtSMC/cam8BbuagBRFzFn0yYPu5azCyMlbXkpuEVNcwHzYFiW54spiD/Ek" +
    "Doh2oNFNHC7HN9a/ZPcyw+iujOi/693jtZ+uwSD8W3G8ALQj2KrMi3j1jKGpbTaV2cfIP0b" +
    "EFaERScP8CkuNxbSVevqy8Mn++ptiqOL3oXYmZcWoU9CkQgWzR18zPSD/Edf2FzJfAxbjTW" +
    "ybsoBfq/uBHzxZbr4xCakp6vqdfI03yO1PQIDAQAB";

    // Placeholder salt; supply 20 random bytes.
    private static final byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0
    };

    private MainActivity activity;
    private Context context;
    /**
     * Lets the posted Runnable in the inner class hand this manager to the dialog as its listener.
     */
    private LicenseManager owner;
    /**
     * Created on the constructing thread, so that thread needs a Looper, and all posted dialog
     * work runs on it.
     */
    private Handler handler;
    private static int checkCount = 0;
    private LicenseChecker checker;
    private LicenseCheckerCallback callback;
    /**
     * Written by each dontAllow call before its dialog is posted, and read in onResult when the
     * user answers yes; false until the first refusal.
     */
    private boolean retryAllowed = false;

    public LicenseManager(MainActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
        this.owner = this;
        handler = new Handler();

        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Library calls this when it's done.
        callback = new LicenseResultHandler();
        // Construct the LicenseChecker with a Policy.
        checker = new LicenseChecker(
                context,
                new ServerManagedPolicy(
                        context,
                        new AESObfuscator(
                                SALT,
                                context.getPackageName(),
                                deviceId
                        )
                ),
                PUBLIC_KEY
        );
        // The check starts at once, so the handler, callback and checker must all be assigned
        // before this call; the outcome arrives later through LicenseResultHandler.
        checkLicense();
    }

    /**
     * Answer from the YesNoDialog that dontAllow shows; the no button gives false and the yes
     * button gives true, and cookie is not used here.
     */
    @Override
    public void onResult(boolean result, final String cookie) {
        if (!result) {
            // dialog declined
            IxdavanManager.getInstance().setDebugNoMatchFlag(true);
        } else {
            // A retry sends the same checker and callback through a whole new check, which can end
            // in dontAllow again and show a fresh dialog.
            if (retryAllowed) {
                // retry checking license
                checkLicense();
            } else {
                // go to buy page
                IxdavanManager.getInstance().setDebugNoMatchFlag(true);
                // The store's details page is addressed by this app's own package name.
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + activity.getPackageName()));
                activity.startActivity(marketIntent);
            }
        }
    }

    /**
     * Lets the checker release its connection to the licensing service once the owning activity no
     * longer needs results.
     */
    public void destroy() {
        if (checker != null) {
            checker.onDestroy();
        }
    }

    /**
     * Used both for the first check in the constructor and for every retry from onResult.
     */
    private void checkLicense() {
        checker.checkAccess(callback);
    }

    /**
     * Receives the library's three possible outcomes; UI work is never done inside a callback but
     * posted through handler, since these callbacks may arrive off the thread that owns the
     * activity.
     */
    private class LicenseResultHandler implements LicenseCheckerCallback {

        @Override
        public void allow(int reason) {
            // Access granted: only the flag is cleared, no dialog is shown and reason is not used.
            IxdavanManager.getInstance().setDebugNoMatchFlag(false);
        }

        @Override
        public void applicationError(final int errorCode) {
            if (activity.isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // license checking failed for some reason, continue with warning message
            IxdavanManager.getInstance().setDebugNoMatchFlag(true);
            // The flag is already set before the dialog is posted, because this message dialog
            // returns no choice to the manager.
            handler.post(new Runnable() {
                public void run() {
                    MessageDialog dialog = MessageDialog.newInstance();
                    Bundle args = new Bundle();
                    args.putString("dlgTitle", context.getString(R.string.licenseError_title));
                    // The message resource takes two format arguments, the numeric code and its
                    // text; for example, code 3 is shown together with "Not market managed".
                    args.putString("dlgMessage", context.getString(R.string.licenseError_errorMessage, errorCode, describeResponse(errorCode)));
                    dialog.setArguments(args);
                    dialog.show(activity.getSupportFragmentManager(), "licenseError");
                }
            });
        }

        @Override
        public void dontAllow(int responseCode) {
            if (activity.isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // 291 is the retry response
            retryAllowed = responseCode == 291;
            // The title and the quit label are the same for both kinds of refusal; only the
            // message and the yes label follow retryAllowed. The flag is not touched here but
            // later in onResult, unless the user chooses to retry.
            handler.post(new Runnable() {
                public void run() {
                    YesNoDialog dialog = YesNoDialog.newInstance();
                    Bundle args = new Bundle();
                    args.putString("dlgTitle", context.getString(R.string.licenseError_title));
                    args.putString("no", context.getString(R.string.licenseError_quit));
                    if (retryAllowed) {
                        args.putString("dlgMessage", context.getString(R.string.licenseError_retryMessage));
                        args.putString("yes", context.getString(R.string.licenseError_retry));
                    } else {
                        args.putString("dlgMessage", context.getString(R.string.licenseError_buyMessage));
                        args.putString("yes", context.getString(R.string.licenseError_buy));
                    }
                    dialog.setArguments(args);
                    // Registering owner as the listener routes the user's answer to onResult.
                    dialog.setListener(owner);
                    dialog.show(activity.getSupportFragmentManager(), "licenseDialog");
                }
            });
        }

        // 256, 291 and 561 are policy responses, 1 to 6 are application error codes
        private String describeResponse(int error) {
            String result;
            // Example: 291 gives "Retry", while an unmatched value such as 7 gives "Unknown  code
            // 7".
            switch (error) {
                case 561 :
                    result = "Not licensed";
                    break;
                case 256 :
                    result = "Licensed";
                    break;
                case 4 :
                    result = "Check in progress";
                    break;
                case 1 :
                    result = "Invalid package name";
                    break;
                case 5 :
                    result = "Invalid public key";
                    break;
                case 6 :
                    result = "Missing permission";
                    break;
                case 2 :
                    result = "Non-matching UID";
                    break;
                case 3 :
                    result = "Not market managed";
                    break;
                case 291 :
                    result = "Retry";
                    break;
                default :
                    result = "Unknown  code " + error;
                    break;
            }
            return result;
        }
    }
}
