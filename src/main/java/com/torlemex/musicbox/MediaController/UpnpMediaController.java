/*
 * Adapts the UPnP proxies of one renderer device to the PlayerControls interface. setSource picks
 * a time, volume and transport proxy for the chosen source type and detaches this object from the
 * previous proxies. It then attaches this object to the new ones and fires each callback once so
 * listeners see the initial state. Queries read those proxy fields and fall back to a fixed
 * default while a proxy is null. Proxy callbacks are forwarded to the MediaControlListener and
 * TransportStateListener, so those listeners must be set before setSource to receive that initial
 * round. A position selected through setSpeed is held for a few seconds so getCurrentPosition does
 * not jump back while the device catches up.
 */
package com.torlemex.musicbox.MediaController;

import android.util.Log;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice;
import com.torlemex.musicbox.proxies.PlaybackTimeProxy;
import com.torlemex.musicbox.proxies.TrackInfoSource;
import com.torlemex.musicbox.proxies.TransportControl;
import com.torlemex.musicbox.proxies.TransportProxy;

/**
 * Wraps the UPnP proxies of a renderer device so that they conform to the internal media player
 * interface, for the source selected with setSource.
 */
public class UpnpMediaController implements PlayerControls, TransportProxy.TransportListener, PlaybackTimeProxy.PlaybackTimeListener, TransportControl.TransportListener {

    public static final long NANOS_PER_SECOND = 1000000000;
    public static final int POSITION_TOLERANCE_SECONDS = 3;
    /**
     * Three seconds in nanoseconds, the window during which a requested position can override the
     * device value.
     */
    public static final long SEEK_HOLD_NANOS = NANOS_PER_SECOND * POSITION_TOLERANCE_SECONDS;

    static final String LOG_TAG = "MediaControllerUpnp";

    public interface MediaControlListener {

        /**
         * Fired from onStateChanged, which runs when the volume proxy calls back and once when a
         * source with a volume proxy is attached.
         */
        void onSourceAttached();

        /**
         * Fired from onTick, which runs when the time proxy calls back and once when a source with
         * one is attached.
         */
        void onSourceDetached();

        /**
         * Fired from onTransportChanged, together with the transport state listener.
         */
        void onUpdate();
    }

    public interface TransportStateListener {

        void onTransportStateChanged(String transportStatus);
    }

    /**
     * A requested position plus the System.nanoTime deadline until which getCurrentPosition may
     * report it instead of the device value.
     */
    public class PendingSeek {
        public int position;
        public long deadline;

        public PendingSeek(int position, long deadline) {
            this.position = position;
            this.deadline = deadline;
        }
    }

    private RendererDevice source = null;
    private PlaybackTimeProxy mediaInfo = null;
    private TransportProxy volumeControl = null;
    private TransportControl transport = null;

    // -9 until a source has been selected
    private int sourceType = -9;
    // 0: no input, 1: input, 2: analog input, 3: USB audio input
    private int sourceKind = 0;
    /**
     * True only for source type 0; it backs isRepeatEnabled, isShuffleEnabled and isStopped.
     */
    private boolean localSource = false;

    private MediaControlListener mediaListener = null;
    private TransportStateListener transportListener = null;

    /**
     * Only setSpeed replaces this and nothing resets it to null, so only the deadline check in
     * getCurrentPosition limits its effect.
     */
    private PendingSeek pendingSeek = null;

    @Override
    public boolean isPlaying() {
        // Status strings are compared ignoring case, and a null status gives false here and in the
        // other status checks.
        return transport != null && "Playing".equalsIgnoreCase(transport.getStatus());
    }

    @Override
    public int getState() {
        return volumeControl != null ? volumeControl.getVolume() : 0;
    }

    @Override
    public int getVolume() {
        // Returns the volume proxy's time value truncated to int; getPlaybackIndex reports the
        // same value.
        return volumeControl != null ? (int) volumeControl.getTime() : 0;
    }

    @Override
    public boolean isActive() {
        // True only for record-list sources (kinds 1 to 3), which setSource assigns to any type
        // other than 0, 1 and 2.
        return sourceKind > 0;
    }

    @Override
    public boolean isBuffering() {
        return transport != null && "Stopped".equalsIgnoreCase(transport.getStatus());
    }

    @Override
    public boolean isRepeatEnabled() {
        return localSource;
    }

    @Override
    public boolean isShuffleEnabled() {
        return localSource;
    }

    @Override
    public boolean isOnline() {
        // True before any source is set (kind 0, type -9) and for types 0 and 2; false for type 1
        // and for record-list sources. isReady, isEnded and isPrepared use the same test.
        return sourceKind == 0 && sourceType != 1;
    }

    @Override
    public boolean isLoading() {
        return transport != null && transport.isAutoAdvance();
    }

    @Override
    public boolean isStopped() {
        return localSource;
    }

    @Override
    public boolean isReady() {
        return sourceKind == 0 && sourceType != 1;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean isEnded() {
        return sourceKind == 0 && sourceType != 1;
    }

    @Override
    public boolean isTrackChanging() {
        return transport != null && transport.isPlaying2();
    }

    @Override
    public boolean isPaused() {
        // False with no volume proxy or a volume of 0; otherwise it mirrors the proxy's muted
        // flag.
        return volumeControl != null && volumeControl.getVolume() != 0 ? volumeControl.isMuted() : false;
    }

    @Override
    public boolean isPreparing() {
        return true;
    }

    @Override
    public boolean isFinished() {
        // True when no volume proxy is attached or its volume is exactly 1 or 2.
        return volumeControl == null || volumeControl.getVolume() == 1 || volumeControl.getVolume() == 2;
    }

    @Override
    public boolean isAvailable() {
        return transport != null && "Playing".equalsIgnoreCase(transport.getStatus());
    }

    @Override
    public boolean hasNext() {
        return transport != null && "Recording".equalsIgnoreCase(transport.getStatus());
    }

    @Override
    public boolean isPrepared() {
        return sourceKind == 0 && sourceType != 1;
    }

    @Override
    public boolean isSeekable() {
        // True for kinds 1 and 2, false for kind 3 and for sources that are not record lists.
        return sourceKind > 0 && sourceKind < 3;
    }

    @Override
    public boolean isConnected() {
        return volumeControl != null ? volumeControl.isPlaying() : false;
    }

    @Override
    public int getBufferPercent() {
        return 0;
    }

    @Override
    public int getDuration() {
        return mediaInfo != null ? (int) mediaInfo.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        int position = mediaInfo != null ? (int) mediaInfo.getPosition() : 0;
        // Shortly after a seek, report the requested position until the reported one catches up
        if (pendingSeek != null) {
            long now = System.nanoTime();
            if (now < pendingSeek.deadline) {
                // With a pending position of 60 and the deadline not yet reached, a device value
                // of 10 or 64 reports 60, while 60 to 63 passes through; once the deadline passes,
                // the device value is always returned.
                if (position < pendingSeek.position || position > pendingSeek.position + POSITION_TOLERANCE_SECONDS) {
                    position = pendingSeek.position;
                }
            }
        }
        return position;
    }

    @Override
    public int getPlaybackIndex() {
        return getVolume();
    }

    @Override
    public boolean isVolumeMuted() {
        // Same as isConnected, the volume proxy's playing flag.
        return isConnected();
    }

    @Override
    public boolean isMuted() {
        // The record monitor; setShuffle switches it.
        return transport != null && transport.isShuffle();
    }

    @Override
    public boolean isRecording() {
        return isActive();
    }

    @Override
    public boolean isRecMonAvailable() {
        return isSeekable();
    }

    @Override
    public boolean isShowing() {
        return isOnline();
    }

    @Override
    public boolean isCompleted() {
        // True while the transport status is Recording, as hasNext reports.
        return hasNext();
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public boolean isAudioRouteAvailable() {
        return volumeControl != null;
    }

    @Override
    public void seekTo(int position) {
    }

    @Override
    public void pause() {
        if (transport != null) {
            transport.pause();
        }
    }

    @Override
    public void start() {
        if (transport != null) {
            transport.play();
        }
    }

    @Override
    public void stop() {
        if (transport != null) {
            transport.stop();
        }
    }

    @Override
    public void rewind() {
    }

    /**
     * Reloads the transport only for record-list sources; for other source types it does nothing.
     */
    @Override
    public void prepare() {
        if (transport != null) {
            if (sourceKind > 0) {
                transport.reload();
            }
        }
    }

    /**
     * Calls play and then pause on the volume proxy before refreshing the transport; each step is
     * skipped when its proxy is null.
     */
    @Override
    public void skipPrevious() {
        if (volumeControl != null) {
            volumeControl.play();
            volumeControl.pause();
        }
        if (transport != null) {
            transport.refresh();
        }
    }

    /**
     * Sets muted from the playing flag: a playing volume proxy gets muted false, an idle one muted
     * true.
     */
    @Override
    public void skipNext() {
        if (volumeControl != null) {
            if (volumeControl.isPlaying()) {
                volumeControl.setMuted(Boolean.FALSE);
            } else {
                volumeControl.setMuted(Boolean.TRUE);
            }
        }
    }

    @Override
    public void onStateChanged() {
        if (mediaListener != null) {
            mediaListener.onSourceAttached();
        }
    }

    /**
     * transport is dereferenced only when a transport state listener is set; during setSource it
     * is already non-null when this runs.
     */
    @Override
    public void onTransportChanged() {
        if (mediaListener != null) {
            mediaListener.onUpdate();
        }
        if (transportListener != null) {
            transportListener.onTransportStateChanged(transport.getStatus());
        }
    }

    @Override
    public void onTick() {
        if (mediaListener != null) {
            mediaListener.onSourceDetached();
        }
    }

    /**
     * Detaches this object from the current proxies and drops the media listener, but keeps the
     * transport state listener and the proxies themselves, so queries still answer.
     */
    public void clearListeners() {
        mediaListener = null;
        if (volumeControl != null) {
            volumeControl.setListener(null);
        }
        if (mediaInfo != null) {
            mediaInfo.setListener(null);
        }
        if (transport != null) {
            transport.setTransportListener(null);
        }
    }

    /**
     * A null device leaves source null, and setSource then never does anything for this instance.
     */
    public UpnpMediaController(RendererDevice source) {
        if (source != null) {
            this.source = source;
        }
    }

    /**
     * setSource runs here before any listener can be registered, so the initial callbacks of this
     * first selection reach no listener.
     */
    public UpnpMediaController(RendererDevice source, int sourceType) {
        if (source != null) {
            this.source = source;
            setSource(sourceType);
        }
    }

    public void setSource(int sourceType) {
        // Selecting the current type again does nothing; the initial -9 lets the first selection
        // of any other type through.
        if (this.source != null && this.sourceType != sourceType) {
            Log.i(LOG_TAG, "setSource: " + sourceType);

            // Reset first, because only some branches below set these two fields.
            sourceKind = 0;
            localSource = false;

            // The old proxies are detached before being replaced so they stop calling back into
            // this object.
            if (volumeControl != null) {
                volumeControl.setListener(null);
            }
            if (mediaInfo != null) {
                mediaInfo.setListener(null);
            }
            if (transport != null) {
                transport.setTransportListener(null);
            }

            // Type 2 uses the AV transport proxy for both position and transport and the rendering
            // control for volume; the other types use the time and volume proxies.
            if (sourceType == 2) {
                mediaInfo = source.getAVTransportProxy();
                volumeControl = source.getRenderingControlProxy();
                transport = source.getAVTransportProxy();
            } else {
                mediaInfo = source.getTimeProxy();
                volumeControl = source.getVolumeProxy();
                if (sourceType == 1) {
                    transport = source.getRadioProxy();
                } else if (sourceType == 0) {
                    transport = source.getPlaylistProxy();
                    localSource = true;
                } else {
                    sourceKind = 1;
                    transport = source.getRecordlistProxy();
                    if (transport != null && transport.isShuffle()) {
                        TrackInfoSource productProxy = source.getProductProxy();
                        if (productProxy != null && productProxy.getAlbum().equals("Analog")) {
                            sourceKind = 2;
                        }
                    } else if (transport != null) {
                        TrackInfoSource productProxy = source.getProductProxy();
                        if (productProxy != null && productProxy.getAlbum().equals("UsbAudio")) {
                            sourceKind = 3;
                        }
                    }
                }
            }
            // Stored before the listeners are attached, so callbacks fired below already see the
            // new source state.
            this.sourceType = sourceType;

            // Each attached proxy triggers its callback once here to push the initial state to the
            // listeners.
            if (volumeControl != null) {
                volumeControl.setListener(this);
                onStateChanged();
            }
            if (mediaInfo != null) {
                mediaInfo.setListener(this);
                onTick();
            }
            if (transport != null) {
                transport.setTransportListener(this);
                onTransportChanged();
            }
        }
    }

    @Override
    public void setMediaControlListener(MediaControlListener listener) {
        Log.d("MediaControllerUpnp", "setMediaControlUpdates");
        this.mediaListener = listener;
    }

    public void setTransportStateListener(TransportStateListener listener) {
        Log.d("MediaControllerUpnp", "setTransportStateListener");
        this.transportListener = listener;
    }

    /**
     * true advances with next, and false goes back with previous.
     */
    @Override
    public void setAutoPlay(boolean autoPlay) {
        if (transport != null) {
            if (autoPlay) {
                transport.next();
            } else {
                transport.previous();
            }
        }
    }

    /**
     * Passes the flag to the transport's repeat setting.
     */
    @Override
    public void setMuted(boolean autoPlay) {
        if (transport != null) {
            transport.setRepeat(autoPlay);
        }
    }

    /**
     * setShuffle and setRepeat both set the transport's shuffle flag, which isMuted reads back.
     */
    @Override
    public void setShuffle(boolean enable) {
        if (transport != null) {
            transport.setShuffle(enable);
        }
    }

    @Override
    public void setRepeat(boolean enable) {
        if (transport != null) {
            transport.setShuffle(enable);
        }
    }

    /**
     * speed is used as the track index to select; with no transport, neither the selection nor the
     * pending position is recorded.
     */
    @Override
    public void setSpeed(int speed) {
        if (transport != null) {
            transport.selectIndex(speed);
            // Records the given index as a pending position for SEEK_HOLD_NANOS, so
            // getCurrentPosition reports it while the device catches up.
            pendingSeek = new PendingSeek(speed, System.nanoTime() + SEEK_HOLD_NANOS);
        }
    }

    @Override
    public void setPlaybackIndex(int offset) {
    }

    /**
     * Forwards the value to the volume proxy's seek call.
     */
    @Override
    public void setBufferSize(int bufferSize) {
        if (volumeControl != null) {
            volumeControl.seek(bufferSize);
        }
    }

    @Override
    public void setVolume(int volume) {
        if (volumeControl != null) {
            volumeControl.setVolume(volume);
        }
    }
}
