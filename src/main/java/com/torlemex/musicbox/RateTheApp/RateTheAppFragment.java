/*
 * Runs a chain of yes/no prompts that asks whether the user enjoys the app, then leads to a store
 * review page or a feedback email. onCreate opens the first prompt. Each dialog gets this fragment
 * as its target and reports back through onResult with its fragment tag, and that tag picks the
 * next step. An answer to the first prompt, yes or no, notifies the registered RateTheAppListener.
 * Every step calls getActivity(), so the fragment must be attached while dialogs and intents are
 * built.
 */
package com.torlemex.musicbox.RateTheApp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.dialogs.MessageDialog;
import com.torlemex.musicbox.dialogs.YesNoDialog;

public class RateTheAppFragment extends DialogHostFragment
        implements YesNoDialog.YesNoListener {
    private static final String TAG = "VoiceCmdFragment";

    /**
     * Set by setListener. It may stay null, and then onResult skips the notification.
     */
    private RateTheAppListener listener;

    public interface RateTheAppListener {
        void onEnjoyingAnswered();
    }

    /**
     * Builds a send intent with the app name in the subject and a localized body. It first checks
     * that some activity resolves the intent. If none does, it shows an explanatory message dialog
     * and starts nothing.
     */
    private void sendFeedbackEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        String emailAddress="feedback@app.example";

        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.app_name) + ":2.0.0 user feedback");
        emailIntent.putExtra(Intent.EXTRA_TEXT, getActivity().getString(R.string.appRating_EmailIntentBody));
        // This replaces the text/plain type set above, so both the resolution check and the launch
        // use message/rfc822, which narrows matches to mail-capable apps.
        emailIntent.setType("message/rfc822");
        // MATCH_DEFAULT_ONLY counts only activities an implicit startActivity could launch, so a
        // positive count means the direct start below has a handler.
        boolean isIntentSafe = getActivity().getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
        if (isIntentSafe){
            try {
                startActivity(emailIntent);
            } catch (android.content.ActivityNotFoundException ex) {
                // If the direct launch still fails, a chooser is tried. A failure there is only
                // logged, so the user sees nothing.
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send email using..."));
                } catch (Exception e) {
                    Log.v(TAG, "Exception: " + e);
                }
            }
        } else {
            Log.v(TAG, "No app for intent");
            showEmailUnavailableDialog();
        }
    }

    /**
     * Shown when no app can handle the email intent. Like the yes/no dialogs, the message dialog
     * gets this fragment as its target.
     */
    private void showEmailUnavailableDialog() {
        MessageDialog dialog = MessageDialog.newInstance();
        Bundle args = new Bundle();

        args.putString("dlgTitle", getActivity().getString(R.string.appRating_EmailIntentMsgTitle));
        args.putString("dlgMessage",  getActivity().getString(R.string.appRating_EmailIntentMsgMsg));
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "feedbackYesNo");
    }

    /**
     * First prompt of the chain. onResult matches on the tag enjoyingYesNo, so the two must stay
     * in step.
     */
    private void showEnjoyingDialog() {
        YesNoDialog dialog = YesNoDialog.newInstance();
        Bundle args = new Bundle();
        args.putString("dlgTitle", getActivity().getString(R.string.appRating_EnjoyYesNoTitle));
        args.putString("dlgMessage",  getActivity().getString(R.string.appRating_EnjoyYesNoMsg));
        args.putString("yes", getActivity().getString(R.string.yes));
        args.putString("no",  getActivity().getString(R.string.appRating_EnjoyYesNoNo));
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "enjoyingYesNo");
    }

    /**
     * Shown after a no to the first prompt. A yes here leads to sendFeedbackEmail.
     */
    private void showFeedbackDialog() {
        YesNoDialog dialog = YesNoDialog.newInstance();
        Bundle args = new Bundle();
        args.putString("dlgTitle", getActivity().getString(R.string.appRating_FeedbackYesNoTitle));
        args.putString("dlgMessage",  getActivity().getString(R.string.appRating_FeedbackYesNoMsg));
        args.putString("yes", getActivity().getString(R.string.ok));
        args.putString("no",  getActivity().getString(R.string.appRating_ReviewYesNoNo));
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "feedbackYesNo");
    }

    /**
     * Shown after a yes to the first prompt. A yes here opens a store listing for this package.
     */
    private void showReviewDialog() {
        YesNoDialog dialog = YesNoDialog.newInstance();
        Bundle args = new Bundle();
        args.putString("dlgTitle", getActivity().getString(R.string.appRating_ReviewYesNoTitle));
        args.putString("dlgMessage",  getActivity().getString(R.string.appRating_ReviewYesNoMsg));
        args.putString("yes", getActivity().getString(R.string.ok));
        args.putString("no",  getActivity().getString(R.string.appRating_ReviewYesNoNo));
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "reviewYesNo");
    }

    /**
     * Dispatches on the tag of the dialog that answered. For enjoyingYesNo the listener is told
     * first, then yes leads to the review prompt and no to the feedback prompt. For reviewYesNo,
     * yes opens a store page. For feedbackYesNo, yes sends the email. A no on the last two, or an
     * unknown tag, does nothing.
     */
    @Override // implements YesNoDialog.YesNoListener
    public void onResult(boolean yesNo, String tag) {
        Log.v(TAG, "onYesNoDialog: tag: " + tag + " yesNo: " + yesNo);
        if (tag.equals("enjoyingYesNo")) {
            if (listener != null)
                listener.onEnjoyingAnswered();
            if (yesNo)
                showReviewDialog();
            else
                showFeedbackDialog();
        } else if (tag.equals("reviewYesNo")) {
            if (yesNo) {
                final String appPackageName = getActivity().getPackageName();
                PackageManager pm = getActivity().getPackageManager();
                // The installer package name picks the store. With no recorded installer, or an
                // installer name matching neither check below, the web listing opens. A name
                // containing "amazon" tries that store's app URI, then its web page. A name
                // containing "android" tries the market: URI, then the web listing.
                String installer = pm.getInstallerPackageName(appPackageName);

                if (installer==null)
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                else if (installer.contains("amazon")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("amzn://apps/android?p=" + appPackageName));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.amazon.co.uk/gp/mas/dl/android?p=" + appPackageName)));
                    }
                } else if (installer.contains("android")) {
                    // The market: scheme needs a store app. Without one, ActivityNotFoundException
                    // is caught and the http listing opens instead.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + appPackageName)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                } else
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        } else if (tag.equals("feedbackYesNo")) {
            if (yesNo)
                sendFeedbackEmail();
        }
    }

    /**
     * setRetainInstance keeps this instance across configuration changes, so onCreate, and with it
     * the first prompt, runs once per added fragment and not on every rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        showRatePrompt();
    }

    public static RateTheAppFragment newInstance() {
        return new RateTheAppFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Must be called before the user answers the first prompt for onEnjoyingAnswered to be
     * delivered.
     */
    public void setListener(RateTheAppListener listener) {
        this.listener = listener;
    }


    /*********************** Display code ***********************/

    public void showRatePrompt() {
        // Both onCreate and RateTheAppManager use this to show the prompt, the manager to re-show
        // it on a fragment that already exists.
        showEnjoyingDialog();
    }
}
