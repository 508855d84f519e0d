/*
 * Starts the PlayerDevice stub and the renderer service, selects the first renderer the control
 * point finds as the player, and checks that clips put into the RecordList singleton show up
 * through RecordListProxy. One test lists a clip and then plays it, after which it must leave the
 * list. The other inserts a clip while the stub is stopped and expects it listed once the stub is
 * started again.
 */
package com.torlemex.musicbox.proxies;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.playlist.RecordList;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import devicestubs.PlayerDevice;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The box's record list, served by the app's renderer services on the player, as the record list screen reads it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class RecordListProxyTest {
    private OpenHomeStack stack;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        PlayerDevice.start(context);
        stack = OpenHomeStack.getInstance(context);
        stack.startRendererService();
        stack.acquire();
    }

    @After
    public void tearDown() {
        stack.release();
        stack.stopRendererService();
        PlayerDevice.stop();
    }

    @Test
    public void aRecordedClipIsListedAndDeletedAgain() throws Exception {
        UpnpControlPoint controlPoint = stack.getControlPoint();
        // Takes whichever renderer is listed first rather than a specific UDN.
        String udn = waitFor(() -> controlPoint.getRenderers().isEmpty() ? null : controlPoint.getRenderers().get(0).getUdn());
        controlPoint.setPlayer(udn, "");
        RecordListProxy records = waitFor(() -> controlPoint.getPlayerRenderer() == null ? null
                : controlPoint.getPlayerRenderer().getRecordlistProxy());

        // as the recorder service adds a finished clip
        int clip = RecordList.getInstance(false).insertTrack(-1, "file:///Record/clip-1", "");
        // insertTrack returns the clip's id, and that id must appear among the proxy's ids.
        waitFor(() -> records.getTrackIds(true).contains(clip));
        // getTrackInfo takes an ArrayList, hence the copy of the singleton list.
        assertTrue(records.getTrackInfo(new ArrayList<>(Collections.singletonList(clip))).contains("file:///Record/clip-1"));

        records.playTrack(clip);
        // After playTrack the clip is expected to drop out of the record list.
        waitFor(() -> !records.getTrackIds(true).contains(clip));
    }

    @Test
    public void aClipRecordedWhileThePlayerWasAwayIsListedWhenItComesBack() throws Exception {
        // Stops the stub started in setUp, so the clip is inserted while no player is present.
        // tearDown's stop then runs on the restarted stub.
        PlayerDevice.stop();
        int clip = RecordList.getInstance(false).insertTrack(-1, "file:///Record/clip-2", "");
        PlayerDevice.start(RuntimeEnvironment.getApplication());
        UpnpControlPoint controlPoint = stack.getControlPoint();
        String udn = waitFor(() -> controlPoint.getRenderers().isEmpty() ? null : controlPoint.getRenderers().get(0).getUdn());
        controlPoint.setPlayer(udn, "");
        RecordListProxy records = waitFor(() -> controlPoint.getPlayerRenderer() == null ? null
                : controlPoint.getPlayerRenderer().getRecordlistProxy());
        // No wait here: the ids must already hold the clip once the proxy exists.
        assertTrue(records.getTrackIds(true).contains(clip));
    }
}
