/*
 * Dialog screen that shows the state of a media-server rescan and lets the user start one. It
 * talks to the server through a MediaRemoteActionProxy found from the udn argument. onStart looks
 * up the proxy, registers this fragment as listener and queues a status action. The proxy then
 * reports action lists to onActionsUpdated, which disables the start button while a rescan action
 * is queued, and progress to onProgress and onResponse, which set the status line. onStop
 * unregisters and drops the proxy, so a start click before the next onStart does nothing.
 */
package com.torlemex.musicbox.database;

import androidx.annotation.NonNull;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.RemoteActionStatus.RemoteActionStatusPanel;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.MediaRemoteActionProxy;
import com.torlemex.musicbox.remoteactions.MediaRescanRemoteAction;
import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteAction;
import com.torlemex.musicbox.remoteactions.RemoteInteraction;
import com.torlemex.musicbox.remoteactions.RemoteResponse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DatabaseRescanFragment extends DialogHostFragment implements MediaRemoteActionProxy.RemoteActionListener, MediaRemoteActionProxy.RemoteResponseCallback {
    private final static String TAG = "DatabaseRescanFragment";
    private TextView lastRescanText;
    private String udn = null;
    private Activity activity;
    private Context context;
    private CheckBox purgeCheckBox;
    private Button startButton;
    private RemoteActionStatusPanel progressStatus;

    /**
     * Set to this in onCreate; the anonymous Runnable in onActionsUpdated needs it because there
     * this would be the Runnable.
     */
    private DatabaseRescanFragment fragment;
    private MediaRemoteActionProxy remoteProxy = null;
    /**
     * Cleared and refilled on each onActionsUpdated; a copy-on-write list can be iterated while
     * another thread refills it.
     */
    private CopyOnWriteArrayList<RemoteAction> remoteActions;

    private void initViews(View view) {
        lastRescanText = view.findViewById(R.id.rescan_last);
        lastRescanText.setText(getString(R.string.checking));

        purgeCheckBox = view.findViewById(R.id.rescan_purge);

        startButton = view.findViewById(R.id.rescan_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Start rescan, purge " + purgeCheckBox.isChecked());
                // Passing true with the purge box state starts a rescan; the status requests
                // elsewhere build the same action with both flags false.
                MediaRescanRemoteAction remoteAction = new MediaRescanRemoteAction(true, purgeCheckBox.isChecked());
                if (remoteProxy != null) {
                    remoteProxy.startRemoteAction(remoteAction);
                }
            }
        });
        // Stays off until onActionsUpdated reports a list with no rescan action, so nothing can be
        // started before the server's state is known.
        startButton.setEnabled(false);

        // Set up the progress indicator
        progressStatus = new RemoteActionStatusPanel(view, MediaRescanRemoteAction.class, activity, R.id.rescan_progress);
    }

    /**
     * Posts to the UI thread so proxy callbacks can call it from any thread; text is dropped if no
     * activity is attached yet.
     */
    private void setStatusText(final String stext) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lastRescanText.setText(stext);
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must be an Activity, or this cast throws ClassCastException.
        this.activity = (Activity) context;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        fragment = this;
        remoteActions = new CopyOnWriteArrayList<>();
        // The udn names the server to work with; without it onStart never obtains a proxy.
        if (getArguments() != null) {
            udn = getArguments().getString("udn");
        }
    }

    @Override
    @NonNull
    public View onCreateView(final LayoutInflater inflater,
                             @NonNull final ViewGroup container,
                             @NonNull final Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.database_rescan, container, false);

        context = view.getContext();
        initViews(view);

        return view;
    }

    @Override
    public void onInteraction(RemoteInteraction ri, MediaRemoteActionProxy proxy) {
        // Ignore remote interactions in this fragment
    }

    @Override
    public void onActionsUpdated(List<RemoteAction> actions, MediaRemoteActionProxy proxy) {
        remoteActions.clear();
        remoteActions.addAll(actions);

        List<RemoteResponse> progress = proxy.readProgress();
        if (progressStatus != null) {
            progressStatus.updateActions(actions, progress);
        }

        // Start stays enabled only if no MediaRescanRemoteAction is among the current actions.
        boolean startEnabled = true;
        for (RemoteAction action : remoteActions) {
            if (action instanceof MediaRescanRemoteAction) {
                startEnabled = false;
                break;
            }
        }

        if (activity != null) {
            final boolean enabled = startEnabled;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startButton.setEnabled(enabled);
                    // While the status line still shows the running text, each update queues
                    // another status action. Status keeps being requested until a finished
                    // response replaces the text.
                    if (lastRescanText.getText().equals(activity.getString(R.string.rescan_running))) {
                        if (remoteProxy != null) {
                            MediaRescanRemoteAction remoteAction = new MediaRescanRemoteAction(false, false);
                            remoteProxy.addRemoteAction(remoteAction, fragment);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onProgress(RemoteResponse response, MediaRemoteActionProxy proxy) {
        if (response instanceof ProgressResponse) {
            ProgressResponse pr = (ProgressResponse) response;
            if (progressStatus != null) {
                progressStatus.updateResponse(pr);
            }
            // Only progress with the rescan id changes the status line: FINISHED shows the
            // response name, and any other state shows the running text.
            if ("mediaRescanId".equals(pr.getId())) {
                if (pr.getStatus() == RemoteResponse.RemoteStatus.FINISHED) {
                    setStatusText(pr.getName());
                } else {
                    setStatusText(activity.getString(R.string.rescan_running));
                }
            }
        }
    }

    @Override
    public void onResponse(RemoteResponse response) {
        if (response instanceof ProgressResponse) {
            ProgressResponse pr = (ProgressResponse) response;
            if (!pr.getId().equals("mediaRescanId")) {
                return;
            }
            // Unlike onProgress, NOT_STARTED also shows the response name, so an idle server's
            // reply replaces the initial checking text.
            if (pr.getStatus() == RemoteResponse.RemoteStatus.NOT_STARTED ||
                    pr.getStatus() == RemoteResponse.RemoteStatus.FINISHED) {
                setStatusText(pr.getName());
            } else {
                setStatusText(activity.getString(R.string.rescan_running));
            }
        } else {
            Log.e(TAG, "onRemoteData: remoteResponse NOT ProgressResponse");
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        setSavedState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();
        // Reset on each start so a proxy from an earlier session is never reused. It stays null
        // when there is no control point, no udn, no such server or a remote action version of 0.
        remoteProxy = null;

        OpenHomeStack openHomeStack = OpenHomeStack.peekInstance();
        UpnpControlPoint cp = openHomeStack.getControlPoint();

        if (cp != null && udn != null) {
            UpnpControlPoint.ServerDevice serverDevice = cp.getServer(udn);
            if (serverDevice != null && serverDevice.getRemoteActionVersion() > 0) {
                remoteProxy = serverDevice.getRemoteActionProxy();
            }
        }

        if (remoteProxy != null) {
            remoteProxy.addListener(this);
            MediaRescanRemoteAction remoteAction = new MediaRescanRemoteAction(false, false);
            // Asks for the current rescan state; with this as callback, the reply arrives in
            // onResponse.
            remoteProxy.addRemoteAction(remoteAction, this);
            if (progressStatus != null) {
                progressStatus.setProxy(remoteProxy);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here stops callbacks while stopped, and the null proxy makes the start
        // click a no-op.
        if (remoteProxy != null) {
            remoteProxy.removeListener(this);
            remoteProxy = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setSavedState(final Bundle outState) {
        // A null bundle is ignored rather than passed to the superclass.
        if (outState == null) {
            return;
        }
        super.setSavedState(outState);
    }


}
