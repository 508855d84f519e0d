/*
 * Turns a spoken phrase into a music search or play request. startSpeechRecognition launches the
 * platform speech recognizer under request code 100, and the owning activity must forward its
 * results to handleActivityResult. That method keeps the first phrase, lowercased, in
 * recognizedText and posts pendingCommand on the handler. dispatchCommand then splits the phrase
 * into a command word and the rest. Find or search goes to a tab search, play goes to
 * VoiceSearchFragment's play search, and anything else goes to an unrecognised-command dialog.
 */
package com.torlemex.musicbox.VoiceCmd;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.widget.Toast;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;

import java.util.List;
import java.util.Locale;

/**
 * Class to manage user voice interaction. Using Google speech service to get keywords to launch
 * user searches.
 */
public class VoiceCmdManager {
    private static final String TAG = "VoiceCmdManager";
    private static final int SPEECH_REQUEST_CODE = 100;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this manager, so
     * commands run on that thread.
     */
    private final Handler handler = new Handler();
    private MainActivity activity = null;
    private String recognizedText;
    private VoiceSearchFragment searchFragment;

    /// Constructor
    public VoiceCmdManager(MainActivity a) {
        Log.i(TAG, "Creating");
        activity = a;
    }

    /**
     * Reads recognizedText only when it runs, so it dispatches the latest phrase stored.
     */
    Runnable pendingCommand = new Runnable() {
        public void run() {
            dispatchCommand(recognizedText);
        }
    };

    ///
    // Dispatch Command to handler to perform search or play request.
    ///
    private void dispatchCommand(String cmdString) {
        // Reuses the headless fragment across commands. commitNow attaches a new one at once, so
        // it has an activity before playSearch runs.
        searchFragment = (VoiceSearchFragment) activity.getSupportFragmentManager().findFragmentByTag("voice_cmd_fragment");
        if (searchFragment == null) {
            searchFragment = VoiceSearchFragment.newInstance();
            activity.getSupportFragmentManager().beginTransaction().add(searchFragment,
                    "voice_cmd_fragment").commitNow();
        }

        // Split Command
        String[] parts = cmdString.split(" ", 2);
        if (parts.length < 1) {
            Log.v(TAG, "Error in cmd string: " + cmdString);
            return;
        }
        // The phrase is split at its first space only: "play abbey road" gives "play" and "abbey
        // road". A lone "find" has one part, so it falls through to the unrecognised dialog.
        if ((parts[0].equalsIgnoreCase(activity.getString(R.string.voiceRecognition_CmdFind))
                || parts[0].equalsIgnoreCase(activity.getString(R.string.voiceRecognition_CmdSearch)))
                && parts.length > 1) {
            Log.v(TAG, "Speech Search: " + parts[1]);
            activity.searchInCurrentTab(parts[1]);
        } else if (parts[0].equalsIgnoreCase(activity.getString(R.string.voiceRecognition_CmdPlay))
                && parts.length > 1) {
            Log.v(TAG, "Play Search: " + parts[1]);
            // Fall back to a plain search when the play search is not supported
            if(searchFragment.playSearch(parts[1]) != 0){
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.voiceRecognition_NotSupported, parts[0]), Toast.LENGTH_LONG).show();
                activity.searchInCurrentTab(parts[1]);
            };
        } else {
            Log.v(TAG, "Unknown cmd request: " + cmdString);
            searchFragment.showUnrecognisedDialog(cmdString);
        }
    }

    ///
    // Function intended to be controlled by owner intergrate into the onActivityResult.
    // This way the speech can be intergrated into other activity management.
    ///
    public boolean handleActivityResult(int request, int result, Intent data) {
        // Any speech result counts as handled, even a failed one, so the caller stops looking.
        // Other request codes return false.
        if (request == SPEECH_REQUEST_CODE) {
            activity.getParent();
            if (result == activity.RESULT_OK && data != null) {
                List<String> speech = data.getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS);
                recognizedText = speech.get(0);
                recognizedText = recognizedText.toLowerCase();
                Log.v(TAG, "Speech: " + recognizedText);
                // Dispatch the command shortly afterwards on the handler
                if (handler != null) {
                    // Removing first means two results within the 10 ms delay lead to one
                    // dispatch, not two.
                    handler.removeCallbacks(pendingCommand);
                    handler.postDelayed(pendingCommand, 10);
                }
            } else {
                Log.v(TAG, "VoiceRecognizer: Bad result: " + result);
            }
            return true;
        }
        return false;
    }

    ///
    // The start request to google speech service.
    ///
    public void startSpeechRecognition(MainActivity parent) {
        Log.v(TAG, "Speach to Text requested...");
        Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                Locale.getDefault());
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                activity.getString(R.string.voiceRecognition_RecognizerIntentMsg));

        try {
            // The result returns to the parent's onActivityResult. If no recognizer is installed,
            // the failure is only logged.
            parent.startActivityForResult(recognizerIntent, SPEECH_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Log.v(TAG, "No activity..!!!!!");
        }
    }
}
