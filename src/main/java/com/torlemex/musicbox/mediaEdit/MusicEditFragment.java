package com.torlemex.musicbox.mediaEdit;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.RemoteActionStatus.RemoteActionStatusPanel;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.MediaRemoteActionProxy;
import com.torlemex.musicbox.proxies.MusicEditProxy;
import com.torlemex.musicbox.remoteactions.MusicEditRemoteAction;
import com.torlemex.musicbox.remoteactions.MusicEditResponse;
import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteAction;
import com.torlemex.musicbox.remoteactions.RemoteInteraction;
import com.torlemex.musicbox.remoteactions.RemoteResponse;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This fragment edits the time range and metadata of a recorded track, and controls playback
 * of the recording while doing so.
 */

public class MusicEditFragment extends DialogHostFragment
        implements MediaRemoteActionProxy.RemoteActionListener,
        MediaRemoteActionProxy.RemoteResponseCallback,
        MusicEditProxy.MusicEditListener,
        MusicEditDialogFragment.MusicEditListener, MusicEditTimeDialogFragment.TimeEditListener {
    private static final String TAG = "MusicEditFragment";

    private MainActivity mainActivity;
    private Context context;
    /**
     * Points at this fragment so the anonymous click listeners can set it as the target of the
     * dialogs they open, which report back through onMusicEdited and onTimeEdited.
     */
    private MusicEditFragment targetFragment;

    /**
     * Proxy for the server's edit player. It is null when there is no control point, no selected
     * server, the server reports edit version zero, or after onStop, so callers check it before
     * use.
     */
    private MusicEditProxy playbackControl = null;

    /**
     * Remote-action proxy of the selected server, used to send the GET and SAVE actions. onStart
     * sets it only when the server reports a remote-action version above zero, and onStop does not
     * clear it.
     */
    private MediaRemoteActionProxy remoteSession = null;
    /**
     * Latest action list pushed by onActionsUpdated. It is copy-on-write, so a status panel
     * iterating it sees a snapshot while it is cleared and refilled.
     */
    private CopyOnWriteArrayList<RemoteAction> remoteActions;
    private RemoteActionStatusPanel remoteStatusView;

    /**
     * Drives the once-a-second progress refresh with message 0; created in onStart and set to null
     * in onStop.
     */
    private Handler handler = null;

    /**
     * Values of the editType argument. In onCreate they decide whether the track number is
     * shifted; in saveEdit they decide whether metadata is sent and whether a further new track is
     * prepared.
     */
    public static int EDIT_TYPE_CURRENT = 0; // Edit the existing item only
    public static int EDIT_TYPE_NEXT = 1; // Create a new item after the edited one
    public static int EDIT_TYPE_PREVIOUS = 2; // Create a new item before the edited one

    private int editType;
    private String trackId;
    private String trackTitle;
    /**
     * Track number as a string, possibly with a slash-separated second part such as 7/12, which
     * getTrackPart splits off.
     */
    private String trackNumber;
    private String artist;
    private String genre;
    private String discNumber;

    /**
     * Holds the editing controls; it replaces errorText once GET data is available.
     */
    private LinearLayout realPageLayout;

    private TextView errorText;
    private TextView titleText;

    private TextView fileStartTimeText;
    private TextView fileEndTimeText;
    private TextView fileDurTimeText;
    private TextView newDurText;
    private TextView newDurTimeText;

    private TextView winStartTimeText;
    private TextView winEndTimeText;
    private TextView messageText;

    private TextView newStartText;
    private TextView newStartTimeText;
    private TextView newEndText;
    private TextView newEndTimeText;

    private ImageButton winStartLeftButton;
    private ImageButton winStartRightButton;
    private ImageButton winEndLeftButton;
    private ImageButton winEndRightButton;

    private TextView volLabelText;
    private ImageButton muteButton;
    private ImageButton pauseButton;
    private TextView timeCurrentText;
    private TextView timeText;
    private TextView fromStartTimeText;
    private SeekBar progressBar;
    private SeekBar volBar;

    private Button gaplessStartButton;
    private Button gaplessEndButton;

    /**
     * Target of the latest seekTo; until it expires, updateProgress shows it in place of a player
     * time that has not caught up.
     */
    private PendingSeek pendingSeek = null;
    /**
     * True while the user drags the progress bar; the tick handler does not reschedule itself
     * while it is set.
     */
    private boolean isSeeking;
    /**
     * Set once the user moves the new start or end away from the GET selection;
     * updateNewRangeLabels then draws the matching labels in the selected colour.
     */
    private boolean startMarked = false;
    private boolean endMarked = false;
    /**
     * Number and title of the previous track, shown in the gapless-start toast; set from GET and
     * replaced after saving a new track.
     */
    private String prevTrackNo = null;
    private String prevTrackTitle = null;

    /**
     * Values from the GET response that are passed back unchanged in the SAVE action; cacheDir is
     * also sent to the player by sendEditData.
     */
    private String cacheDir = null;
    private String origPath = null;
    private boolean opGetIsDone = false;
    private int lastFileNo = -1;
    private int frameRate = 0;
    private int bitsPerSample = 0;
    private int numChannels = 0;
    /**
     * Set from the GET response; saveEdit shows a demo toast when it is true and sends the flag
     * with the action.
     */
    private boolean demo = false;

    // End time of the previous track
    private int prevTrackEndMs = -1;
    // Start time of the next track
    private int nextTrackStartMs = -1;
    /**
     * Number and title of the next track, used in the gapless-end toast and, in saveEdit, to
     * decide when the next track no longer follows.
     */
    private String nextTrackNo = null;
    private String nextTrackTitle = null;

    // The track range as reported by the server
    // Set from the GET response
    private int[] selectionMs = {0, 0};
    // The recording start and end times, used as limits on all range changes
    // Set from the GET response
    private int[] recordingBoundsMs = {0, 0};
    // The restricted window range (which must be fully inside the recording range)
    // Set from the GET response
    private int[] windowMs = {0, 0};
    // The new time range, which will be sent (via remoteSession) when the user saves
    // Set from the GET response
    private int[] newRangeMs = {0, 0};


    public MusicEditFragment() {
        // Required empty public constructor
    }

    /**
     * Keeps the context both as a Context for resources and toasts and cast to MainActivity for
     * runOnUiThread; the cast throws ClassCastException if the host is any other activity.
     */
    @Override
    public void onAttach(Context context) {
        Log.v(TAG, "onAttach");
        this.context = context;
        this.mainActivity = (MainActivity) context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");

        targetFragment = this;

        // Arguments must be present, because getArguments returning null would throw on the next
        // line. They are read before the saved state, so saved values override them where present.
        Bundle bundle = getArguments();
        editType = bundle.getInt("editType");
        trackId = bundle.getString("trackId");
        trackTitle = bundle.getString("trackTitle");
        trackNumber = bundle.getString("trackNumber"); // of the editing item
        artist = bundle.getString("artist"); // from the editing item
        discNumber = bundle.getString("discNumber"); // from the editing item
        genre = bundle.getString("genre"); // from the editing item

        // A saved state means the fragment is being recreated: the GET result and any user edits
        // come from the bundle rather than from the server.
        if (savedInstanceState != null) {
            opGetIsDone = savedInstanceState.getBoolean("opGetIsDone");
            trackTitle = savedInstanceState.getString("trackTitle", trackTitle);
            trackNumber = savedInstanceState.getString("trackNumber", trackNumber);
            artist = savedInstanceState.getString("artist", artist);
            genre = savedInstanceState.getString("genre", genre);
            // Each array replaces its default only when present, so a bundle without it keeps the
            // zeroed range.
            int[] array = savedInstanceState.getIntArray("newEnds");
            if (array != null) {
                newRangeMs = array;
            }
            array = savedInstanceState.getIntArray("selEnds");
            if (array != null) {
                selectionMs = array;
            }
            array = savedInstanceState.getIntArray("winEnds");
            if (array != null) {
                windowMs = array;
            }
            array = savedInstanceState.getIntArray("recEnds");
            if (array != null) {
                recordingBoundsMs = array;
            }
            startMarked = savedInstanceState.getBoolean("markStartPressed");
            endMarked = savedInstanceState.getBoolean("markEndPressed");
            cacheDir = savedInstanceState.getString("cacheDir", null);
            origPath = savedInstanceState.getString("origPath", null);
            lastFileNo = savedInstanceState.getInt("lastFileNo", -1);
            frameRate = savedInstanceState.getInt("frameRate", 0);
            bitsPerSample = savedInstanceState.getInt("bitsPerSample", 0);
            numChannels = savedInstanceState.getInt("numChannels", 0);
            demo = savedInstanceState.getBoolean("demo");
            prevTrackEndMs = savedInstanceState.getInt("prevTrackEndMs", -1);
            // When the bundle lacks the neighbour names they become empty strings here, not null.
            prevTrackNo = savedInstanceState.getString("prevTrackNo", "");
            prevTrackTitle = savedInstanceState.getString("prevTrackTitle", "");
            nextTrackStartMs = savedInstanceState.getInt("nextTrackStartMs", -1);
            nextTrackNo = savedInstanceState.getString("nextTrackNo", "");
            nextTrackTitle = savedInstanceState.getString("nextTrackTitle", "");
        } else {
            // A fresh edit that creates a neighbouring track gets a placeholder title and a number
            // one above or below the edited track. For example, 7/12 becomes 8/12 for
            // EDIT_TYPE_NEXT and 6/12 for EDIT_TYPE_PREVIOUS. context was set in onAttach, which
            // runs before onCreate.
            if (editType != EDIT_TYPE_CURRENT) {
                trackTitle = context.getString(R.string.musicEdit_newTrack);
                if (editType == EDIT_TYPE_NEXT) {
                    trackNumber = incrementTrackNo(trackNumber, 1);
                } else {
                    trackNumber = incrementTrackNo(trackNumber, -1);
                }
            }
        }

        remoteActions = new CopyOnWriteArrayList<RemoteAction>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        // Binds all views here, including the status panel; onStart and the response callbacks
        // rely on these fields being set.
        View view = inflater.inflate(R.layout.music_edit, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();

        updateTrackTitle();

        // onStop sets the handler to null, so each start normally makes a new one holding a weak
        // reference to this fragment.
        if (handler == null) {
            handler = new FragmentHandler(this);
        }

        // Resolved again on every start from the currently selected server.
        playbackControl = null;
        UpnpControlPoint.ServerDevice serverDevice;
        UpnpControlPoint controlPoint;
        controlPoint = OpenHomeStack.peekInstance().getControlPoint();
        if (controlPoint == null) {
            Log.e(TAG, "onStart: controlPoint is null");
        } else {
            serverDevice = controlPoint.getSelectedServer();
            if (serverDevice != null) {
                if (serverDevice.getMusicEditVersion() > 0) {
                    playbackControl = serverDevice.getMusicEditProxy();
                }
                if (playbackControl != null) {
                    // The proxy is loaded, then reports volume and transport changes back through
                    // onVolumeChanged and onTransportStateChanged.
                    playbackControl.load();
                    playbackControl.setListener(this);
                }
                if (serverDevice.getRemoteActionVersion() > 0) {
                    remoteSession = serverDevice.getRemoteActionProxy();
                }
                // The page works only if the remote-action proxy lists MusicEditRemoteAction as
                // supported; otherwise errorText shows the unsupported message.
                if (remoteSession != null && remoteSession.isSupportedAction(
                        MusicEditRemoteAction.class.getSimpleName())) {
                    remoteSession.addListener(this);
                    // Without a completed GET a new one is queued, and its response arrives in
                    // onResponse. After recreation the stored values are redrawn instead, in the
                    // same order as the GET path.
                    if (!opGetIsDone) {
                        MusicEditRemoteAction getAction =
                            new MusicEditRemoteAction(trackId, MusicEditRemoteAction.Op.GET);
                        getAction.setTrackId(trackId);
                        getAction.setEditType(editType);
                        remoteSession.addRemoteAction(getAction, this);
                    } else {
                        errorText.setVisibility(View.GONE);
                        realPageLayout.setVisibility(View.VISIBLE);
                        // Gapless buttons are enabled only when the server reported a neighbouring
                        // track; -1 marks that there is none.
                        gaplessStartButton.setEnabled(prevTrackEndMs > -1);
                        gaplessEndButton.setEnabled(nextTrackStartMs > -1);
                        updateSelectionLabels();
                        updateWindowUi();
                        updateNewRangeLabels();
                    }
                } else {
                    errorText.setText(getString(R.string.musicEdit_unsupported));
                }
            }
        }

        // Draws volume and play state once now; both post to the UI thread and do nothing while
        // playbackControl is null.
        onVolumeChanged();
        onTransportStateChanged();
    }

    @Override
    public void onStop() {
        Log.v(TAG, "onStop");
        super.onStop();

        // Detaches from the player so it sends no callbacks while stopped; onStart fetches the
        // proxy again.
        if (playbackControl != null) {
            playbackControl.setListener(null);
            playbackControl = null;
        }

        if (remoteSession != null) {
            remoteSession.removeListener(this);
        }

        // Messages already queued still reach FragmentHandler, which returns at once because
        // playbackControl is now null.
        if (handler != null) {
            handler = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Writes every value needed to redraw without a new GET. The keys must match those read in
     * onCreate. Strings are written only when non-null, so onCreate's defaults apply to absent
     * ones. discNumber is not written because onCreate always reads it from the arguments.
     */
    @Override
    public void setSavedState(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        bundle.putBoolean("opGetIsDone", opGetIsDone);
        bundle.putIntArray("newEnds", newRangeMs);
        bundle.putIntArray("selEnds", selectionMs);
        bundle.putIntArray("winEnds", windowMs);
        bundle.putIntArray("recEnds", recordingBoundsMs);
        bundle.putBoolean("markStartPressed", startMarked);
        bundle.putBoolean("markEndPressed", endMarked);
        bundle.putInt("lastFileNo", lastFileNo);
        bundle.putInt("frameRate", frameRate);
        bundle.putInt("bitsPerSample", bitsPerSample);
        bundle.putInt("numChannels", numChannels);
        bundle.putBoolean("demo", demo);
        bundle.putInt("prevTrackEndMs", prevTrackEndMs);
        bundle.putInt("nextTrackStartMs", nextTrackStartMs);
        if (trackTitle != null) {
            bundle.putString("trackTitle", trackTitle);
        }
        if (trackNumber != null) {
            bundle.putString("trackNumber", trackNumber);
        }
        if (artist != null) {
            bundle.putString("artist", artist);
        }
        if (genre != null) {
            bundle.putString("genre", genre);
        }
        if (cacheDir != null) {
            bundle.putString("cacheDir", cacheDir);
        }
        if (origPath != null) {
            bundle.putString("origPath", origPath);
        }
        if (prevTrackNo != null) {
            bundle.putString("prevTrackNo", prevTrackNo);
        }
        if (prevTrackTitle != null) {
            bundle.putString("prevTrackTitle", prevTrackTitle);
        }
        if (nextTrackNo != null) {
            bundle.putString("nextTrackNo", nextTrackNo);
        }
        if (nextTrackTitle != null) {
            bundle.putString("nextTrackTitle", nextTrackTitle);
        }
        super.setSavedState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Reuses setSavedState so both save paths write the same keys.
        setSavedState(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Only ProgressResponse objects are forwarded to the status panel; any other response type is
     * ignored here.
     */
    @Override
    public void onProgress(RemoteResponse response, MediaRemoteActionProxy remoteActionProxy) {
        if (response instanceof ProgressResponse) {
            ProgressResponse progressResponse = (ProgressResponse) response;
            if (remoteStatusView != null) {
                remoteStatusView.updateResponse(progressResponse);
            }
        }
    }

    @Override
    public void onInteraction(RemoteInteraction interaction,
                              MediaRemoteActionProxy remoteActionProxy) {
    }

    /**
     * Replaces the local list with the proxy's full current list and passes it, with the proxy's
     * progress responses, to the status panel if one exists.
     */
    @Override
    public void onActionsUpdated(List<RemoteAction> newRemoteActions,
                                 MediaRemoteActionProxy remoteActionProxy) {
        Log.i(TAG, "onActionsUpdated");
        remoteActions.clear();
        remoteActions.addAll(newRemoteActions);
        List<RemoteResponse> responseList = remoteActionProxy.readProgress();
        if (remoteStatusView != null) {
            remoteStatusView.updateActions(remoteActions, responseList);
        }
    }

    /**
     * The view update is posted to the UI thread because it touches views; onStart also calls this
     * directly.
     */
    @Override
    public void onVolumeChanged() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateVolume();
            }
        });
    }

    @Override
    public void onTransportStateChanged() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updatePauseButton();
            }
        });
    }

    /**
     * Result of the metadata dialog opened by Save for new tracks; a null title saves nothing. A
     * non-empty disc value is appended after a slash, so track 5 with disc 2 becomes 5/2, and an
     * empty disc leaves 5.
     */
    @Override
    public void onMusicEdited(String titleString, String artistString, String trackNo,
                              String discNo, String genreString, String action) {
        if (titleString != null) {
            trackTitle = titleString;
            artist = artistString;
            if (discNo.isEmpty()) {
                trackNumber = trackNo;
            } else {
                trackNumber = trackNo + "/" + discNo;
            }
            genre = genreString;
            saveEdit();
        }
    }

    /**
     * Result of the time dialog, where a negative ms means the dialog was cancelled. Window times
     * go to adjustWindowBound, which snaps them to whole minutes; range times are clamped into the
     * window first.
     */
    @Override
    public void onTimeEdited(boolean start, boolean window, int ms) {
        if (ms < 0) {
            Log.d(TAG, "onMusicEditTime: cancel");
            return;
        }
        Log.d(TAG, "onMusicEditTime: start " + start + ", window " + window +
            ", time " + formatTimestamp(ms) + " (" + ms +")");
        if (window) {
            adjustWindowBound(start, 0, ms);
        } else {
            // ms here is new range time which must be within the current window bounds
            if (ms < windowMs[0]) {
                ms = windowMs[0];
            } else if (ms > windowMs[1]) {
                ms = windowMs[1];
            } else if (ms > recordingBoundsMs[1]) {
                ms = recordingBoundsMs[1];
            }
            if (start) {
                startMarked = true;
                newRangeMs[0] = ms;
            } else {
                endMarked = true;
                newRangeMs[1] = ms;
            }
            updateNewRangeLabels();
            // -1 makes updateProgress read the player time.
            updateProgress(-1);
        }
    }

    /**
     * Callback for the GET action queued in onStart. Once one GET has been applied, later GET
     * responses are ignored, so the user's range changes are not reset.
     */
    @Override
    public void onResponse(RemoteResponse response) {
        if (response instanceof MusicEditResponse) {
            final MusicEditResponse musicEditResponse = (MusicEditResponse) response;
            Log.d(TAG, "onRemoteData: op  " + musicEditResponse.getOp());
            if (musicEditResponse.getOp() == MusicEditRemoteAction.Op.GET) {
                if (opGetIsDone) {
                    Log.w(TAG, "onRemoteData: GET but opGetIsDone is already set, so ignoring");
                } else {
                    if (mainActivity != null) {
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An error response keeps the page hidden and shows the server's
                                // message in errorText.
                                if (musicEditResponse.isError()) {
                                    errorText.setText(musicEditResponse.getMessage());
                                } else {
                                    opGetIsDone = true;
                                    errorText.setVisibility(View.GONE);
                                    realPageLayout.setVisibility(View.VISIBLE);
                                    cacheDir = musicEditResponse.getCacheDir();
                                    origPath = musicEditResponse.getOrigPath();
                                    // Extract data from response
                                    selectionMs[0] = musicEditResponse.getStartMs();
                                    selectionMs[1] = musicEditResponse.getEndMs();
                                    recordingBoundsMs[0] = musicEditResponse.getRecStartMs();
                                    recordingBoundsMs[1] = musicEditResponse.getRecEndMs();
                                    prevTrackEndMs = musicEditResponse.getPrevTrackEndMs();
                                    prevTrackNo = musicEditResponse.getPrevTrackNo();
                                    prevTrackTitle = musicEditResponse.getPrevTrackTitle();
                                    nextTrackStartMs = musicEditResponse.getNextTrackStartMs();
                                    nextTrackNo = musicEditResponse.getNextTrackNo();
                                    nextTrackTitle = musicEditResponse.getNextTrackTitle();
                                    lastFileNo = musicEditResponse.getLastFileNo();
                                    frameRate = musicEditResponse.getFrameRate();
                                    bitsPerSample = musicEditResponse.getBitsPerSample();
                                    numChannels = musicEditResponse.getNumChannels();
                                    demo = musicEditResponse.isDemo();
                                    // Set initial view state
                                    updateSelectionLabels();
                                    // The window is derived from the selection, then the new range
                                    // copies the selection. The player setup below reads the
                                    // window, so this order must hold.
                                    snapWindowToMinutes();
                                    newRangeMs[0] = selectionMs[0];
                                    newRangeMs[1] = selectionMs[1];
                                    updateNewRangeLabels();
                                    // Set up the player
                                    sendEditData(musicEditResponse.getFirstFileNo(),
                                        musicEditResponse.getFilenameList());
                                    // Starts the display at the window start, converted to
                                    // seconds.
                                    updateProgress(windowMs[0] / 1000);
                                    gaplessStartButton.setEnabled(prevTrackEndMs > -1);
                                    gaplessEndButton.setEnabled(nextTrackStartMs > -1);
                                    updatePauseButton();
                                    updateVolume();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Shows only the part of the track number before any slash, three spaces, then the title; a
     * null or empty number gives an empty prefix.
     */
    private void updateTrackTitle() {
        titleText.setText(getTrackPart(trackNumber, 0) + "   " + trackTitle);
    }

    /**
     * Looks up each view and wires its listener. The listeners read the shared millisecond arrays
     * and playbackControl at click time, not at bind time.
     */
    private void bindViews(View view) {
        errorText = view.findViewById(R.id.musicEdit_error);
        realPageLayout = view.findViewById(R.id.musicEdit_realPage);

        titleText = view.findViewById(R.id.musicEdit_title);

        fileStartTimeText = view.findViewById(R.id.musicEdit_fileStartTime);
        fileEndTimeText = view.findViewById(R.id.musicEdit_fileEndTime);
        fileDurTimeText = view.findViewById(R.id.musicEdit_fileDurTime);
        newDurText = view.findViewById(R.id.musicEdit_newDur);
        newDurTimeText = view.findViewById(R.id.musicEdit_newDurTime);

        winStartTimeText = view.findViewById(R.id.musicEdit_winStartTime);
        winEndTimeText = view.findViewById(R.id.musicEdit_winEndTime);
        messageText = view.findViewById(R.id.musicEdit_message);

        newStartText = view.findViewById(R.id.musicEdit_newStart);
        newStartTimeText = view.findViewById(R.id.musicEdit_newStartTime);
        newStartTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "Clicked new start time");
                showTimeDialog(true, false);
            }
        });
        newEndText = view.findViewById(R.id.musicEdit_newEnd);
        newEndTimeText = view.findViewById(R.id.musicEdit_newEndTime);
        newEndTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "Clicked end start time");
                showTimeDialog(false, false);
            }
        });

        winStartLeftButton = view.findViewById(R.id.musicEdit_winStartLeftBtn);
        winStartLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustWindowBound(true, -1, 0);
            }
        });

        winStartRightButton = view.findViewById(R.id.musicEdit_winStartRightBtn);
        winStartRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustWindowBound(true, 1, 0);
            }
        });

        winEndLeftButton = view.findViewById(R.id.musicEdit_winEndLeftBtn);
        winEndLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustWindowBound(false, -1, 0);
            }
        });

        winEndRightButton = view.findViewById(R.id.musicEdit_winEndRightBtn);
        winEndRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustWindowBound(false, 1, 0);
            }
        });

        TextView winStart = view.findViewById(R.id.musicEdit_windowStart);
        winStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimeDialog(true, true);
            }
        });
        TextView winEnd = view.findViewById(R.id.musicEdit_windowEnd);
        winEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimeDialog(false, true);
            }
        });

        // Marks the new start at the player's current position; getTime is in seconds, so 83
        // becomes 83000 ms. Nothing is clamped here; saveEdit later clamps the start to the
        // recording start.
        Button startBtn = view.findViewById(R.id.musicEdit_startBtn);
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playbackControl != null) {
                    startMarked = true;
                    newRangeMs[0] = playbackControl.getTime() * 1000;
                    updateNewRangeLabels();
                    updateProgress(-1);
                }
            }
        });

        // Works like the start button, except the end is capped at the recording end straight away
        // and the progress display is not refreshed.
        Button endBtn = view.findViewById(R.id.musicEdit_endBtn);
        endBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playbackControl != null) {
                    endMarked = true;
                    newRangeMs[1] =
                            playbackControl.getTime() * 1000;
                    if (newRangeMs[1] > recordingBoundsMs[1]) {
                        newRangeMs[1] = recordingBoundsMs[1];
                    }
                    updateNewRangeLabels();
                }
            }
        });

        // Disabled until GET reports a previous track. It sets the new start to the previous
        // track's end, so the new track begins exactly where that one finishes.
        gaplessStartButton = view.findViewById(R.id.musicEdit_gaplessStartBtn);
        gaplessStartButton.setEnabled(false);
        gaplessStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (prevTrackEndMs > -1) {
                    startMarked = true;
                    newRangeMs[0] = prevTrackEndMs;
                    updateNewRangeLabels();
                    updateProgress(-1);
                    // This toast appends the neighbour's number and title to a fixed string, while
                    // the end toast passes them as a format argument.
                    String str = getResources().getString(R.string.musicEdit_gaplessToast) +
                            prevTrackNo + "  " + prevTrackTitle;
                    Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
                }
            }
        });

        gaplessEndButton = view.findViewById(R.id.musicEdit_gaplessEndBtn);
        gaplessEndButton.setEnabled(false);
        gaplessEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (nextTrackStartMs > -1) {
                    endMarked = true;
                    newRangeMs[1] = nextTrackStartMs;
                    updateNewRangeLabels();
                    updateProgress(-1);
                    String str = getResources().getString(R.string.musicEdit_gaplessEndToast,
                            nextTrackNo + "  " + nextTrackTitle);
                    Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Edits of the current track save at once. A new track first collects metadata in
        // MusicEditDialogFragment, whose result returns through onMusicEdited, which then calls
        // saveEdit.
        Button saveBtn = view.findViewById(R.id.musicEdit_saveBtn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Clicked Save for editType " + editType);
                if (editType == EDIT_TYPE_CURRENT) {
                    saveEdit();
                } else {
                    // Show a dialog fragment to enable the user to set metadata for the new track
                    MusicEditDialogFragment musicEditDialogFragment =
                            MusicEditDialogFragment.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putString("artist", artist);
                    // The track number is split at the slash into value and total for the dialog;
                    // for 8/12 these are 8 and 12.
                    bundle.putString("trackNoValue", getTrackPart(trackNumber, 0));
                    bundle.putString("trackNoTotal", getTrackPart(trackNumber, 1));
                    bundle.putString("genre", genre);
                    musicEditDialogFragment.setArguments(bundle);
                    musicEditDialogFragment.setTargetFragment(targetFragment, 0);
                    musicEditDialogFragment.show(getFragmentManager(), "musicEdit");
                }
            }
        });

        volLabelText = view.findViewById(R.id.musicEdit_volLabel);
        timeCurrentText = view.findViewById(R.id.musicEdit_timeCurrent);
        timeText = view.findViewById(R.id.musicEdit_time);
        fromStartTimeText = view.findViewById(R.id.fromStart_time);

        muteButton = view.findViewById(R.id.musicEdit_mute);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label and icon are refreshed right after the toggle from the proxy's current
                // state.
                if (playbackControl != null) {
                    playbackControl.toggleMute();
                }
                updateVolume();
            }
        });

        pauseButton = view.findViewById(R.id.musicEdit_pause);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playbackControl != null) {
                    playbackControl.togglePlayPause();
                }
                updatePauseButton();
            }
        });

        // Fast-forward jumps 15 seconds and rewind 5, through seekBy.
        ImageButton rightBtn = view.findViewById(R.id.musicEdit_ffwd);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                seekBy(true);
            }
        });

        ImageButton leftBtn = view.findViewById(R.id.musicEdit_rew);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                seekBy(false);
            }
        });

        // Next and previous jump to the new end and the new start, converted from ms to whole
        // seconds by integer division.
        ImageButton nextBtn = view.findViewById(R.id.musicEdit_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                seekTo(newRangeMs[1] / 1000);
            }
        });

        ImageButton prevBtn = view.findViewById(R.id.musicEdit_prev);
        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                seekTo(newRangeMs[0] / 1000);
            }
        });

        // The bar has 1000 steps across the current window, not across the whole recording.
        progressBar = view.findViewById(R.id.musicEdit_progress);
        if (progressBar != null) {
            progressBar.setOnSeekBarChangeListener(seekChangeListener);
            progressBar.setMax(1000);
        }

        volBar = view.findViewById(R.id.musicEdit_volBar);
        if (volBar != null) {
            volBar.setOnSeekBarChangeListener(volumeChangeListener);
            // Volume runs from 0 to 99.
            volBar.setMax(99);
        }

        remoteStatusView = new RemoteActionStatusPanel(view, MusicEditRemoteAction.class,
                mainActivity, R.id.musicedit_progress);
    }

    /**
     * Formats whole seconds, with hours only when nonzero: 75 gives 01:15, 3725 gives 1:02:05 and
     * -75 gives -01:15. The fixed locale keeps the digit format the same on every device.
     */
    private String formatDuration(int durationSeconds) {
        boolean isNegative = (durationSeconds < 0);
        durationSeconds = Math.abs(durationSeconds);
        int seconds = durationSeconds % 60;
        int minutes = (durationSeconds / 60) % 60;
        int hours = durationSeconds / 3600;
        String sign = "";
        if (isNegative) {
            sign = "-";
        }
        if (hours > 0) {
            return String.format(Locale.UK, "%s%d:%02d:%02d", sign, hours, minutes, seconds);
        } else {
            return String.format(Locale.UK, "%s%02d:%02d", sign, minutes, seconds);
        }
    }

    // Format time in ms as mm:ss.t
    private String formatTimestamp(int ms) {
        // Minutes are not folded into hours, so 3723456 ms gives 62:03.4; tenths are cut off, not
        // rounded.
        int tenths = (ms / 100) % 10;
        int seconds = (ms / 1000) % 60;
        int minutes = (ms / 1000) / 60;
        return String.format(Locale.UK, "%02d:%02d.%01d", minutes, seconds, tenths);
    }

    /**
     * Range times are limited to the window. Each window bound is limited by the recording and by
     * staying at least one minute from the other bound; with a window of 120000 to 300000, the
     * start dialog allows the recording start up to 240000.
     */
    private void showTimeDialog(boolean start, boolean window) {
        MusicEditTimeDialogFragment musicEditTimeDialogFragment =
                MusicEditTimeDialogFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putBoolean("start", start);
        bundle.putBoolean("window", window);
        if (!window) {
            if (start) {
                bundle.putInt("initialTimeMs", newRangeMs[0]);
            } else {
                bundle.putInt("initialTimeMs", newRangeMs[1]);
            }
            bundle.putInt("lowLimitMs", windowMs[0]);
            bundle.putInt("highLimitMs", windowMs[1]);
        } else {
            if (start) {
                bundle.putInt("initialTimeMs", windowMs[0]);
                bundle.putInt("lowLimitMs", recordingBoundsMs[0]);
                bundle.putInt("highLimitMs", windowMs[1] - ONE_MINUTE_MS);
            } else {
                bundle.putInt("initialTimeMs", windowMs[1]);
                bundle.putInt("lowLimitMs", windowMs[0] + ONE_MINUTE_MS);
                bundle.putInt("highLimitMs", recordingBoundsMs[1]);
            }
        }
        musicEditTimeDialogFragment.setArguments(bundle);
        musicEditTimeDialogFragment.setTargetFragment(targetFragment, 0);
        musicEditTimeDialogFragment.show(getFragmentManager(), "MusicEditTimeDialog");
    }

    private void updateSelectionLabels() {
        fileStartTimeText.setText(formatTimestamp(selectionMs[0]));
        fileEndTimeText.setText(formatTimestamp(selectionMs[1]));
        fileDurTimeText.setText(formatTimestamp(selectionMs[1] - selectionMs[0]));
    }

    /**
     * Marked labels take the selected colour; unmarked ones take messageText's default colour, so
     * they look like ordinary text. The duration label is coloured when either end is marked.
     */
    private void updateNewRangeLabels() {
        newStartTimeText.setText(formatTimestamp(newRangeMs[0]));
        if (startMarked) {
            newStartText.setTextColor(context.getResources().getColor(R.color.selected_foreground));
        } else {
            newStartText.setTextColor(messageText.getTextColors().getDefaultColor());
        }

        newEndTimeText.setText(formatTimestamp(newRangeMs[1]));
        if (endMarked) {
            newEndText.setTextColor(context.getResources().getColor(R.color.selected_foreground));
        } else {
            newEndText.setTextColor(messageText.getTextColors().getDefaultColor());
        }

        newDurTimeText.setText(formatTimestamp(newRangeMs[1] - newRangeMs[0]));
        if (startMarked || endMarked) {
            newDurText.setTextColor(context.getResources().getColor(R.color.selected_foreground));
        } else {
            newDurText.setTextColor(messageText.getTextColors().getDefaultColor());
        }
    }

    /**
     * While playing, each call sends an immediate message 0 that starts the tick loop; seekBy and
     * the start of a bar drag remove pending ticks.
     */
    private void updatePauseButton() {
        if (playbackControl != null) {
            if (playbackControl.isPlaying()) {
                pauseButton.setImageResource(R.drawable.ic_media_pause);
                handler.sendEmptyMessage(0);
            } else {
                pauseButton.setImageResource(R.drawable.ic_media_play);
            }
        }
    }

    /**
     * Redraws the window labels and enables each arrow only if a one-minute move keeps the window
     * legal. For example, start-right is disabled once start plus one minute reaches the end. The
     * window is then pushed to the player.
     */
    private void updateWindowUi() {
        winStartTimeText.setText(formatDuration(windowMs[0] / 1000));
        winEndTimeText.setText(formatDuration(windowMs[1] / 1000));
        // timeText shows the window end, which is the right end of the progress bar.
        timeText.setText(formatDuration(windowMs[1] / 1000));
        if (windowMs[0] <= recordingBoundsMs[0]) {
            setButtonEnabled(winStartLeftButton, false);
        } else {
            setButtonEnabled(winStartLeftButton, true);
        }
        if (windowMs[0] + ONE_MINUTE_MS >= windowMs[1]) {
            setButtonEnabled(winStartRightButton, false);
        } else {
            setButtonEnabled(winStartRightButton, true);
        }
        if (windowMs[1] - ONE_MINUTE_MS <= windowMs[0]) {
            setButtonEnabled(winEndLeftButton, false);
        } else {
            setButtonEnabled(winEndLeftButton, true);
        }
        if (windowMs[1] >= recordingBoundsMs[1]) {
            setButtonEnabled(winEndRightButton, false);
        } else {
            setButtonEnabled(winEndRightButton, true);
        }
        if (playbackControl != null) {
            playbackControl.setWindow(windowMs[0], windowMs[1]);
        }
        updateProgress(-1);
    }

    private void updateVolume() {
        if (playbackControl != null) {
            int volume = playbackControl.getVolume();
            if (playbackControl.isMuted()) {
                String mute = context.getResources().getString(R.string.media_control_mute);
                volLabelText.setText(mute + volume);
                muteButton.setImageResource(R.drawable.ic_action_volume_muted);
            } else {
                String mute = context.getResources().getString(R.string.media_control_volume);
                volLabelText.setText(mute + volume);
                muteButton.setImageResource(R.drawable.ic_action_volume_on);
            }
            volBar.setProgress(volume);
        }
    }

    /**
     * Greys a disabled arrow with a lighting filter that multiplies by and adds the same grey, and
     * clears the filter on enable; the state check skips calls that change nothing.
     */
    private void setButtonEnabled(ImageButton btn, boolean enabled) {
        if (btn.isEnabled() != enabled) {
            if (enabled) {
                btn.clearColorFilter();
            } else {
                btn.setColorFilter(new LightingColorFilter(context.getResources().getColor(R.color.highresaudio_grey), context.getResources().getColor(R.color.highresaudio_grey)));
            }
            btn.setEnabled(enabled);
        }
    }

    /**
     * Moves one window bound: increment -1 or 1 steps it by a minute, and 0 sets it to time. It is
     * then clamped to the recording, moved back a minute if it meets or crosses the other bound,
     * or else rounded inward to a whole minute. For example, a start of 90000 becomes 120000 and
     * an end of 250000 becomes 240000.
     */
    private void adjustWindowBound(boolean isStart, int increment, int time) {
        // With increment 0, delta is not used.
        int delta = increment == -1 ? -ONE_MINUTE_MS : ONE_MINUTE_MS;
        if (isStart) {
            if (increment == 0) {
                windowMs[0] = time;
            } else {
                windowMs[0] += delta;
            }
            if (windowMs[0] < recordingBoundsMs[0]) {
                windowMs[0] = recordingBoundsMs[0];
            } else if (windowMs[0] >= windowMs[1]) {
                windowMs[0] = windowMs[0] - ONE_MINUTE_MS;
            } else if (windowMs[0] % ONE_MINUTE_MS != 0) {
                windowMs[0] = (windowMs[0] / ONE_MINUTE_MS + 1) * ONE_MINUTE_MS;
            }
        } else {
            if (increment == 0) {
                windowMs[1] = time;
            } else {
                windowMs[1] += delta;
            }
            // The end is checked against the recording end first, so an end at or past it is set
            // to exactly the recording end, even when that is not a whole minute.
            if (windowMs[1] >= recordingBoundsMs[1]) {
                windowMs[1] = recordingBoundsMs[1];
            } else if (windowMs[1] <= windowMs[0]) {
                windowMs[1] = windowMs[1] + ONE_MINUTE_MS;
            } else if (windowMs[1] % ONE_MINUTE_MS != 0) {
                windowMs[1] = (windowMs[1] / ONE_MINUTE_MS) * ONE_MINUTE_MS;
            }
        }
        updateWindowUi();
    }

    /**
     * Sets the window to whole minutes around the selection, the start rounded down and the end up
     * to the next minute, each limited to the recording. A selection of 95000 to 250000 gives
     * 60000 to 300000, and an end already on a minute such as 240000 still moves up to 300000.
     */
    private void snapWindowToMinutes() {
        windowMs[0] = (selectionMs[0] / ONE_MINUTE_MS) * ONE_MINUTE_MS;
        if (windowMs[0] < recordingBoundsMs[0]) {
            windowMs[0] = recordingBoundsMs[0];
        }
        windowMs[1] = (selectionMs[1] / ONE_MINUTE_MS + 1) * ONE_MINUTE_MS;
        if (windowMs[1] > recordingBoundsMs[1]) {
            windowMs[1] = recordingBoundsMs[1];
        }
        updateWindowUi();
    }

    /**
     * time is in seconds, and a negative value means use the player's time. The bar value is
     * thousandths of the window: with a window of 60000 to 300000 (240 s) and a time of 120 s, pos
     * is 60 and 1000*60/240 gives 250.
     */
    private void updateProgress(int time) {
        if (playbackControl == null) {
            return;
        }

        if (time < 0) {
            time = playbackControl.getTime();
            // Shortly after a seek, keep showing the seek target until the player catches up
            if (pendingSeek != null && System.nanoTime() < pendingSeek.expiresAtNanos) {
                // A player time before the target or more than SEEK_TOLERANCE_SECONDS after it
                // counts as stale; with a target of 90, times 90 and 91 are shown and 85 is
                // replaced by 90.
                if (time < pendingSeek.positionSeconds ||
                        time > pendingSeek.positionSeconds + SEEK_TOLERANCE_SECONDS) {
                    time = pendingSeek.positionSeconds;
                }
            }
        }
        int windowDuration = (windowMs[1] - windowMs[0]) / 1000;
        if (progressBar != null) {
            // A zero or negative window leaves the bar unchanged, which also avoids dividing by
            // zero.
            if (windowDuration > 0) {
                long pos;
                pos = time - windowMs[0] / 1000;
                if (pos < 0) {
                    pos = 0;
                } else if (pos > windowMs[1] / 1000) {
                    pos = 1000;
                } else {
                    pos = 1000 * pos / windowDuration;
                }
                progressBar.setProgress((int) pos);
            }
        }

        timeCurrentText.setText(formatDuration(time));
        // Shows the time relative to the new start, so it is negative before that start.
        fromStartTimeText.setText(formatDuration(time - newRangeMs[0] / 1000));
    }

    /**
     * Returns the slash-separated part at index, or an empty string for a null or empty track or a
     * missing part. For 7/12, index 0 gives 7 and index 1 gives 12; for 7, index 1 gives an empty
     * string.
     */
    private String getTrackPart(String track, int index) {
        if (track == null || track.isEmpty()) {
            return "";
        }
        String parts[] = track.split("/");
        if (index < parts.length) {
            return parts[index];
        } else {
            return "";
        }
    }

    /**
     * Adds incr to the number before the slash and keeps any total, so 7/12 with 1 gives 8/12; a
     * null or empty input gives 1. If parsing fails, the exception is logged and the input is
     * returned unchanged.
     */
    private String incrementTrackNo(String trackNo, int incr) {
        try {
            if (trackNo == null || trackNo.isEmpty()) {
                trackNo = "1";
            } else {
                int value = Integer.parseInt(getTrackPart(trackNo, 0)) + incr;
                String totalTracks = getTrackPart(trackNo, 1);
                trackNo = String.valueOf(value);
                if (!totalTracks.isEmpty()) {
                    trackNo += "/" + totalTracks;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "incTrackNo exception: " + e.getMessage());
        }
        return (trackNo);
    }

    /**
     * Checks and clamps the new range, builds a SAVE action carrying the range and the GET
     * details, and starts it. For new tracks it then prepares the screen for a further track that
     * begins where the saved one ends.
     */
    private void saveEdit() {
        Log.d(TAG, "save: editType " + editType);
        // A zero or negative length stops here with a message, and nothing is sent.
        if (newRangeMs[0] >= newRangeMs[1]) {
            Log.w(TAG, "save: Negative duration, " + newRangeMs[0] + ", " + newRangeMs[1]);
            messageText.setText(getResources().getString(R.string.musicEdit_negDuration));
            return;
        }
        
        // Clamp the new range to the recording bounds before sending it
        if (newRangeMs[0] < recordingBoundsMs[0]) {
            Log.w(TAG, "save: new start (" + newRangeMs[0] + "ms) is before recording start (" + 
                  recordingBoundsMs[0] + "ms) - setting to recording start");
            newRangeMs[0] = recordingBoundsMs[0];
        }
        if (newRangeMs[1] > recordingBoundsMs[1]) {
            Log.w(TAG, "save: new end (" + newRangeMs[1] + "ms) is after recording end (" + 
                  recordingBoundsMs[1] + "ms) - setting to recording end");
            newRangeMs[1] = recordingBoundsMs[1];
        }
        
        // Submit the save action
        
        MusicEditRemoteAction action = new MusicEditRemoteAction(trackNumber + ":" + trackTitle,
                MusicEditRemoteAction.Op.SAVE);
        action.setEditType(editType);
        action.setTrackTitle(trackTitle);
        action.setTrackNo(trackNumber);
        action.setStartMs(newRangeMs[0]);
        action.setEndMs(newRangeMs[1]);
        action.setCacheDir(cacheDir);
        action.setOrigPath(origPath);
        action.setLastFileNo(lastFileNo);
        action.setFrameRate(frameRate);
        action.setBitsPerSample(bitsPerSample);
        action.setNumChannels(numChannels);
        action.setTrackId(trackId);
        action.setDemo(demo);
        // Artist, disc and genre are set on the action only for new tracks.
        if (editType != EDIT_TYPE_CURRENT) {
            action.setArtist(artist);
            action.setDiscNo(discNumber);
            action.setGenre(genre);
        }

        // Nothing is sent, and no local state moves on, when there is no remote session.
        if (remoteSession != null) {
            if (demo) {
                Toast.makeText(context, getString(R.string.musicEdit_demo), Toast.LENGTH_LONG).show();
            } else if (MusicBoxApplication.isDebugMenuEnabled() && mainActivity != null && !mainActivity.isBillingActive()) {
                action.setDemo(true);
                Toast.makeText(context, getString(R.string.musicEdit_notBoughtCredit), Toast.LENGTH_LONG).show();
            }
            String str = remoteSession.startRemoteAction(action);
            // The reply is compared with this exact string to spot a duplicate id; any other reply
            // counts as started.
            if (str.equals("Error actionId exists")) {
                Toast.makeText(context, getString(R.string.musicEdit_exists), Toast.LENGTH_SHORT).show();
            } else {
                // The saved end becomes the start of both the selection and the new range, which
                // run three minutes on, capped at the recording end. The saved track becomes the
                // gapless-start neighbour; a saved range of 60000 to 200000 gives a new range of
                // 200000 to 380000.
                if (editType != EDIT_TYPE_CURRENT) {
                    // Update local data for the new track
                    selectionMs = newRangeMs.clone();
                    selectionMs[0] = newRangeMs[1];
                    selectionMs[1] = selectionMs[0] + 3*60*1000; // 3 minutes, trimmed to the recording end below
                    if (selectionMs[1] > recordingBoundsMs[1]) {
                        selectionMs[1] = recordingBoundsMs[1];
                    }
                    newRangeMs[0] = newRangeMs[1];
                    newRangeMs[1] = selectionMs[1];
                    startMarked = true;
                    endMarked = false;
                    prevTrackEndMs = newRangeMs[0]; // end of the track just saved
                    prevTrackNo = trackNumber;
                    prevTrackTitle = trackTitle;
                    gaplessStartButton.setEnabled(true);
                    updateNewRangeLabels();
                    updateSelectionLabels();
                    // The window is recomputed around the new selection and pushed to the player.
                    snapWindowToMinutes();
                    // Counts on from the saved track's number, so 8/12 becomes 9/12, and the title
                    // returns to the placeholder.
                    trackNumber = incrementTrackNo(trackNumber, 1);
                    trackTitle = context.getString(R.string.musicEdit_newTrack);
                    updateTrackTitle();
                    // Once the incremented number reaches the next existing track's number, that
                    // track no longer follows, and gapless end is turned off. Only the number part
                    // of a form such as "7/12" is compared; a number that fails to parse is logged
                    // and gapless end stays as it was.
                    if (nextTrackStartMs > -1) {
                        try {
                            if (Integer.parseInt(getTrackPart(trackNumber, 0)) >=
                                    Integer.parseInt(getTrackPart(nextTrackNo, 0))) {
                                nextTrackStartMs = -1;
                                gaplessEndButton.setEnabled(false);
                            }
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "save NumberFormatException: " + e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Steps from the player's current time in seconds, 15 forward or 5 back. Pending ticks are
     * removed so that seekTo's delayed tick is the next one.
     */
    private void seekBy(boolean forward) {
        if (playbackControl == null) {
            return;
        }
        int position;
        int increment = forward ? 15 : -5;
        position = playbackControl.getTime() + increment;

        handler.removeMessages(0);
        seekTo(position);
    }

    /**
     * Seeks in seconds and records a pending seek that lasts one second. It updates the labels and
     * bar at once and schedules a tick one second later.
     */
    private void seekTo(int position) {
        if (playbackControl == null) {
            return;
        }

        playbackControl.seek(position);
        pendingSeek = new PendingSeek(position, System.nanoTime() + SEEK_HOLD_NANOS);

        timeCurrentText.setText(formatDuration(position));
        fromStartTimeText.setText(formatDuration(position - newRangeMs[0] / 1000));
        updateProgress(position);
        // handleMessage keeps ticking after this only while playing and not dragging.
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Builds the player setup as an XML-like string: window bounds in ms, the cache directory, the
     * first file number, and one File element per file name in list order.
     */
    private void sendEditData(int fileNo, ArrayList<String> fileList) {
        StringBuilder setupParam = new StringBuilder();
        setupParam.append("<Data>");
        setupParam.append("<WinStart>" + windowMs[0] + "</WinStart>");
        setupParam.append("<WinEnd>" + windowMs[1] + "</WinEnd>");
        setupParam.append("<CacheDir>" + cacheDir + "</CacheDir>");
        setupParam.append("<FirstFileNo>" + fileNo + "</FirstFileNo>");
        for (String file : fileList) {
            setupParam.append("<File>" + file + "</File>");    
        }
        setupParam.append("</Data>");
        if (playbackControl != null) {
            playbackControl.setupPlayer(setupParam.toString());
        }
    }

    /**
     * Only user drags change the volume, so the setProgress call in updateVolume does not send the
     * value back to the player.
     */
    private SeekBar.OnSeekBarChangeListener volumeChangeListener =
        new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progr, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                if (playbackControl != null) {
                    playbackControl.setVolume(progr);
                }
                updateVolume();
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
            }
        };

    /**
     * Maps a drag to seconds within the window and shows it live; the seek itself happens once, on
     * release.
     */
    private SeekBar.OnSeekBarChangeListener seekChangeListener =
        new SeekBar.OnSeekBarChangeListener() {
            int seconds = 0;
            // The field initialiser runs when the fragment is built, before GET sets the window,
            // so rangeMs is read again when each drag starts.
            long rangeMs = windowMs[1] - windowMs[0];

            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                // For example, a window of 60000 to 300000 and progress 250 give (60000 +
                // 240000*250/1000)/1000 = 120 seconds.
                seconds = (int)(windowMs[0] + rangeMs * progress / 1000L) / 1000;
                timeCurrentText.setText(formatDuration(seconds));
                fromStartTimeText.setText(formatDuration(seconds - newRangeMs[0] / 1000));
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
                isSeeking = true;
                rangeMs = windowMs[1] - windowMs[0];
                // Stops queued ticks so the bar is not moved under the finger during the drag.
                handler.removeMessages(0);
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                seekTo(seconds);
                isSeeking = false;
            }
        };
    /**
     * Tick handler: each message refreshes the progress display and, while the player is playing
     * and no drag is active, schedules the next tick one second later. It stops once the fragment
     * is collected or has no player.
     */
    private static class FragmentHandler extends Handler {
        // Using a weak reference means we won't prevent the fragment from
        // being garbage collected.
        private final WeakReference<MusicEditFragment> fragmentRef;

        FragmentHandler(MusicEditFragment f) {
            fragmentRef = new WeakReference<MusicEditFragment>(f);
        }

        @Override
        public void handleMessage(Message msg) {
            MusicEditFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            if (fragment.playbackControl == null) {
                return;
            }

            fragment.updateProgress(-1);
            if (!fragment.isSeeking && fragment.playbackControl.isPlaying()) {
                sendEmptyMessageDelayed(0, 1000);
            }
        }
    }

    /**
     * How far past the seek target, in seconds, a player time may be and still count as caught up.
     */
    private static final int SEEK_TOLERANCE_SECONDS = 1;

    /**
     * One second, the time for which a pending seek overrides the player time.
     */
    private static final long SEEK_HOLD_NANOS = 1000000000L;

    private static final int ONE_MINUTE_MS = 1 * 1000*60; // 1 minute

    /**
     * Holds the target of the last seekTo and the moment to stop holding it. positionSeconds receives
     * the seconds value passed to seekTo and is compared with player times in seconds.
     * expiresAtNanos is on the System.nanoTime clock.
     */
    public class PendingSeek {
        public int positionSeconds;
        public long expiresAtNanos;

        public PendingSeek(int position, long expires) {
            positionSeconds = position;
            expiresAtNanos = expires;
        }
    }
}
