/*
 * Counts played items, and once a persisted count reaches a threshold, adds the fragment that asks
 * the user to rate the app. The constructor registers this object as the now-playing listener and
 * loads the count and a rated flag from a private preferences file. The flag is set when the user
 * answers the enjoying prompt, and counting then stops. showRateTheApp can also be called with
 * force to prompt whatever the flag says.
 */
package com.torlemex.musicbox.RateTheApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.NowPlaying.NowPlayingListLoader;
import com.torlemex.musicbox.R;

public class RateTheAppManager
        implements RateTheAppFragment.RateTheAppListener, NowPlayingListLoader.NowPlayingListener {
    private static final String TAG = "RateTheAppManager";
    /**
     * Counted items needed before prompting. With a stored count of 49, the next counted item
     * makes it 50 and triggers the prompt. Each further counted item prompts again while rated is
     * false.
     */
    private static final int RATE_THRESHOLD = 50;

    private boolean rated;
    private MainActivity activity;
    private SharedPreferences preferences;
    private int playCount;
    private RateTheAppFragment ratingFragment;

    public RateTheAppManager(MainActivity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences(activity.getString(R.string.pref_appRating), Context.MODE_PRIVATE);
        rated = preferences.getBoolean(activity.getString(R.string.pref_appRatingDone), false);
        playCount = preferences.getInt(activity.getString(R.string.pref_appRatingCount), 0);
        // Registers this manager for item notifications, so the activity's primary now-playing
        // loader must exist when the manager is constructed.
        activity.getNowPlayingPrimary().setListener(this);
    }

    @Override // implements NowPlayingListLoader.NowPlayingListener
    public void onNowPlaying(final MediaItem item) {
        Log.v(TAG, "Item added: " + item.getParentId());
        // Counting is posted to the UI thread because countItem can commit a fragment transaction.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                countItem(item.getResourceName());
            }
        });
    }

    @Override // implements RateTheAppFragment.RateTheAppListener
    public void onEnjoyingAnswered() {
        // Either answer counts as rated, so a user who says no is not asked again unless
        // showRateTheApp is forced.
        rated = true;
        preferences.edit().putBoolean(activity.getString(R.string.pref_appRatingDone), rated).apply();
    }

    public void countItem(String resourceName) {
        if (rated) {
            return;
        }
        // Items with no resource name are not counted.
        if (resourceName == null || activity == null) {
            return;
        }
        playCount++;
        // Saved on every increment so the count survives restarts. apply writes asynchronously.
        preferences.edit().putInt(activity.getString(R.string.pref_appRatingCount), playCount).apply();
        if (playCount >= RATE_THRESHOLD)
            showRateTheApp(false);
    }

    public void showRateTheApp(boolean force) {
        Log.v(TAG, "startRateTheApp");
        if (rated && !force)
            return;
        // Looks for a fragment already added under this tag, so repeated triggers reuse one
        // fragment and do not stack copies.
        ratingFragment = (RateTheAppFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("rate_the_app_fragment");
        if (ratingFragment == null) {
            // The prompt waits for a later item once the activity can take transactions again.
            if (activity.getSupportFragmentManager().isStateSaved())
                return;
            // commitNow adds the fragment synchronously, and its onCreate then shows the first
            // prompt. The listener set just before makes the answer reach onEnjoyingAnswered.
            ratingFragment = new RateTheAppFragment();
            ratingFragment.setListener(this);
            activity.getSupportFragmentManager().beginTransaction()
                    .add(ratingFragment, "rate_the_app_fragment")
                    .commitNow();
        } else {
            // An existing fragment is asked to show the prompt again and is not added a second
            // time.
            ratingFragment.showRatePrompt();
        }
    }
}
