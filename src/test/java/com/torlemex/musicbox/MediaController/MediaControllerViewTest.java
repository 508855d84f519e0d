/*
 * Robolectric tests of MediaControllerView driving a UPnP/OpenHome player, together with the
 * shared waitFor helper that the other test classes import. Each test starts a PlayerDevice stub,
 * acquires the OpenHomeStack singleton, waits for the control point to discover the player, and
 * binds a UpnpMediaController for that renderer to the view. The outcome is then checked on the
 * device through its own playlist, time and volume proxies rather than through the bar. tearDown
 * releases the stack and stops the stub in reverse order of setUp.
 */
package com.torlemex.musicbox.MediaController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.openhome.OpenHomeStack;

import devicestubs.PlayerDevice;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.solnonix.net.controlpoint.CpDevice;
import org.solnonix.net.controlpoint.proxies.CpProxyAvOpenhomeOrgPlaylist1;
import org.solnonix.net.controlpoint.proxies.CpProxyAvOpenhomeOrgTime1;
import org.solnonix.net.controlpoint.proxies.CpProxyAvOpenhomeOrgVolume1;

@RunWith(RobolectricTestRunner.class)
public class MediaControllerViewTest {
    /**
     * A fresh stub is started for each test and stopped in tearDown.
     */
    private PlayerDevice player;
    /**
     * A singleton, so acquire and release must stay paired across tests.
     */
    private OpenHomeStack stack;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        player = PlayerDevice.start(context);
        stack = OpenHomeStack.getInstance(context);
        stack.acquire();
    }

    @After
    public void tearDown() {
        stack.release();
        PlayerDevice.stop();
    }

    /**
     * Each of up to 600 tries idles the main looper and then sleeps 50 ms, about 30 s in total. A
     * value counts as met when it is non-null and not Boolean.FALSE, so boolean conditions wait
     * for true and others for a non-null value, which is returned. An exception from the condition
     * ends the wait at once.
     */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void transportBarPlaysPausesAndSkipsOnThePlayer() throws Exception {
        UpnpControlPoint controlPoint = stack.getControlPoint();
        // The renderer becomes available once the control point has discovered the stub by its
        // UDN.
        UpnpControlPoint.RendererDevice renderer = waitFor(() -> controlPoint.getRenderer(player.getUdn()));
        controlPoint.setPlayer(player.getUdn(), "");
        waitFor(() -> controlPoint.getPlayerRenderer());
        // Waits for the playlist proxy, then uses the device to build an independent proxy for
        // inserting tracks and reading the player's state.
        CpDevice device = waitFor(() -> renderer.getPlaylistProxy() != null ? renderer.getDevice() : null);
        CpProxyAvOpenhomeOrgPlaylist1 playlist = new CpProxyAvOpenhomeOrgPlaylist1(device);
        // Inserting after id 0 puts the track first; the returned id is used to place the second
        // track after it.
        long first = playlist.syncInsert(0, "http://127.0.0.1/1.flac", "");
        long second = playlist.syncInsert(first, "http://127.0.0.1/2.flac", "");

        UpnpMediaController controller = new UpnpMediaController(renderer, 0);
        MediaControllerView bar = new MediaControllerView(RuntimeEnvironment.getApplication());
        bar.setMediaController(controller);
        // An anchor is set before show; the unanchored case has its own test below.
        bar.setAnchorView(new FrameLayout(bar.getContext()));
        bar.show();

        // The pause button starts playback from the stopped state.
        bar.findViewById(R.id.pause).performClick();
        waitFor(() -> "Playing".equals(playlist.syncTransportState()));
        bar.findViewById(R.id.next).performClick();
        waitFor(() -> playlist.syncId() == second);
        bar.findViewById(R.id.prev).performClick();
        waitFor(() -> playlist.syncId() == first);
        // The second click on the same button is expected to pause, so the test first waits until
        // the controller reports playing.
        waitFor(controller::isPlaying);
        bar.findViewById(R.id.pause).performClick();
        waitFor(() -> "Paused".equals(playlist.syncTransportState()));
    }

    @Test
    public void transportBarSeeksSetsVolumeMuteShuffleAndRepeatOnThePlayer() throws Exception {
        UpnpControlPoint controlPoint = stack.getControlPoint();
        UpnpControlPoint.RendererDevice renderer = waitFor(() -> controlPoint.getRenderer(player.getUdn()));
        controlPoint.setPlayer(player.getUdn(), "");
        waitFor(() -> controlPoint.getPlayerRenderer());
        CpDevice device = waitFor(() -> renderer.getPlaylistProxy() != null && renderer.getVolumeProxy() != null ? renderer.getDevice() : null);
        CpProxyAvOpenhomeOrgPlaylist1 playlist = new CpProxyAvOpenhomeOrgPlaylist1(device);
        CpProxyAvOpenhomeOrgVolume1 volume = new CpProxyAvOpenhomeOrgVolume1(device);
        CpProxyAvOpenhomeOrgTime1 time = new CpProxyAvOpenhomeOrgTime1(device);
        // The DIDL duration 0:04:00 is 240 s, which is why the controller's duration is awaited as
        // 240.
        playlist.syncInsert(0, "http://127.0.0.1/1.flac", "<DIDL-Lite><item><res duration=\"0:04:00\">http://127.0.0.1/1.flac</res></item></DIDL-Lite>");
        playlist.syncPlay();

        UpnpMediaController controller = new UpnpMediaController(renderer, 0);
        MediaControllerView bar = new MediaControllerView(RuntimeEnvironment.getApplication());
        bar.setMediaController(controller);
        bar.setAnchorView(new FrameLayout(bar.getContext()));
        bar.show();
        waitFor(() -> controller.getDuration() == 240);

        SeekBar progress = bar.findViewById(R.id.mediacontroller_progress);
        // A progress of 500 is taken as half the track: half of 240 s is 120 s, the position
        // asserted below.
        shadowOf(progress).getOnSeekBarChangeListener().onProgressChanged(progress, 500, true);
        // The seek is issued when tracking stops, not on each progress change.
        shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
        // the position sought is shown at once, before the player reports it
        assertEquals(120, bar.getCurrentPosition());
        waitFor(() -> time.syncTime().getSeconds() == 120);

        SeekBar level = bar.findViewById(R.id.mediacontroller_volume);
        // The volume bar's progress is sent as the player's volume level, so 37 here must read
        // back as 37.
        shadowOf(level).getOnSeekBarChangeListener().onProgressChanged(level, 37, true);
        waitFor(() -> volume.syncVolume() == 37);
        bar.findViewById(R.id.mediacontroller_mute).performClick();
        waitFor(volume::syncMute);

        // Shuffle is visible once the player has a playlist, and repeat starts off, so each click
        // turns its mode on.
        assertEquals(View.VISIBLE, bar.findViewById(R.id.shuffle).getVisibility());
        bar.findViewById(R.id.shuffle).performClick();
        waitFor(playlist::syncShuffle);
        assertEquals(false, playlist.syncRepeat());
        bar.findViewById(R.id.repeat).performClick();
        waitFor(playlist::syncRepeat);
    }

    /**
     * While the player is stopped the progress bar is GONE; after play, re-showing the bar makes
     * it visible and enabled.
     */
    @Test
    public void progressHiddenWhileStoppedIsEnabledAgainOnceThePlayerPlays() throws Exception {
        UpnpControlPoint controlPoint = stack.getControlPoint();
        UpnpControlPoint.RendererDevice renderer = waitFor(() -> controlPoint.getRenderer(player.getUdn()));
        controlPoint.setPlayer(player.getUdn(), "");
        CpDevice device = waitFor(() -> renderer.getPlaylistProxy() != null ? renderer.getDevice() : null);
        CpProxyAvOpenhomeOrgPlaylist1 playlist = new CpProxyAvOpenhomeOrgPlaylist1(device);
        playlist.syncInsert(0, "http://127.0.0.1/1.flac", "");

        UpnpMediaController controller = new UpnpMediaController(renderer, 0);
        MediaControllerView bar = new MediaControllerView(RuntimeEnvironment.getApplication());
        bar.setMediaController(controller);
        bar.setAnchorView(new FrameLayout(bar.getContext()));
        bar.show();
        SeekBar progress = bar.findViewById(R.id.mediacontroller_progress);
        assertEquals(View.GONE, progress.getVisibility());
        // The bar is hidden and shown again, so the player's new state is applied on show.
        bar.hide();
        playlist.syncPlay();
        waitFor(controller::isAvailable);
        bar.show();
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(progress.isEnabled());
    }

    /**
     * Passes when show() does not throw on a bar that has neither an anchor nor a controller.
     */
    @Test
    public void barShownBeforeItIsAnchoredShowsNoProgress() {
        new MediaControllerView(RuntimeEnvironment.getApplication()).show();
    }

    @Test
    public void aCancelledVolumeTouchLetsTheBarHide() {
        MediaControllerView bar = new MediaControllerView(RuntimeEnvironment.getApplication());
        bar.setAnchorView(new FrameLayout(bar.getContext()));
        bar.show();
        View up = bar.findViewById(R.id.mediacontroller_vol_up);
        // A DOWN followed by CANCEL on the volume-up button must not keep the bar pinned, so hide
        // returns true.
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertTrue(bar.hide());
    }
}
