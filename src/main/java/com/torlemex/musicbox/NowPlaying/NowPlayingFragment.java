/*
 * Runs the now-playing panel for UPnP renderers: a spinner lists the renderers the control point
 * reports, and choosing one makes bindRenderer attach this fragment as listener to that renderer's
 * track, source, transport and level-meter proxies. Those callbacks can arrive off the UI thread,
 * so each gathers its data first and posts view work through runOnUiThread, where updateTrack
 * redraws text, artwork, service logo and the video, image or YouTube presentation. A
 * single-thread executor polls the level meter every 200 ms, and updateLevels maps the reported dB
 * values onto gauge drawables. Stopped playback can create or delete a bookmark on the track's
 * media server.
 */
package com.torlemex.musicbox.NowPlaying;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.Config.PrxConfig;
import com.torlemex.musicbox.MediaController.MediaControllerView;
import com.torlemex.musicbox.MediaController.UpnpMediaController;
import com.torlemex.musicbox.UpnpMedia.DeviceInfo;
import com.torlemex.musicbox.UpnpMedia.DeviceListAdapter;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.DeviceListener;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererSelectionListener;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.ServerDevice;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.UpnpDevice;
import com.torlemex.musicbox.VideoSurface.LocalVideoSurfaceView;
import com.torlemex.musicbox.VideoSurface.VideoPresentationController;
import com.torlemex.musicbox.VideoSurface.VideoSurfaceView.SurfaceType;
import com.torlemex.musicbox.bookmark.Bookmark;
import com.torlemex.musicbox.bookmark.BookmarkManager;
import com.torlemex.musicbox.channel.Channel;
import com.torlemex.musicbox.proxies.ExtSourceProxyImpl;
import com.torlemex.musicbox.proxies.InfoProxy;
import com.torlemex.musicbox.proxies.MetadataSource;
import com.torlemex.musicbox.proxies.NowPlayingSource;
import com.torlemex.musicbox.proxies.RecordListProxy;
import com.torlemex.musicbox.proxies.TrackInfoSource;
import com.torlemex.musicbox.proxies.TransportControl;
import com.torlemex.musicbox.settings.SettingsManager2;
import com.torlemex.musicbox.utils.ShareUtils;
import com.torlemex.musicbox.utils.TimeUtils;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import image2.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import androidx.fragment.app.Fragment;

import org.solnonix.net.controlpoint.proxies.CpProxyUpnpOrgContentDirectory1;

public class NowPlayingFragment extends DialogHostFragment implements android.view.View.OnClickListener, android.view.View.OnLongClickListener, DeviceListAdapter.OnFocusGainedListener, TrackInfoSource.TrackListener, NowPlayingSource.NowPlayingListener, AdapterView.OnItemSelectedListener, MediaControllerView.ControlViewUpdateListener, MetadataSource.MetadataListener, TransportControl.TransportListener, UpnpMediaController.TransportStateListener {

    /**
     * Log tag used by every log call in this fragment.
     */
    private static final String TAG = "NowPlayingFragment";

    // Upnp manager - provides control point access and device mgmt
    private UpnpControlPoint upnpManager = null;

    /**
     * Static handler bound to the thread that loads this class; nothing here posts to it, and
     * onStop only clears whatever is queued on it.
     */
    private static final Handler sMainHandler = new Handler();

    /**
     * Adapter over renderers; it also holds the dummy status header that addDummyDevice inserts
     * and removeDummyDevice drops.
     */
    private DeviceListAdapter rendererAdapter = null;
    private ArrayList<DeviceInfo> renderers = null;
    /**
     * Built in onCreateView, registered with upnpManager in onStart and removed in onStop, so
     * discovery events only reach a started fragment.
     */
    private DeviceListener deviceListener = null;
    /**
     * Forces selectRenderer to rebind even when the udn is unchanged; set in onStart and on
     * renderer-selection callbacks, cleared once a rebind happens.
     */
    private boolean needsRefresh = true;

    // Renderer details - for the currently selected renderer
    private NowPlayingSource trackProxy = null;
    /**
     * Last meter decision made by updateSourceControls; updateLevels reads it to decide whether
     * the clip indicators are refreshed at all.
     */
    private boolean levelMeterEnabled = false;
    /**
     * Proxy polled by the meter task and the target of clip resets; set in bindRenderer only when
     * the renderer reports a radio version above zero, otherwise null.
     */
    private RecordListProxy levelMeter = null;
    private ExtSourceProxyImpl sourceListProxy = null;
    private TrackInfoSource sourceProxy;
    /**
     * Handle of the repeating poll; null means no poll is scheduled, which is how
     * setLevelMeterEnabled avoids starting a second one.
     */
    private ScheduledFuture<?> meterPollTask = null;
    /**
     * Created lazily on first poll and shut down only in onDestroy, so it outlives onStop and is
     * reused when polling restarts.
     */
    private ScheduledExecutorService meterExecutor = null;
    /**
     * Tracks whether the status header is in the adapter, so it is inserted at most once and
     * spinner indices can be corrected when it is removed.
     */
    private boolean dummyDeviceAdded = false;
    /**
     * Guards onTransportChanged so a second stop notification does not start another bookmark
     * while one is being written; cleared when the write finishes or playback resumes.
     */
    private boolean bookmarkInProgress = false;

    /**
     * Bookmark tied to the current track; reused on the next stop so its position and date are
     * updated instead of a new one being built.
     */
    private Bookmark bookmark = null;
    /**
     * Fraction of the track at the end where no bookmark is made; for a 300 s track the last 6 s
     * are excluded.
     */
    private final static double bookmarkTolerance = 0.02;

    // Representation of the next actual track to be played
    private Channel track;
    /**
     * Udn last bound by selectRenderer; an empty string means the dummy header is selected, so any
     * real choice counts as a change.
     */
    private String selectedUdn;
    private MediaControllerView controlView;
    /**
     * Delay before hideControlsTask hides the media controls after they are shown unpinned.
     */
    private static final int CONTROL_HIDE_DELAY_MS = 5000;
    private UpnpMediaController rendererController;
    /**
     * Set by updateTrack from the item's UPnP class; drives control-hiding behaviour and the video
     * bookmark rule.
     */
    private boolean isVideo;
    /**
     * True for image items; shows the cover image and blanks the text fields when the renderer is
     * local.
     */
    private boolean isImage;

    // UI controls - displayed on the media info layout
    private ImageButton albumArtButton;
    private TextView trackText;
    private TextView artistText;
    private TextView albumText;
    private TextView composerText;
    private TextView streamText;
    private ImageButton gnLogoButton;
    private ImageView trackMoreButton;
    private TextView sourceText;
    private ImageView logoView;
    private View mediaInfoView;
    private ProgressBar progressBar;
    private ImageView recIndicator;
    private LocalVideoSurfaceView videoSurface;
    private ImageView coverImage;
    private TextView errorText;
    private View youtubeContainer;

    /**
     * Quality line such as "44.1kHz 16bit FLAC", rebuilt in onNowPlayingChanged and shown in
     * streamText; null when the source is not "Playlist".
     */
    private String formatInfo;
    private com.musixmatch.lyrics.b_2 lyricsManager = null;

    private ImageView leftGauge;
    private ImageView rightGauge;
    private ImageView leftPeak;
    private ImageView rightPeak;
    private ImageView leftClip;
    private ImageView rightClip;
    private Button resetClipButton;

    // Gauge levels cover the range -24dB..0dB
    private final int gaugeFloor = 10000/8;
    /**
     * Drawable levels run 0..10000; gaugeFloor (1250) is drawn for anything below -24 dB, and each
     * dB above that adds gaugeStep, so -24 dB gives 1250, -12 dB gives 5414 and -1 dB gives 9231,
     * while 0 dB and above jump to this full value.
     */
    private final int gaugeFull = 10000;
    private final int gaugeStep = 347;

    /**
     * True only on the PLATO or NUCLEUS boards when lyricsManager.o() returns false; showTrackMenu
     * then drops the lyrics entry.
     */
    private boolean isLimitedDevice;
    /**
     * True while a YouTube track plays on the local default surface; setControlsVisible then keeps
     * the media info and controls hidden.
     */
    private boolean youtubePlaying = false;
    /**
     * Whether the YouTube container is currently visible; lets showYouTube return early instead of
     * adding another child fragment.
     */
    private boolean youtubeShown;

    private MainActivity mainActivity;
    private ViewGroup detailContainer;
    private View rootView;
    private Context context;
    private Spinner rendererSpinner;
    /**
     * Posted on rootView's handler with CONTROL_HIDE_DELAY_MS; every re-show removes and reposts
     * it, so the delay restarts from the last show.
     */
    Runnable hideControlsTask
            = new Runnable() {
        public void run() {
            Log.v(TAG, "Runnable: setVisibility false");
            setControlsVisible(false);
        }
    };

    private VideoPresentationController videoSurfaceManager;
    /**
     * Renderer changes made elsewhere are reported here; the rebind is posted to the UI thread
     * because it touches the spinner and adapter.
     */
    private RendererSelectionListener rendererSelectedListener = new RendererSelectionListener() {

        @Override
        public void onRendererSelected(RendererDevice device) {
            Log.v(TAG, "onRendererSelected: " + (device != null ? device.getFriendlyName() : "none"));
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Set before syncing so selectRenderer rebinds even when the udn matches the
                    // one already bound.
                    needsRefresh = true;
                    syncSelectedRenderer();
                }
            };
            mainActivity.runOnUiThread(runnable);
        }

    };

    /**
     * Shows a status header in the spinner while no usable renderer is selected; the text is
     * "Waiting for " plus the control point's player data, or "Searching" when there is none,
     * followed by "...".
     */
    private void addDummyDevice() {

        // Only insert if not already present
        if (dummyDeviceAdded) {
            Log.i(TAG, "addDummyDevice: already selected");
            return;
        }
        dummyDeviceAdded = true;

        // Insert a message describing status
        String msg;
        String playerData = null;

        if (upnpManager != null) {
            playerData = upnpManager.getPlayerData();
        }

        if (playerData != null) {
            msg = "Waiting for " + playerData;
        } else {
            msg = "Searching";
        }
        // indexOfOrInsert returns the header's position, whether it was just added or already
        // there, so the spinner can select it.
        int newpos = rendererAdapter.indexOfOrInsert(msg + "...");
        rendererSpinner.setSelection(newpos);
        // The track menu is hidden because there is no track to act on while the header is shown.
        if (trackMoreButton != null) {
            trackMoreButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the quality line from the InfoProxy bound as trackProxy; returns an empty string when
     * trackProxy is not an InfoProxy or the codec name lacks "audio/", and also when the codec
     * matches none of the listed families.
     */
    private String buildFormatInfo() {

        String retStr = "";
        if (!(trackProxy instanceof InfoProxy)) {
            return retStr;
        }
        InfoProxy infoProxy = null;
        if (trackProxy != null) {
            infoProxy = (InfoProxy) trackProxy;
        } else {
            return retStr;
        }
        // Shared " <depth>bit" suffix, e.g. " 24bit", used by the lossless formats below.
        String sampleRateStr = " " + infoProxy.getBitDepth() + "bit";
        if (infoProxy.getCodecName().contains("audio/")) {
            long sample = infoProxy.getSampleRate();
            // Splits the rate into kHz and a remainder, then appends up to three decimal digits
            // without trailing zeros: 44100 gives "44.1", 48000 gives "48", 22050 gives "22.05".
            long major = sample / 1000;
            String rateStr = "" + major;
            long minor = sample % 1000;
            if (minor != 0) {
                rateStr = rateStr + "." + minor / 100;
                minor %= 100;
                if (minor != 0) {
                    rateStr = rateStr + minor / 10;
                    minor %= 10;
                }
                if (minor != 0) {
                    rateStr = rateStr + minor;
                }
            }
            rateStr = rateStr + "kHz";


            // The checks run in this order and the first substring match wins, e.g. "audio/x-flac"
            // at 96000 Hz and 24 bit gives "96kHz 24bit FLAC".
            if (infoProxy.getCodecName().contains("flac")) {
                retStr = rateStr + sampleRateStr + " FLAC";
            } else if (infoProxy.getCodecName().contains("wav")) {
                retStr = rateStr + sampleRateStr + " WAV";
            } else if (infoProxy.getCodecName().contains("mpeg") || infoProxy.getCodecName().contains("mp3")) {
                // Lossy formats show bit rate first, e.g. 320000 bps at 44100 Hz gives "320kbps
                // MP3 at 44.1kHz".
                retStr = infoProxy.getBitRate() / 1000 + "kbps MP3 at " + rateStr;
            } else if (infoProxy.getCodecName().contains("aac") || infoProxy.getCodecName().contains("mp4a-latm") || infoProxy.getCodecName().contains("adts")) {
                retStr = infoProxy.getBitRate() / 1000 + "kbps AAC at " + rateStr;
            } else if (infoProxy.getCodecName().contains("alac") || infoProxy.getCodecName().contains("x-m4a")) {
                retStr = rateStr + sampleRateStr + " ALAC";
            } else if (infoProxy.getCodecName().contains("aiff")) {
                retStr = rateStr + sampleRateStr + " AIFF";
            } else if (infoProxy.getCodecName().contains("x-dff") || infoProxy.getCodecName().contains("x-dsf")) {
                // Counts whole multiples of 2822400 Hz; 1, 2, 4, 8 or 16 give e.g. "2.8Mhz DSD64"
                // or "5.6Mhz DSD128", and any other rate falls back to "<kHz>khz DSD".
                major = infoProxy.getSampleRate() / (2822400);
                if (major == 1 || major == 2 || major == 4 || major == 8 || major == 16) {
                    retStr = major * 2.8f + "Mhz DSD" + major * 64;
                } else {
                    retStr = (infoProxy.getSampleRate() / (1000)) + "khz DSD";
                }
            }

        }

        return retStr;
    }


    /**
     * Reads the integer after "=" in a "name=value" field, e.g. "L=-12" gives -12; a field with no
     * "=", more than one "=", or a non-integer value logs and returns -1.
     */
    private int parseLevelValue(String str) {
        String st[] = str.split("=");
        if (st.length != 2) {
            Log.e(TAG, "getValue: st length " + st.length + ", str: " + str);
            return -1;
        }

        int ret = -1;
        try {
            ret = Integer.valueOf(st[1]);
        } catch (NumberFormatException ex) {
            Log.e(TAG, "getValue: NumberFormatException for st[1]=" + st[1]);
        }
        return ret;
    }

    /**
     * Only acts when a meter proxy is bound; it shows a toast and asks that proxy for a metadata
     * lookup.
     */
    private void performIxdavanLookup() {
        if (levelMeter != null) {
            Toast toast = Toast.makeText(context, "Performing a Ixdavan lookup.", Toast.LENGTH_SHORT);
            toast.show();
            levelMeter.lookupMetadata();
        }
    }

    /**
     * Hides the child YouTube fragment without detaching it and collapses its container, so
     * getYouTubeFragment still finds it for reuse later.
     */
    private void hideYouTube() {
        NowPlayingYouTubeFragment fragment;
        fragment = getYouTubeFragment();
        Log.v(TAG, "hideYouTube: " + fragment);
        if (fragment != null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .hide(fragment)
                    .commit();
        }
        youtubeContainer.setVisibility(View.GONE);
        youtubeShown = false;
    }


    /**
     * Wires the spinner to a new adapter over the renderers list; the fragment is both the
     * adapter's focus listener and the spinner's selection listener.
     */
    private void setupRendererSpinner(View root) {
        // Find the renderer Spinner in the root view and set up the renderer
        // list handling.
        rendererSpinner = (Spinner) root.findViewById(R.id.now_playing_renderer_spinner);

        renderers = new ArrayList<DeviceInfo>();
        // renderers is the adapter's backing list, so indexOf on it matches adapter positions once
        // the header is gone.
        rendererAdapter = new DeviceListAdapter(mainActivity, renderers);
        rendererAdapter.setSelectionListener(this);

        rendererSpinner.setAdapter(rendererAdapter);
        rendererSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Requires a nonzero position that is at or before duration minus the tolerance; with 300000
     * ms the limit is 294, so 294 is accepted and 295 or 0 are not.
     */
    private boolean isBookmarkablePosition(int position) {
        boolean retVal = false;
        long milliseconds = track.getDurationMs();
        long seconds = milliseconds / 1000;
        int bookmarkStart = 0;
        if (position != bookmarkStart) {
            if ((seconds - (seconds * bookmarkTolerance)) < position) {
                retVal = false;
            } else {
                retVal = true;
            }
        } else {
            retVal = false;
        }
        return retVal;
    }

    /**
     * Opens the photo info dialog for image items and the general info dialog otherwise; nothing
     * is shown unless a player renderer, a track and its UPnP class all exist.
     */
    private void showMetadata(View v) {
        if (upnpManager != null) {
            RendererDevice rd = upnpManager.getPlayerRenderer();
            if (rd != null && track != null) {
                String classStr = track.getUpnpClass();
                if (classStr != null) {
                    if (classStr.startsWith("object.item.imageItem")) {
                        NowPlayingInfoPhotoDialog dialog = NowPlayingInfoPhotoDialog.newInstance(rd, track);
                        // Setting this fragment as target lets the dialog report back to the
                        // fragment that opened it.
                        dialog.setTargetFragment(this, 0);
                        dialog.show(mainActivity.getSupportFragmentManager(), null);
                    } else {
                        NowPlayingInfoDialog dialog = NowPlayingInfoDialog.newInstance(rd, track);
                        dialog.setTargetFragment(this, 0);
                        dialog.show(mainActivity.getSupportFragmentManager(), null);
                    }
                }
            }
        }
    }

    /**
     * Unlike showMetadata, only a player renderer is required here; track is passed as is, even if
     * no track has been seen yet.
     */
    private void showImageInfo(View v) {
        if (upnpManager != null) {
            RendererDevice rd = upnpManager.getPlayerRenderer();
            if (rd != null) {
                NowPlayingInfoPhotoDialog dialog = NowPlayingInfoPhotoDialog.newInstance(rd, track);
                dialog.setTargetFragment(this, 0);
                dialog.show(mainActivity.getSupportFragmentManager(), null);
            }
        }
    }

    public NowPlayingFragment() {
        super();
    }

    /**
     * Remove the dummy device header.
     */
    private boolean removeDummyDevice() {
        // Returns true only if a header was present and removeHeader reported removing it; the
        // flag is cleared either way so a new header can be added later.
        if (!dummyDeviceAdded) {
            Log.i(TAG, "removeDummyDevice: not present");
            return false;
        }

        boolean removed = rendererAdapter.removeHeader();
        dummyDeviceAdded = false;
        return removed;
    }

    /**
     * Active here means the player renderer exists and runs on this device; remote renderers get
     * the plain media-info layout.
     */
    private boolean hasActiveRenderer() {
        if (upnpManager == null) {
            return false;
        }
        UpnpDevice device = upnpManager.getPlayerRenderer();
        return device != null && device.isLocal();
    }


    /**
     * Polls every 200 ms after a 200 ms first delay, with a fixed delay so slow updates never
     * overlap; the task reads levelMeter on each run, so a rebind swaps the proxy without
     * rescheduling.
     */
    private ScheduledFuture<?> startMeterPolling() {
        if (meterExecutor == null) {
            meterExecutor = Executors.newSingleThreadScheduledExecutor();
        }
        ScheduledExecutorService executor = meterExecutor;
        return executor.scheduleWithFixedDelay(
                new Runnable() {
                    public void run() {
                        RecordListProxy meter = levelMeter;
                        if (meter != null) {
                            meter.updateLevels();
                        }
                    }
                }, 200, 200, TimeUnit.MILLISECONDS);
    }

    /**
     * Binds the Now Playing panel to the specified renderer.
     *
     * @param name renderer device udn
     * @param path renderer location
     */
    private void selectRenderer(String name, String path) {
        // Change renderers if a refresh has been requested or the
        // specified udn differs from the selected one.
        if ((upnpManager.hasMultipleRenderers() && needsRefresh) || !name.equals(selectedUdn)) {
            // Rebinding replaces controller and proxies, so it is skipped when the same udn is
            // picked again without a pending refresh.
            Log.v(TAG, "selectRenderer " + name);

            selectedUdn = name;
            needsRefresh = false;

            upnpManager.setPlayer(name, path);
            RendererDevice rd = upnpManager.getPlayerRenderer();
            bindRenderer(rd);
        }
    }

    /**
     * Handles a spinner pick; the dummy header only clears selectedUdn, so the next real pick
     * always differs from it and rebinds.
     */
    private void onRendererIndexSelected(int pos) {
        Log.v(TAG, "Selected renderer index: " + pos);

        DeviceListAdapter adapter =
                (DeviceListAdapter) rendererSpinner.getAdapter();
        DeviceInfo info = adapter.getItem(pos);
        if (info.isDummy()) {
            selectedUdn = "";
        } else {
            // Remove dummy device notification if present and reselect
            // the item at its new position.
            Log.v(TAG, "selectedUdn " + selectedUdn);
            // Dropping the header shifts every later item down by one, so the renderer is
            // reselected at its new index in the list.
            if (removeDummyDevice()) {
                int newPos = renderers.indexOf(info);
                rendererSpinner.setSelection(newPos);
            }

            // Clear any error message and rebind to the new renderer
            // if it really has changed
            showError(false, mainActivity.getString(R.string.source_select_renderer_not_found));
            selectRenderer(info.name, info.location);
        }
    }

    /**
     * Shows the logo button and level meter only for "Analog", "Digital" or "UsbAudio" sources,
     * reported through sourceProxy.getAlbum; "Digital" keeps the meter off, and any other source
     * or no source hides both.
     */
    private void updateSourceControls() {
        if (sourceProxy == null) {
            setGnLogoVisible(false);
            setLevelMeterEnabled(false);
        } else {
            String sourceType = sourceProxy.getAlbum();

            // sourceType is dereferenced directly, so sourceProxy must return a non-null album
            // here.
            if (sourceType.equals("Analog") || sourceType.equals("Digital") || sourceType.equals("UsbAudio")) {
                if (sourceType.equals("Digital"))
                    levelMeterEnabled = false;
                else
                    levelMeterEnabled = true;

                setGnLogoVisible(true);
                setLevelMeterEnabled(levelMeterEnabled);
            } else {
                setGnLogoVisible(false);
                setLevelMeterEnabled(false);
            }
        }
    }

    private void setGnLogoVisible(boolean visible) {
        if (visible) {
            gnLogoButton.setVisibility(View.VISIBLE);
        } else {
            gnLogoButton.setVisibility(View.GONE);
        }
    }


    /**
     * Locates the current renderer in the list and selects it.
     */
    private void syncSelectedRenderer() {
        UpnpDevice r = upnpManager.getPlayerRenderer();
        if (!upnpManager.hasMultipleRenderers() || r == null) {
            addDummyDevice();
            return;
        }

        String path = r.getUdn();
        if (path == null) {
            return;
        }
        Log.v(TAG, "SelectedRenderer: " + r.getUdn());

        // Search through the list for a matching item.
        for (int i = 0; i < rendererAdapter.getCount(); ++i) {
            // Items are matched on DeviceInfo.name, which holds the renderer udn.
            DeviceInfo info = rendererAdapter.getItem(i);

            if (r.getUdn().equals(info.name)) {
                // If dummy found remove it and compensate for the index
                if (removeDummyDevice()) {
                    // The header is treated as sitting before the match, so removing it moves the
                    // match down one place.
                    i -= 1;
                }

                // Act on the selection directly if the spinner position
                // does not change.
                if (rendererSpinner.getSelectedItemPosition() == i) {
                    // Selecting the position already shown fires no selection callback on a
                    // Spinner, so the handler is called directly to bind.
                    onRendererIndexSelected(i);
                } else {
                    rendererSpinner.setSelection(i);
                }
                return;
            }
        }
    }

    /**
     * Shows or hides the meter panel and starts or cancels polling; the metadata listener is
     * attached only while enabled, so no level strings arrive while it is hidden.
     */
    private void setLevelMeterEnabled(boolean enabled) {
        RelativeLayout levelMeter = (RelativeLayout) rootView
                .findViewById(R.id.level_meter);
        if (enabled) {
            int visibility = levelMeter.getVisibility();
            levelMeter.setVisibility(View.VISIBLE);
            // Clip marks and peaks are reset only when the panel goes from hidden to visible, so a
            // re-enable while already showing keeps current readings.
            if (visibility != View.VISIBLE) {
                leftClip.setVisibility(View.INVISIBLE);
                rightClip.setVisibility(View.INVISIBLE);
                resetClipButton.setVisibility(View.INVISIBLE);
                leftPeak.getDrawable().setLevel(0);
                rightPeak.getDrawable().setLevel(0);
            }

            if (this.levelMeter != null) {
                this.levelMeter.setMetadataListener(this);
            }
            // Only one poll at a time; the field is nulled when cancelled, so the next enable
            // schedules a fresh one.
            if (meterPollTask == null) {
                meterPollTask = startMeterPolling();
            }
        } else {
            leftClip.setVisibility(View.INVISIBLE);
            rightClip.setVisibility(View.INVISIBLE);
            resetClipButton.setVisibility(View.INVISIBLE);
            levelMeter.setVisibility(View.GONE);

            if (this.levelMeter != null) {
                this.levelMeter.setMetadataListener(null);
            }
            if (meterPollTask != null) {
                // cancel(true) may interrupt an updateLevels call already running on the executor
                // thread.
                meterPollTask.cancel(true);
                meterPollTask = null;
            }
        }
    }

    /**
     * The message is only used when showing; hiding keeps the old text in the view.
     */
    private void showError(boolean show, String message) {
        if (show) {
            errorText.setText(message);
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.GONE);
        }
    }

    private void setCoverVisible(boolean visible) {
        if (visible) {
            if (coverImage != null) {
                coverImage.setVisibility(View.VISIBLE);
            }
        } else {
            if (coverImage != null) {
                coverImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Logs artist and title and hands artist, title, album and duration to lyricsManager; an a_2
     * exception leads to lyricsManager.m(), and a RemoteException is only printed.
     */
    private void showLyrics() {
        Log.v(TAG, "showLyrics: " + track.getArtist() + " : " + track.getTitle());
        lyricsManager.s("Lyrics finder", "Powered by musixMatch");
        try {
            lyricsManager.z(track.getArtist(), track.getTitle(), track.getAlbum(), track.getDurationMs());
        } catch (com.musixmatch.lyrics.a_2 e) {
            Log.v(TAG, "Download lyrics plugin...");
            lyricsManager.m();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or hides the media info fields; showing also reruns updateSourceControls so the logo
     * and meter match the current source.
     */
    private void setMediaInfoVisible(boolean visible) {
        if (visible) {
            if (mediaInfoView != null) {
                mediaInfoView.setVisibility(View.VISIBLE);
            }
            if (trackText != null) {
                trackText.setVisibility(View.VISIBLE);
            }
            if (sourceText != null) {
                // In embedded mode the source label and spinner stay hidden, matching what
                // onCreateView set.
                if (!MusicBoxApplication.isEmbeddedMode()) {
                    sourceText.setVisibility(View.VISIBLE);
                }
            }
            if (logoView != null) {
                logoView.setVisibility(View.VISIBLE);
            }
            if (trackMoreButton != null) {
                // The more button and album art stay hidden while the full cover image is visible.
                if (coverImage == null || (coverImage.getVisibility() != View.VISIBLE)) {
                    trackMoreButton.setVisibility(View.VISIBLE);
                }
            }
            if (artistText != null) {
                artistText.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setVisibility(View.VISIBLE);
            }

            if (composerText != null) {
                composerText.setVisibility(View.VISIBLE);
            }

            if (albumArtButton != null) {
                if (coverImage == null || (coverImage.getVisibility() != View.VISIBLE)) {
                    albumArtButton.setVisibility(View.VISIBLE);
                }
            }
            if (rendererSpinner != null) {
                if (!MusicBoxApplication.isEmbeddedMode()) {
                    rendererSpinner.setVisibility(View.VISIBLE);
                }
            }
            if (track != null) {
                // With no title the track menu has nothing to act on, so it is hidden even after
                // the step above showed it.
                if (track.getTitle() == null || track.getTitle().equals("")) {
                    if (trackMoreButton != null)
                        trackMoreButton.setVisibility(View.INVISIBLE);
                }
            }

            Log.i(TAG, "showMediaInfo: setExtSrcExtras");
            updateSourceControls();
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.INVISIBLE);
            }
            if (sourceText != null) {
                sourceText.setVisibility(View.INVISIBLE);
            }
            if (logoView != null) {
                logoView.setVisibility(View.INVISIBLE);
            }
            if (trackMoreButton != null) {
                trackMoreButton.setVisibility(View.INVISIBLE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.INVISIBLE);
            }
            if (albumText != null) {
                albumText.setVisibility(View.INVISIBLE);
            }
            if (albumArtButton != null) {
                albumArtButton.setVisibility(View.INVISIBLE);
            }
            if (composerText != null) {
                composerText.setVisibility(View.INVISIBLE);
            }
            if (rendererSpinner != null) {
                rendererSpinner.setVisibility(View.INVISIBLE);
            }
            if (mediaInfoView != null) {
                mediaInfoView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Picks the layout: a remote renderer always shows media info; a local default video surface
     * follows showcontrols and hides art, menu, source and logo; a video on another surface keeps
     * art and menu; images show the cover; local YouTube hides both.
     */
    private void updateControlVisibility(boolean showcontrols) {
        if (!hasActiveRenderer()) {
            setCoverVisible(false);
            setMediaInfoVisible(true);
        } else {
            if (isVideo) {
                if (videoSurfaceManager.getSurfaceType() == SurfaceType.DEFAULT) {
                    setCoverVisible(false);
                    setMediaInfoVisible(showcontrols);
                    albumArtButton.setVisibility(View.INVISIBLE);
                    trackMoreButton.setVisibility(View.INVISIBLE);
                    sourceText.setVisibility(View.INVISIBLE);
                    logoView.setVisibility(View.INVISIBLE);
                } else {
                    setCoverVisible(false);
                    setMediaInfoVisible(true);
                    albumArtButton.setVisibility(View.VISIBLE);
                    trackMoreButton.setVisibility(View.VISIBLE);
                }
            } else if (isImage) {
                setCoverVisible(true);
                setMediaInfoVisible(showcontrols);
            } else if (youtubePlaying) {
                setCoverVisible(false);
                setMediaInfoVisible(false);
            } else {
                setCoverVisible(false);
                setMediaInfoVisible(true);
            }
        }
    }

    private void showTrackMenu(View v) {
        PopupMenu popup = new PopupMenu(context, v);

        // The returned server is not used here.
        upnpManager.getSelectedServer();
        popup.inflate(R.menu.now_playing_track_context);
        Menu contextMenu = popup.getMenu();

        // Lyrics are dropped on limited devices or with no track; video items, matched
        // case-insensitively, and image items also drop the info entry.
        if (this.isLimitedDevice || track == null) {
            contextMenu.removeItem(R.id.nowplaying_showLyrics);
        } else {
            if (track != null) {
                String classStr = track.getUpnpClass();
                if (classStr != null) {
                    if (classStr.regionMatches(true, 0, "object.item.videoItem", 0, "object.item.videoItem".length())) {
                        contextMenu.removeItem(R.id.nowplaying_showLyrics);
                        contextMenu.removeItem(R.id.nowplaying_showInfo);
                    } else if (classStr.startsWith("object.item.imageItem")) {
                        contextMenu.removeItem(R.id.nowplaying_showLyrics);
                        contextMenu.removeItem(R.id.nowplaying_showInfo);
                    }
                }
                // Each share entry is made visible only when the app with that package name is
                // installed.
                if (ShareUtils.isAppInstalled("com.facebook.katana")) {
                    MenuItem shareMenuItem = contextMenu.findItem(R.id.nowplaying_shareFacebook);
                    if (shareMenuItem != null) {
                        shareMenuItem.setVisible(true);
                    }
                }
                if (ShareUtils.isAppInstalled("com.instagram.android")) {
                    MenuItem shareMenuItem = contextMenu.findItem(R.id.nowplaying_shareInstagram);
                    if (shareMenuItem != null) {
                        shareMenuItem.setVisible(true);
                    }
                }
                if (ShareUtils.isAppInstalled("com.twitter.android")) {
                    MenuItem shareMenuItem = contextMenu.findItem(R.id.nowplaying_shareTwitter);
                    if (shareMenuItem != null) {
                        shareMenuItem.setVisible(true);
                    }
                }
            }
        }

        // Every entry acts on the current track; share entries pass albumArtButton, and the plain
        // share entry passes no package.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.nowplaying_showLyrics:
                        showLyrics();
                        return true;
                    case R.id.nowplaying_showInfo:
                        showTrackInfo();
                        return true;
                    case R.id.nowplaying_showMetadata:
                        showMetadata(albumArtButton);
                        return true;
                    case R.id.nowplaying_shareFacebook:
                        ShareUtils.share(mainActivity, "com.facebook.katana", albumArtButton);
                        return true;
                    case R.id.nowplaying_shareInstagram:
                        ShareUtils.share(mainActivity, "com.instagram.android", albumArtButton);
                        return true;
                    case R.id.nowplaying_shareTwitter:
                        ShareUtils.share(mainActivity, "com.twitter.android", albumArtButton);
                        return true;
                    case R.id.nowplaying_share:
                        ShareUtils.share(mainActivity, null, albumArtButton);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    /**
     * NowPlayTrackInfoDialog is created for its side effects; this method keeps no reference to
     * it.
     */
    private void showTrackInfo() {
        if (track != null) {
            Log.v(TAG, "showTrackInfo: " + track.getArtist() + " : " + track.getTitle());
            new NowPlayTrackInfoDialog(getContext(), this, track);
        }
    }

    /**
     * The service check runs only when no child fragment exists yet; an unavailable service clears
     * youtubePlaying and isVideo and shows an error instead.
     */
    private void showYouTube() {
        NowPlayingYouTubeFragment fragment;
        fragment = getYouTubeFragment();
        Log.v(TAG, "showYouTube: " + fragment);

        // Returns before any check or transaction when the container is already showing.
        if (youtubeShown)
            return;
        if (fragment == null) {
            YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(context);
            if (result != YouTubeInitializationResult.SUCCESS) {
                youtubePlaying = false;
                isVideo = false;
                Log.v(TAG, "Error YouTube service not available: " + result);
                String errorMsg = mainActivity.getString(R.string.nowPlaying_YouTubeNoService);
                showError(true, errorMsg);
                return;
            }
            showError(false, null);
        }

        // getChildFragmentManager needs the fragment attached, so a detached fragment stops here.
        if (!isAdded()) {
            Log.w(TAG, "showYouTube: not active");
            return;
        }
        // The fragment is created once and replaced into the container; later calls reuse the one
        // getYouTubeFragment finds.
        if (fragment == null) {
            fragment = NowPlayingYouTubeFragment.newInstance();
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.youtube_fragment, fragment)
                    .commit();
        }

        youtubeContainer.setVisibility(View.VISIBLE);

        youtubeShown = true;
    }

    /**
     * Expects six ";"-separated "name=value" fields in this order: left level, right level, left
     * peak, right peak, left clip, right clip; anything else is logged and ignored.
     */
    private void updateLevels(final String str) {
        if (str == null || str.isEmpty())
            return;
        String[] st = str.split(";");
        if (st.length != 6) {
            Log.e(TAG, "updateLevels: st length " + st.length + ", expecting 6");
            return;
        }

        // A parse failure gives -1 here, which the middle branch maps to 23 steps above the floor,
        // 9231.
        int leftDb = parseLevelValue(st[0]);
        int leftLevel = gaugeFull;
        // dB at or above 0 draws full, below -24 draws the floor, and values between scale
        // linearly; -6 dB becomes (347 * 18) + 1250 = 7496.
        if (leftDb >= 0) {
            leftLevel = gaugeFull;
        } else if (leftDb < -24) {
            leftLevel = gaugeFloor;
        } else {
            leftDb += 24;
            leftLevel = (gaugeStep * leftDb) + gaugeFloor;
        }
        Drawable leftLevelDrawable = leftGauge.getDrawable();
        leftLevelDrawable.setLevel(leftLevel);

        // Right level uses the same mapping as the left.
        int rightDb = parseLevelValue(st[1]);
        int rightLevel = gaugeFull;
        if (rightDb >= 0) {
            rightLevel = gaugeFull;
        } else if (rightDb < -24) {
            rightLevel = gaugeFloor;
        } else {
            rightDb += 24;
            rightLevel = (gaugeStep * rightDb) + gaugeFloor;
        }
        Drawable rightLevelDrawable = rightGauge.getDrawable();
        rightLevelDrawable.setLevel(rightLevel);

        // Peak markers use the same mapping on fields three and four.
        int leftPeakDb = parseLevelValue(st[2]);
        int leftPeakLevel = gaugeFull;
        if (leftPeakDb >= 0) {
            leftPeakLevel = gaugeFull;
        } else if (leftPeakDb < -24) {
            leftPeakLevel = gaugeFloor;
        } else {
            leftPeakDb += 24;
            leftPeakLevel = (gaugeStep * leftPeakDb) + gaugeFloor;
        }
        Drawable leftPeakDrawable = leftPeak.getDrawable();
        leftPeakDrawable.setLevel(leftPeakLevel);

        int rightPeakDb = parseLevelValue(st[3]);
        int rightPeakLevel = gaugeFull;
        if (rightPeakDb >= 0) {
            rightPeakLevel = gaugeFull;
        } else if (rightPeakDb < -24) {
            rightPeakLevel = gaugeFloor;
        } else {
            rightPeakDb += 24;
            rightPeakLevel = (gaugeStep * rightPeakDb) + gaugeFloor;
        }
        Drawable rightPeakDrawable = rightPeak.getDrawable();
        rightPeakDrawable.setLevel(rightPeakLevel);

        // Clip fields are read only while the meter is enabled, so a "Digital" source leaves the
        // clip marks as they were.
        if (levelMeterEnabled) {
            // Check if Clipping for both L and R channels, 1=Clip, 0=No clip
            int leftClippingValue = parseLevelValue(st[4]);
            int rightClippingValue = parseLevelValue(st[5]);

            // Both values at or below zero (including -1 from a bad field) hide all clip marks;
            // otherwise each side equal to 1 shows its mark and the reset button, and other values
            // leave that side unchanged.
            if (leftClippingValue <= 0 && rightClippingValue <= 0) {
                leftClip.setVisibility(View.INVISIBLE); // not visible
                rightClip.setVisibility(View.INVISIBLE); // not visible
                resetClipButton.setVisibility(View.INVISIBLE);
            } else {
                if (leftClippingValue == 1) {
                    leftClip.setVisibility(View.VISIBLE); // visible
                    resetClipButton.setVisibility(View.VISIBLE);
                }
                if (rightClippingValue == 1) {
                    rightClip.setVisibility(View.VISIBLE); // visible
                    resetClipButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Returns the child in the YouTube container only if it is a NowPlayingYouTubeFragment;
     * returns null when detached or when no such child exists.
     */
    public NowPlayingYouTubeFragment getYouTubeFragment() {
        if (!isAdded()) {
            return null;
        }
        Fragment youtubeFragment = getChildFragmentManager()
                .findFragmentById(R.id.youtube_fragment);
        if (youtubeFragment instanceof NowPlayingYouTubeFragment) {
            return (NowPlayingYouTubeFragment) youtubeFragment;
        }
        return null;
    }

    /**
     * Hides the child fragment rather than detaching it and clears youtubePlaying; returns that
     * fragment, or null when there is none.
     */
    public NowPlayingYouTubeFragment removeYouTubeFragment() {
        NowPlayingYouTubeFragment f = getYouTubeFragment();
        if (f != null) {
            Log.v(TAG, "Removing Now Playing YouTube fragment");
            getChildFragmentManager()
                    .beginTransaction()
                    .hide(f)
                    .commit();
            youtubePlaying = false;
        } else {
            Log.v(TAG, "No NowPlaying YouTube fragment to remove..!");
        }
        return f;
    }

    /**
     * Pinning a video cancels the pending auto-hide; unpinning shows the controls again, which
     * restarts the hide timer.
     */
    public void onPinStateChanged(boolean pinned) {
        if (pinned) {
            if (isVideo) {
                Handler handler = rootView.getHandler();
                if (handler != null) {
                    handler.removeCallbacks(hideControlsTask);
                }
            }
        } else if (isVideo) {
            setControlsVisible(true);
        }
    }

    public static NowPlayingFragment newInstance() {
        return new NowPlayingFragment();

    }

    /**
     * Re-runs updateTrack with the current track, so the YouTube branch is decided again.
     */
    public void resetYouTube() {
        youtubePlaying = false;
        updateTrack(track);
    }

    /**
     * Replaces the controller and rebinds every proxy for the given renderer, then refreshes the
     * track; a null renderer keeps the old bindings and only refreshes.
     */
    public void bindRenderer(RendererDevice renderer) {
        Log.v(TAG, "Set Renderer: " + (renderer != null ? renderer.getFriendlyName() : "none"));

        if (renderer != null) {

            // Unbind the old controller
            if (rendererController != null) {
                // The old controller is detached first so its listeners no longer report into this
                // fragment.
                rendererController.setTransportStateListener(null);
                rendererController.clearListeners();
            }

            rendererController = new UpnpMediaController(renderer);
            rendererController.setTransportStateListener(this);

            if (renderer.getProductProxy() == null) {
                // No product proxy means a plain renderer; it is put on source 2.
                rendererController.setSource(2);
                // As in onStart, this fragment hears the plain renderer's transport itself, to
                // bookmark on stop; setSource has just given it to the new controller.
                if (renderer.getAVTransportProxy() != null)
                    renderer.getAVTransportProxy().setTransportListener(this);
            }
            // The control view now drives the new controller.
            controlView.setMediaController(rendererController);

            // Bind the appropriate InfoProxy or
            // AvTransport for the track and playing status.
            if (renderer.getPlaylistVersion() > 0) {
                // A playlist version above zero means track data comes from the info proxy;
                // otherwise the AVTransport proxy reports it.
                trackProxy = renderer.getInfoProxy();
            } else {
                trackProxy = renderer.getAVTransportProxy();
            }
            if (trackProxy != null) {
                trackProxy.setNowPlayingListener(this);
            }

            // Bind the TrackInfoSource for the source status.
            if (renderer.getProductVersion() > 0) {
                // Source details come only from a renderer with a product version above zero;
                // otherwise sourceProxy is null and updateSourceControls hides the meter and logo.
                sourceProxy = renderer.getProductProxy();
            } else {
                sourceProxy = null;
            }
            if (sourceProxy != null) {
                sourceProxy.setTrackListener(this);
            }

            // Each optional proxy is cleared when the renderer lacks its service, so nothing stale
            // from the previous renderer is polled.
            if (renderer.getRadioVersion() > 0) {
                levelMeter = renderer.getRecordlistProxy();
            } else {
                levelMeter = null;
            }

            if (renderer.getExtSourceVersion() > 0) {
                sourceListProxy = renderer.getExtSourceProxy();
            } else {
                sourceListProxy = null;
            }
        }
        // Runs even for a null renderer, redrawing from whatever trackProxy is still bound.
        onNowPlayingChanged();
    }

    /**
     * Reads URI and metadata on the calling thread and defaults each null to an empty string
     * before building the Channel; only updateTrack is posted to the UI thread.
     */
    @Override
    public void onNowPlayingChanged() {
        Log.v(TAG, "onTrackInfoUpdated");

        String trackUrl = null;
        String metadata = null;
        // Cleared on every call so a quality line never outlives the track it was built for.
        formatInfo = null;

        if (trackProxy != null) {
            trackUrl = trackProxy.getUri();
            metadata = trackProxy.getMetadata();

            if (sourceProxy != null && trackUrl != null) {
                // The quality line is built only for a non-empty URI while the source URI is
                // exactly "Playlist".
                if (!trackUrl.isEmpty() && "Playlist".equals(sourceProxy.getUri())) {
                    formatInfo = buildFormatInfo();
                }
            }
        }
        if (trackUrl == null) {
            trackUrl = "";
        }
        if (metadata == null) {
            metadata = "";
        }
        final Channel channel = new Channel(trackUrl, metadata, 9999);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Runnable: updateTrack "+ channel.getTitle());
                updateTrack(channel);
            }
        };
        mainActivity.runOnUiThread(runnable);

    }

    /**
     * Shows or hides the controls; while YouTube plays they stay hidden whatever is asked, and a
     * hide that fails and is not pinned is retried after the same delay.
     */
    public void setControlsVisible(boolean on) {
        Log.v(TAG, "showControlView: " + on + " isYouTubePlaying: " + youtubePlaying);
        if (youtubePlaying) {
            updateControlVisibility(false);
            controlView.hide();
            return;
        }
        Log.i(TAG, "showControlView " + on);
        updateControlVisibility(on);
        Handler handler = rootView.getHandler();
        if (on) {
            controlView.show();
            // A pinned control view, or a view with no handler, gets no auto-hide timer.
            if (!controlView.getMediaControlPinState() && handler != null) {
                // Reset the timeout
                handler.removeCallbacks(hideControlsTask);
                // Timeout will hide the Media Control fields
                handler.postDelayed(hideControlsTask, CONTROL_HIDE_DELAY_MS);
            }
        } else {
            // hide() returning false means the view did not hide; the task is reposted to try
            // again.
            if (!controlView.getMediaControlPinState() && !controlView.hide()) {
                if (handler != null) {
                    // retry hiding this controlView
                    handler.removeCallbacks(hideControlsTask);
                    handler.postDelayed(hideControlsTask, CONTROL_HIDE_DELAY_MS);
                }
            } else {
                // Stop the timeout
                if (handler != null) {
                    handler.removeCallbacks(hideControlsTask);
                }
            }
        }
    }

    /**
     * Refreshes the source label and controls, then the track; with no source proxy or controller
     * the label is set to empty.
     */
    @Override
    public void onTrackChanged() {
        Log.v(TAG, "onSourceUdated");

        // A one-element array lets the posted Runnable read the name set after it was declared,
        // since captured locals must be final.
        final String[] text = new String[1];
        text[0] = "";
        if (sourceProxy != null && rendererController != null) {

            // getDuration is read here as the source number; it also picks the controller source
            // below.
            long sourceNumber = sourceProxy.getDuration();
            Log.i(TAG, "setting source " + sourceNumber);
            String source = sourceProxy.getUri();
            if (sourceListProxy != null) {
                // A "Playlist" source is labelled "Media"; numbers from 2 up index the ExtSrc
                // config inputs, and anything else keeps the proxy's URI as the label.
                if ("Playlist".equals(source)) {
                    source = "Media";
                } else if (sourceNumber >= 2) {
                    // ExtSrc sources are looked up from position 2 onwards
                    try {
                        PrxConfig config = new PrxConfig();
                        String xmlStr = sourceListProxy.describeState(false);
                        if (xmlStr != null) {
                            config.loadConfig(xmlStr);
                            // Source 2 maps to input 0, source 3 to input 1; numbers at or past
                            // getNextInputId keep the URI label.
                            int position = (int) sourceNumber - 2;
                            if (position < config.getNextInputId()) {
                                source = config.getInput(position).getName();
                            }
                        }
                    } catch (Exception e) {
                        // ExtSrc not supported or not returning a valid xml string
                        Log.w(TAG, e);
                    }
                }
            }
            text[0] = source;
            Log.i(TAG, "setting source " + text[0]);
            rendererController.setSource((int) sourceProxy.getDuration());
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                sourceText.setText(text[0]);
                updateSourceControls();
            }
        };
        mainActivity.runOnUiThread(runnable);
        onNowPlayingChanged(); // the format line depends on the source name just read
    }

    /**
     * Only one state indicator shows at a time: both are reset, then RECORDING shows the record
     * mark, and TRANSITIONING or BUFFERING shows the progress bar, matched without case.
     */
    @Override
    public void onTransportStateChanged(final String text) {
        Log.i(TAG, "onTransportStateChanged: " + text);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                recIndicator.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.GONE);
                if ("RECORDING".equalsIgnoreCase(text)) {
                    recIndicator.setVisibility(View.VISIBLE);
                } else if ("TRANSITIONING".equalsIgnoreCase(text)) {
                    progressBar.setVisibility(View.VISIBLE);
                } else if ("BUFFERING".equalsIgnoreCase(text)) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        };
        mainActivity.runOnUiThread(runnable);
    }

    /**
     * Creates or removes a bookmark for the current track when playback stops.
     */
    @Override
    public void onTransportChanged() {
        // Waits one second on the calling thread before sampling the play state and position, so
        // this callback blocks that thread meanwhile.
        Log.d(TAG, "state change");
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!controlView.isPlaying() && !bookmarkInProgress && track != null) {
            final int position = controlView.getCurrentPosition();
            // Only tracks whose URI resolves to a known media server can be bookmarked; otherwise
            // nothing happens and the progress flag stays as it was.
            ServerDevice server = TimeUtils.findServer(track.getUri());
            if (server != null) {
                bookmarkInProgress = true;
                boolean isBookmarksEnabled = SettingsManager2.getInstance().isAudioBookmarksEnabled();
                // && binds tighter than ||, so a video always writes a bookmark, while audio needs
                // a nonzero bookmarkable position and the setting on.
                if ((position != 0 && isBookmarkablePosition(position)) && isBookmarksEnabled || isVideo) {
                    Bookmark newBookmark;
                    // A new bookmark takes title, object id and server udn from the track; an
                    // existing one keeps those and only gets a fresh date and position.
                    if (bookmark == null) {
                        newBookmark = new Bookmark();
                        newBookmark.setTitle(track.getTitle());
                        newBookmark.setObjectId(track.getObjectId());
                        newBookmark.setDeviceUdn(server.getUdn());
                    } else {
                        newBookmark = bookmark;
                    }
                    newBookmark.setCreationDate(new Date());
                    newBookmark.setPosition(position);
                    Log.d(TAG, "Creating bookmark: " + newBookmark.toString());

                    // Sends the bookmark wrapped in a DIDL-Lite document to the server's
                    // ContentDirectory CreateObject with container "bookmark", and waits for the
                    // reply.
                    CpProxyUpnpOrgContentDirectory1.CreateObject createObject = server.getContentDirectoryProxy().syncCreateObject("bookmark", "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
                            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
                            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" " +
                            "xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\" " +
                            "xmlns:torlemex=\"urn:schemas-torlemex-com:metadata-1-0/\">" +
                            BookmarkManager.getInstance().toXml(newBookmark) +
                            "</DIDL-Lite>");
                    if (createObject != null) {
                        String result = createObject.getResult();
                        if (result != null && !result.isEmpty()) {
                            // The id is the text between the first and last double quote of the
                            // reply's first tag, e.g. <item id="42"> gives 42.
                            String firstTag = result.substring(0, result.indexOf(">"));
                            String bookmarkId = firstTag.substring(firstTag.indexOf("\"") + 1, firstTag.lastIndexOf("\""));
                            newBookmark.setBookmarkId(bookmarkId);
                        }
                    }
                    // The bookmark is stored on the track and in the field, so the next stop
                    // updates it rather than creating another.
                    track.setBookmark(newBookmark);
                    bookmark = newBookmark;
                    bookmarkInProgress = false;
                } else {
                    // Outside the bookmarkable range an existing bookmark with a known id is
                    // deleted from the server, if bookmarks are enabled.
                    if (isBookmarksEnabled) {
                        if (bookmark != null && bookmark.getBookmarkId() != null) {
                            if (server.getContentDirectoryProxy() != null) {
                                server.getContentDirectoryProxy().syncDeleteResource(bookmark.getBookmarkId());
                            }
                        }
                    }
                    bookmarkInProgress = false;
                }
            }
        } else if (controlView.isPlaying()) {
            // A playing state clears the flag, so the next stop can write again.
            bookmarkInProgress = false;
        }
    }

    /**
     * Hides only when showing and unpinned; any other state shows, which restarts the auto-hide
     * timer.
     */
    public void toggleControls() {
        if (controlView.isShowing() && !controlView.getMediaControlPinState()) {
            setControlsVisible(false);
        } else {
            setControlsVisible(true);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.v(TAG, "onActivityCreated");

        // upnpManager stays null until here, so onStart and the renderer paths run only after this
        // step.
        upnpManager = mainActivity.getUpnpMediaManager();
        // The local surface is handed to the shared presentation controller that reports which
        // surface type is active.
        videoSurfaceManager = VideoPresentationController.getInstance(context);
        videoSurfaceManager.setLocalSurface(videoSurface);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.v(TAG, "onAttach: this: " + this + "activity: " + activity);
        // Needed by onCreate, which builds lyricsManager from this activity.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public void onClick(View v) {
        // Album art, detail frame, media info and cover image all toggle the controls; the logo,
        // more button and reset button have their own actions.
        switch (v.getId()) {
            case R.id.now_playing_gn_logo:
                performIxdavanLookup();
                break;
            case R.id.now_playing_track_more:
                showTrackMenu(v);
                break;
            case R.id.level_meter_reset_clip:
                if (levelMeter != null) {
                    levelMeter.clearLevels();
                }
                break;
            case R.id.now_playing_album_art:
                toggleControls();
                break;
            case R.id.now_playing_detail:
            case R.id.mediaInfo:
            case R.id.now_playing_image:
                toggleControls();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate: " + this);
        super.onCreate(savedInstanceState);
        // The activity set in onAttach is passed in, so attach must precede create, as the
        // fragment lifecycle ensures.
        lyricsManager = new com.musixmatch.lyrics.b_2(mainActivity);
        // Board names come from Build.BOARD; both conditions must hold for the device to count as
        // limited.
        isLimitedDevice = (("PLATO".equals(Build.BOARD) || "NUCLEUS".equals(Build.BOARD)) && !lyricsManager.o());
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v(TAG, "::onCreateView():: " + savedInstanceState);
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without attaching; the returned view is added to the container by the fragment
        // machinery.
        rootView = inflater.inflate(R.layout.now_playing,
                container, false);

        // Reset on each new view so flags from a previous view do not affect layout before the
        // first track arrives.
        isVideo = false;
        isImage = false;

        context = rootView.getContext();
        mainActivity = (MainActivity) getActivity();
        // The control view is created here but attached to its anchor only in onStart.
        controlView = new MediaControllerView(context);

        errorText = (TextView) rootView.findViewById(R.id.now_playing_error_txt);
        albumArtButton = (ImageButton) rootView.findViewById(R.id.now_playing_album_art);
        trackText = (TextView) rootView.findViewById(R.id.now_playing_track_txt);
        artistText = (TextView) rootView.findViewById(R.id.now_playing_artist_txt);
        albumText = (TextView) rootView.findViewById(R.id.now_playing_album_txt);
        composerText = (TextView) rootView.findViewById(R.id.now_playing_composer_txt);
        streamText = (TextView) rootView.findViewById(R.id.now_playing_stream_txt);
        coverImage = (ImageView) rootView.findViewById(R.id.now_playing_image);

        leftGauge = (ImageView) rootView.findViewById(R.id.level_meter_left_gauge);
        rightGauge = (ImageView) rootView.findViewById(R.id.level_meter_right_gauge);
        leftPeak = (ImageView) rootView.findViewById(R.id.level_meter_left_peak);
        rightPeak = (ImageView) rootView.findViewById(R.id.level_meter_right_peak);
        leftClip = (ImageView) rootView.findViewById(R.id.level_meter_left_clip);
        rightClip = (ImageView) rootView.findViewById(R.id.level_meter_right_clip);
        resetClipButton = (Button) rootView.findViewById(R.id.level_meter_reset_clip);
        trackMoreButton = (ImageView) rootView.findViewById(R.id.now_playing_track_more);
        logoView = (ImageView) rootView.findViewById(R.id.now_playing_logo);

        // Every later findViewById result is used without null checks, so the layout must contain
        // all these ids.
        mediaInfoView = (RelativeLayout) rootView.findViewById(R.id.mediaInfo);
        FrameLayout detailView = (FrameLayout) rootView.findViewById(R.id.now_playing_detail);

        detailView.setOnClickListener(this);

        coverImage.setOnLongClickListener(this);
        coverImage.setOnClickListener(this);
        albumArtButton.setOnClickListener(this);
        albumArtButton.setOnLongClickListener(this);

        resetClipButton.setOnClickListener(this);
        gnLogoButton = (ImageButton) rootView.findViewById(R.id.now_playing_gn_logo);
        gnLogoButton.setOnClickListener(this);
        trackMoreButton.setOnClickListener(this);
        recIndicator = (ImageView) rootView.findViewById(R.id.now_playing_recIndicator);
        progressBar = (ProgressBar) rootView.findViewById(R.id.now_playing_progress);
        sourceText = (TextView) rootView.findViewById(R.id.now_playing_source_txt);

        // Obtain views for video playback
        youtubeContainer = rootView.findViewById(R.id.youtube_fragment);
        videoSurface = (LocalVideoSurfaceView) rootView.findViewById(R.id.videoSurface);

        // Listen for Device Discovery messages
        deviceListener = new DeviceListener() {

            @Override
            public void deviceRemoved(UpnpDevice device) {
                // The udn is read on the callback thread; the adapter search and edits run on the
                // UI thread.
                final String udn = device.getUdn();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < rendererAdapter.getCount(); ++i) {
                            DeviceInfo item = rendererAdapter.getItem(i);
                            if (udn.equals(item.name)) {
                                Log.i(TAG, "Removing player " + item.location);
                                // Removing an item before the selection shifts it down, so the
                                // selection is moved back one to keep the same renderer shown.
                                int selectedPos = rendererSpinner
                                        .getSelectedItemPosition();
                                rendererAdapter.remove(item);
                                if (selectedPos > i) {
                                    rendererSpinner
                                            .setSelection(selectedPos - 1);
                                }
                                // refresh the renderer
                                if (selectedPos == i
                                        || rendererAdapter.getCount()== 0) {
                                    // If the removed item was selected, or the list is now empty,
                                    // the header is shown.
                                    addDummyDevice();
                                }
                                break;
                            }
                        }

                    }
                };
                mainActivity.runOnUiThread(runnable);

            }

            @Override
            public void deviceAdded(final UpnpDevice device) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "Adding player " + device.getFriendlyName());
                        // addDeviceOrdered returns the sorted insert position; an insert at or
                        // before the selection moves the selection up one to keep the same
                        // renderer shown.
                        int selectedPos = rendererSpinner.getSelectedItemPosition();
                        int newPos = rendererAdapter.addDeviceOrdered(new DeviceInfo((RendererDevice) device));
                        if (newPos <= selectedPos) {
                            // An entry has been added before the item which was
                            // previously selected, so increment the selected
                            // item index to keep the same entry displayed
                            rendererSpinner.setSelection(selectedPos + 1);
                        }
                        // A renderer that reappears with the current player udn is rebound, since
                        // its proxies are new objects.
                        if (upnpManager != null && upnpManager.getServerUdn() != null &&
                                upnpManager.getPlayerUdn() != null &&
                                upnpManager.getPlayerUdn().equals(device.getUdn())) {
                            // refresh the renderer
                            needsRefresh = true;
                            syncSelectedRenderer();
                        }
                    }
                };
                mainActivity.runOnUiThread(runnable);
            }

        };

        setupRendererSpinner(rootView);

        // Embedded mode never shows the source label or renderer picker; setMediaInfoVisible keeps
        // them hidden too.
        if (MusicBoxApplication.isEmbeddedMode()) {
            // Hide the source name and the renderer spinner
            sourceText.setVisibility(View.INVISIBLE);
            rendererSpinner.setVisibility(View.INVISIBLE);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy: " + this);
        // Stops the poll thread; it runs here, not in onStop, because the executor is reused
        // across start and stop.
        if (meterExecutor != null) {
            meterExecutor.shutdownNow();
            meterExecutor = null;
        }
        super.onDestroy();
    }

    @Override
    public void onItemSelected(AdapterView<?> item, View view, int position,
                               long id) {
        Log.v(TAG, "ItemSelected: " + position);
        onRendererIndexSelected(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.now_playing_image:
                showImageInfo(view);
                break;
            case R.id.now_playing_album_art:
                showMetadata(view);
                break;
        }
        // The long click is always consumed, so a plain click does not also fire after it.
        return true;
    }


    @Override
    public void onPause() {
        lyricsManager.l();
        super.onPause();
    }

    @Override
    public void onResume() {
        lyricsManager.k();
        super.onResume();
    }

    /**
     * Saved state is passed to setSavedState before the superclass stores the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        setSavedState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        Log.v(TAG, "onStart: " + this);
        super.onStart();

        // Control-view callbacks are wired only between onStart and onStop.
        controlView.setOnControlViewUpdateListener(this);

        // The anchor is found in the activity's view tree; onStop removes the control view from
        // it.
        detailContainer = (ViewGroup) getActivity().findViewById(R.id.now_playing_detail);
        controlView.setAnchorView(detailContainer);
        // Fill in the renderers available and listen for subsequently
        // discovered/removed renderers
        rendererAdapter.clear();
        // The list is rebuilt from scratch; addRendererListener returns the renderers already
        // known while registering for later changes.
        for (RendererDevice device : upnpManager.addRendererListener(deviceListener)) {
            Log.v(TAG, "Adding legacy renderer: " + device.getFriendlyName());
            rendererAdapter.addDeviceOrdered(new DeviceInfo(device));
        }
        // Forces a rebind on start, since proxies may have changed while stopped.
        needsRefresh = true;
        upnpManager.addPlayerSelectionListener(rendererSelectedListener);

        syncSelectedRenderer();
        // With several renderers the fragment listens to the player's transport itself so
        // onTransportChanged can bookmark on stop.
        if (upnpManager.hasMultipleRenderers() && upnpManager.getPlayerRenderer() != null) {
            if (upnpManager.getPlayerRenderer().getAVTransportProxy() != null) {
               upnpManager.getPlayerRenderer().getAVTransportProxy().setTransportListener(this);
            }
        }
    }

    @Override
    public void onStop() {
        Log.v(TAG, "onStop: " + this);
        super.onStop();
        controlView.setOnControlViewUpdateListener(null);
        // Only hides when the view still has a handler, since setControlsVisible posts on it.
        if (rootView.getHandler() != null) {
            setControlsVisible(false);
        }
        detailContainer.removeView(controlView);
        controlView.setAnchorView(null);
        // Unregistering here stops discovery and selection callbacks from reaching a stopped
        // fragment.
        if (upnpManager != null) {
            upnpManager.removePlayerSelectionListener(rendererSelectedListener);
            upnpManager.removeRendererListener(deviceListener);
        }
        if (trackProxy != null) {
            trackProxy.setNowPlayingListener(null);
        }
        if (levelMeter != null) {
            levelMeter.setMetadataListener(null);
        }
        // Clears any callbacks queued on the shared static handler.
        if (sMainHandler != null)
            sMainHandler.removeCallbacksAndMessages(null);

        // Polling stops with the fragment; the executor stays alive for the next start.
        if (meterPollTask != null) {
            meterPollTask.cancel(true);
            meterPollTask = null;
        }
        // The next onStart clears the adapter, so the header flag is reset to match.
        dummyDeviceAdded = false;
    }

    /**
     * Makes the given channel current and redraws for it: bookmark, video or image mode, YouTube
     * fragment, visibility, text, artwork and service logo; a null channel only updates the source
     * controls.
     */
    public void updateTrack(Channel track) {
        updateSourceControls();
        if (track == null) {
            Log.v(TAG, "No track data to display");
            return; // No track data to display
        }
        // Local means the player renderer runs on this device; video surface, YouTube and cover
        // image changes only apply then.
        boolean isLocal = hasActiveRenderer();
        this.track = track;

        // The track's own bookmark is taken when none is held, or when the held one belongs to a
        // different object id.
        if (track.getBookmark() != null && bookmark == null || (bookmark != null && !track.getObjectId().equals(bookmark.getObjectId()))) {
            bookmark = track.getBookmark();
        }
        track.getUpnpClass().equalsIgnoreCase("object.item.videoItem");
        // Video detection is a case-insensitive prefix match on "object.item.videoItem".
        isVideo = track.getUpnpClass().regionMatches(true, 0, "object.item.videoItem", 0,
                "object.item.videoItem".length());
        if (isVideo) {
            isImage = false;
            // The local surface is shown only for the default surface type; other types present
            // elsewhere.
            if (isLocal && videoSurfaceManager.getSurfaceType() == SurfaceType.DEFAULT) {
                videoSurface.setVisibility(true);
            }
        } else {
            isVideo = false;
            if (isLocal) {
                videoSurface.setVisibility(false);
            }
        }

        // A "youtube" URI plays in the embedded fragment only for a local renderer on the default
        // surface; every other case hides the fragment.
        if (track.getUri().startsWith("youtube")) {
            if (isLocal) {
                Log.v(TAG, "YouTubePlaying");
                // Controls are hidden before the fragment is shown, since youtubePlaying keeps
                // them hidden from now on.
                if (videoSurfaceManager.getSurfaceType() == SurfaceType.DEFAULT) {
                    youtubePlaying = true;
                    Log.v(TAG, "YouTubePlaying: Default surface");
                    updateControlVisibility(false);
                    controlView.hide();
                    showYouTube();
                } else { // Remove the youtube fragment if playing on remote surface
                    Log.v(TAG, "YouTubePlaying: Remote surface");
                    hideYouTube();
                }
            } else {
                // YouTube on another renderer is shown as ordinary media info.
                Log.v(TAG, "YouTube playing on other renderer");
                youtubePlaying = false;
                hideYouTube();
            }
        } else {
            Log.v(TAG, "NOT YouTubePlaying");
            youtubePlaying = false;
            hideYouTube();
        }

        // Image items set isImage, and the cover loads the image URI only for a local renderer;
        // the placeholder drawable is used until it loads.
        if (track.getUpnpClass().startsWith("object.item.imageItem")) {
            this.isImage = true;

            if (isLocal) {
                // Update Track and Album Image
                ImageLoader.load(coverImage,
                        track.getUri(), R.drawable.image);
            }
        } else {
            isImage = false;
        }

        // Reapplies layout with the current control state, since the video, image and YouTube
        // flags may just have changed.
        updateControlVisibility(controlView != null ? controlView.isShowing() : false);

        // A pinned control view is reshown unless YouTube now owns the screen.
        if (controlView.getMediaControlPinState() && !youtubePlaying) {
            controlView.show();
        }

        // A local image leaves all text blank so only the picture shows.
        if (isLocal && isImage) {
            trackText.setText(null);
            albumText.setText(null);
            artistText.setText(null);
            composerText.setText(null);
            streamText.setText(null);
        } else {
            trackText.setText(track.getTitle());
            albumText.setText(track.getAlbum());
            artistText.setText(track.getArtist());
            // The composer line appears only for "Classical" genre when the artist string does not
            // already contain the composer.
            if ("Classical".equals((track.getGenre())) && (track.getArtist() != null && !(track.getArtist().contains(track.getComposer())))) {
                composerText.setText(track.getComposer());
            } else {
                composerText.setText("");
            }
            // formatInfo was set by onNowPlayingChanged just before this update was posted.
            streamText.setText(formatInfo);
            Log.i(TAG, "AlbumArtURI: " + track.getImageUri());
            ImageLoader.load(albumArtButton,
                    track.getImageUri(), R.drawable.album);
        }
        // The logo is chosen by URI prefix; four prefixes have a bundled logo drawable, and any
        // other prefix clears it.
        if (track.getUri().startsWith("tidal")) {
            ImageLoader.load(logoView,
                    null, R.drawable.tidal_orig);
        } else if (track.getUri().startsWith("spotify")) {
            ImageLoader.load(logoView,
                    null, R.drawable.spotify_orig);
        } else if (track.getUri().startsWith("qobuz")) {
            ImageLoader.load(logoView,
                    null, R.drawable.qobuz_orig);
        } else if (track.getUri().startsWith("youtube")) {
            ImageLoader.load(logoView,
                    null, R.drawable.youtube_orig);
        } else {
            logoView.setImageBitmap(null);
        }

    }

    /**
     * The control view reports its own show or hide requests here; they go through
     * setControlsVisible so the timer and YouTube rules apply.
     */
    @Override
    public void onControlViewUpdate(boolean visible) {
        setControlsVisible(visible);
    }

    /**
     * The spinner gaining focus asks the control point to rediscover renderers, if it is available
     * yet.
     */
    @Override
    public void onFocusGained() {
        if (upnpManager != null) {
            // Request discovery of the renderers
            upnpManager.refreshRendererList();
        }
    }

    /**
     * Level strings arrive from the poll thread; parsing and drawable updates run on the UI
     * thread.
     */
    @Override
    public void onMetadataChanged(final String str) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                updateLevels(str);
            }
        };
        mainActivity.runOnUiThread(runnable);
    }

    @Override
    public void setSavedState(Bundle bundle) {
        // A null bundle is ignored instead of being passed to the superclass.
        if (bundle == null) {
            return;
        }
        super.setSavedState(bundle);
    }
}
