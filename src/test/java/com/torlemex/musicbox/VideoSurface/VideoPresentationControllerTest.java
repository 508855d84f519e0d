/*
 * Checks which surface VideoPresentationController picks: the now-playing tab's own surface first,
 * then the surface of an HDMI presentation dialog shown on an added presentation display. created
 * fires surfaceCreated on every callback of a view's fake holder, so a surface counts as existing
 * without a real window.
 */
package com.torlemex.musicbox.VideoSurface;

import static com.torlemex.musicbox.MediaController.MediaControllerViewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.SurfaceHolder;
import android.widget.TextView;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaView.MediaGridFragmentTest;
import com.torlemex.musicbox.NowPlaying.NowPlayingFragment;
import com.torlemex.musicbox.NowPlaying.NowPlayingHdmiFragment;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.start.ShadowAudioParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;

/** Video goes to the now-playing surface, or to the HDMI presentation's surface while one shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioParameters.class)
public class VideoPresentationControllerTest {

    /** The surface's holder tells its callbacks that the surface exists, as the window does. */
    private static void created(VideoSurfaceView surface) {
        SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Each registered callback receives the same holder, as a real surface creation would
        // deliver it.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(holder);
    }

    @Test
    public void videoShowsOnTheLocalSurfaceThenOnTheHdmiPresentation() throws Exception {
        MainActivity activity = MediaGridFragmentTest.startApp();
        VideoPresentationController controller = VideoPresentationController.peekInstance(activity);
        // Selecting tab 2 brings up the now-playing fragment, which waitFor polls for through the
        // tab adapter.
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        NowPlayingFragment nowPlaying = waitFor(() -> (NowPlayingFragment) activity.getTabAdapter().getTabFragment(2));
        created(nowPlaying.getView().findViewById(R.id.videoSurface));
        // With only the local surface created, the controller chooses the default type.
        assertEquals(VideoSurfaceView.SurfaceType.DEFAULT, controller.showVideoSurface(true));

        Channel morning = new Channel("http://127.0.0.1/morning.mp3", "<DIDL-Lite><item><dc:title>Morning</dc:title>"
                + "<upnp:class>object.item.audioItem.musicTrack</upnp:class></item></DIDL-Lite>", 1);
        // The qualifier string sizes the new display at 640 by 360 dp, and FLAG_PRESENTATION marks
        // it as a display for presentations.
        Display hdmi = activity.getSystemService(DisplayManager.class).getDisplay(
                ShadowDisplayManager.addDisplay("w640dp-h360dp", Display.FLAG_PRESENTATION));
        NowPlayingHdmiFragment presentation = NowPlayingHdmiFragment.newInstanceWithTrack(activity, hdmi, morning);
        presentation.show(activity.getSupportFragmentManager(), "preso");
        waitFor(() -> presentation.getView() != null);
        // The dialog's track text shows the dc:title from the channel's DIDL metadata.
        assertEquals("Morning", ((TextView) presentation.getView().findViewById(R.id.hdmi_track_txt)).getText().toString());
        created(presentation.getView().findViewById(R.id.hdmi_videoSurface));
        // Once the presentation's surface exists, the controller switches to the HDMI type,
        // although the local surface still exists.
        assertEquals(VideoSurfaceView.SurfaceType.HDMI, controller.showVideoSurface(true));
    }
}
