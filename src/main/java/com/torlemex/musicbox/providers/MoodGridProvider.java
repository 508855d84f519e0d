/*
 * Connects the MoodGridManager singleton to control points. The actions pass straight through to
 * the manager. The provider also observes the manager: each status-changed event raises the
 * MoodTotalsChanged counter, which tells clients to fetch fresh totals with getMoodTotals. dispose
 * releases the manager and drops the reference.
 */
package com.torlemex.musicbox.providers;

import android.util.Log;

import com.torlemex.musicbox.moodgrid.MoodGridManager;
import com.torlemex.musicbox.player.events.PlayerEvent2;

import java.util.Observable;
import java.util.Observer;

import org.solnonix.net.device.DvDevice;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.providers.DvProviderTorlemexComMoodGrid1;

public class MoodGridProvider extends DvProviderTorlemexComMoodGrid1 implements Observer, MediaListener {
    private static final String TAG = "PrvMoodGrid";
    private MoodGridManager moodGrid;
    private int moodTotalsChangeCount;

    public MoodGridProvider(DvDevice aDevice)
    {
        super(aDevice);
        moodGrid = MoodGridManager.getInstance();
        enablePropertyMoodTotalsChanged();
        // Starts at 1; each status event raises it before publishing, giving 2, 3 and so on.
        moodTotalsChangeCount = 1;
        setPropertyMoodTotalsChanged(moodTotalsChangeCount);
        enableActionCalcMoodTotals();
        enableActionGetMoodTotals();
        enableActionSetMoodExclude();
        enableActionClearAllMoodExclude();
        // Registered last, after the property exists, because update writes to it.
        moodGrid.addObserver(this);
    }

    @Override
    protected void calcMoodTotals(IDvInvocation invocation)
    {
        Log.v(TAG, "calcMoodTotals");
        // Returns nothing; clients read the totals separately through getMoodTotals.
        moodGrid.calcMoodTotals();
    }

    @Override
    protected void clearAllMoodExclude(IDvInvocation invocation)
    {
        Log.v(TAG, "clearAllMoodExclude");
        moodGrid.clearAllMoodExclude();
    }

    @Override
    public void dispose()
    {
        Log.v(TAG, "dispose");
        if (moodGrid != null) {
            // The reference is cleared after release, so a repeated dispose skips the release.
            moodGrid.release();
            moodGrid = null;
        }
        super.dispose();
    }

    @Override
    protected byte[] getMoodTotals(IDvInvocation invocation)
    {
        Log.v(TAG, "getMoodTotals");
        // The byte array is passed on exactly as the manager returns it.
        return moodGrid.getMoodTotals();
    }

    @Override
    protected void setMoodExclude(IDvInvocation invocation, String aTrackId, boolean aExclude)
    {
        Log.v(TAG, "setMoodExclude: trackId " + aTrackId + ", exclude " + aExclude);
        moodGrid.setMoodExclude(aTrackId, aExclude);
    }

    @Override
    public void update(Observable observable, Object data) {
        PlayerEvent2 event = (PlayerEvent2) data;
        switch (event.getType()) {
            case EVENTSTATUSCHANGED:
                // Pre-increment ensures each published value differs from the previous one.
                setPropertyMoodTotalsChanged(++moodTotalsChangeCount);
                break;

            default:
                // do nothing
        }
    }

    @Override
    public String getName() {
        // Gives "MoodGrid".
        return TAG.substring(3);
    }
}
