/*
 * Shows the current software (type 1) or system (type 8) version of a remote server device, with a
 * linkified about text and a button that opens the version history. onStart finds the device's
 * proxy, registers this page as an action listener and sends one InfoRemoteAction for the type.
 * Replies come through onResponse and progress through onProgress; both store the history where it
 * applies and post VersionUpdater to the UI thread. A confirmed YesNoDialog result sends a
 * follow-up action through requestInfo, and onStop unregisters from the proxy.
 */
package com.torlemex.musicbox.info;

import androidx.annotation.Nullable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.ServerDevice;
import com.torlemex.musicbox.dialogs.YesNoDialog;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.MediaRemoteActionProxy;
import com.torlemex.musicbox.remoteactions.InfoRemoteAction;
import com.torlemex.musicbox.remoteactions.InfoResponse;
import com.torlemex.musicbox.remoteactions.RemoteAction;
import com.torlemex.musicbox.remoteactions.RemoteInteraction;
import com.torlemex.musicbox.remoteactions.RemoteResponse;

import java.util.List;

public class InfoVersionFragment extends DialogHostFragment
  implements MediaRemoteActionProxy.RemoteResponseCallback,
             MediaRemoteActionProxy.RemoteActionListener,
             YesNoDialog.YesNoListener {

  /**
   * Passed as the response callback when actions are queued.
   */
  private InfoVersionFragment self;
  private String udn = null;
  private boolean local = false;
  // 1: software version, 8: system version
  private int infoType = 1;
  private MediaRemoteActionProxy remoteProxy = null;
  private TextView versionView;
  /**
   * Null until a matching reply arrives; showHistory shows a checking-in-progress text meanwhile.
   * Set from onResponse for operation 0 and from onProgress for type 1.
   */
  private String history;
  private Context context;
  private Activity activity;
  private static final String TAG = "InfoVersionFragment";

  /**
   * Linkify.ALL makes web addresses, e-mail addresses and phone numbers in the about text
   * clickable; the history button is hidden in tablet layout.
   */
  private void setupViews(View fragmentView) {
    TextView labelView = (TextView)fragmentView.findViewById(R.id.infoVersion_currentLabel);
    versionView = (TextView)fragmentView.findViewById(R.id.infoVersion_currentValue);
    labelView.setText(getString(R.string.currentVersion) + ":");
    TextView detailsView = (TextView)fragmentView.findViewById(R.id.infoVersion_details);
    SpannableString str = new SpannableString(getString(R.string.about));
    detailsView.setText(str);
    Linkify.addLinks(detailsView, Linkify.ALL);
    Button historyButton = (Button)fragmentView.findViewById(R.id.infoVersion_history);
    historyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showHistory();
      }
    });
    if (MusicBoxApplication.isTabletLayout()) {
      historyButton.setVisibility(View.GONE);
    }
  }

  /**
   * Does nothing without a proxy; the operation is 3 for type 8 and 2 otherwise, e.g. infoType 1
   * sends operation 2.
   */
  private void requestInfo() {
    if (remoteProxy != null) {
      InfoRemoteAction action = new InfoRemoteAction(infoType);
      if (infoType == 8)
        action.setOperation(3);
		else
        action.setOperation(2);
      remoteProxy.addRemoteAction(action, self);
    }
  }

  /**
   * The message is the history as it is when the dialog opens; later updates do not change an open
   * dialog. Window sizing matches InfoFragment's document dialogs.
   */
  private void showHistory() {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.version_history_title);
    if (history == null)
      builder.setMessage(getString(R.string.checking_in_progress));
    else
      builder.setMessage(history);
    String positiveButton = getString(R.string.ok);
    builder.setPositiveButton(positiveButton, null);
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    Dialog dialog = builder.create();
    lp.copyFrom(dialog.getWindow().getAttributes());
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
    dialog.show();
    dialog.getWindow().setAttributes(lp);
  }

  /**
   * Runs on the UI thread; a reply without a version leaves the shown text unchanged.
   */
  private class VersionUpdater implements Runnable {
    InfoResponse response;

    public VersionUpdater(InfoResponse response) {
      this.response = response;
    }

    @Override
    public void run() {
      if (response.getCurrentVersion() != null) {
        versionView.setText(response.getCurrentVersion());
      }
    }
  }

  @Override
  public void onResponse(RemoteResponse remoteResponse) {
    if (!(remoteResponse instanceof InfoResponse)) {
      Log.e(TAG, "onRemoteData: remoteResponse NOT InfoResponse");
      return;
    }
    InfoResponse response = (InfoResponse)remoteResponse;
    // Only replies for this page's type with operation 0 are used here; others are dropped.
    if (response.getInfoType() != infoType)
      return;
    if (response.getOperation() != 0)
      return;
    // Overwritten even when the reply carries no history, which can reset it to null.
    history = response.getHistory();
    if (activity != null)
      activity.runOnUiThread(new VersionUpdater(response));
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    activity = (Activity)context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.v(TAG, "onCreate");
    super.onCreate(savedInstanceState);
    self = this;
    if (getArguments() != null) {
      udn = getArguments().getString("udn");
      local = getArguments().getBoolean("local", false);
      infoType = getArguments().getInt("infoType", 1);
    }
  }

  @Override
  @Nullable
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    Log.v(TAG, "onCreateView");
    View rootView = inflater.inflate(R.layout.info_version, container, false);
    context = rootView.getContext();
    setupViews(rootView);
    return rootView;
  }

  @Override
  public void onProgress(RemoteResponse remoteResponse, MediaRemoteActionProxy sender) {
    // Called when an active action has progress information available.
    // Update system information if necessary:
    if (!(remoteResponse instanceof InfoResponse))
      return;
    InfoResponse response = (InfoResponse)remoteResponse;
    // Progress for another info type than this page's infoType is ignored. Type 1 also
    // refreshes the history; type 8 updates only the version text.
    if (response.getInfoType() != infoType)
      return;
    if (response.getInfoType() == 1) {
      Log.d(TAG, "onProgress: Updating version info");
      history = response.getHistory();
      if (activity != null)
        activity.runOnUiThread(new InfoVersionFragment.VersionUpdater(response));
    } else if (response.getInfoType() == 8) {
      Log.d(TAG, "onProgress: Updating system version info");
      // Type 8 progress leaves the stored history as it is.
      if (activity != null)
        activity.runOnUiThread(new InfoVersionFragment.VersionUpdater(response));
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    setSavedState(savedInstanceState);
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public void onStart() {
    Log.v(TAG, "onStart");
    super.onStart();
    // The proxy is looked up again on each start; the listener is registered only when one is
    // found, and onStop removes it from that same proxy.
    remoteProxy = null;
    UpnpControlPoint controlPoint = OpenHomeStack.peekInstance().getControlPoint();
    if (controlPoint != null) {
      if (udn != null) {
        ServerDevice device = controlPoint.getServer(udn);
        if (device != null) {
          if (device.getRemoteActionVersion() > 0) {
            remoteProxy = device.getRemoteActionProxy();
          }
        }
      }
    }
    if (remoteProxy != null) {
      remoteProxy.addListener(this);
      // Send one-shot action request for retrieving information:
      InfoRemoteAction action = new InfoRemoteAction(infoType);
      remoteProxy.addRemoteAction(action, self);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Unregistering before clearing the field keeps each addListener in onStart paired with one
    // removeListener.
    if (remoteProxy != null) {
      remoteProxy.removeListener(this);
      remoteProxy = null;
    }
  }

  /**
   * Changes to the action list need no handling on this page.
   */
  @Override
  public void onActionsUpdated(List<RemoteAction> actions, MediaRemoteActionProxy sender) {

  }

  /**
   * A confirmed dialog sends the follow-up action; the passcode is not used.
   */
  @Override
  public void onResult(boolean confirmed, String passcode) {
    if (confirmed)
      requestInfo();
  }

  /**
   * Remote interactions are not handled on this page.
   */
  @Override
  public void onInteraction(RemoteInteraction interaction, MediaRemoteActionProxy sender) {

  }

  /**
   * Adds nothing of its own; a null bundle is skipped.
   */
  @Override
  public void setSavedState(Bundle savedInstanceState) {
    if (savedInstanceState == null)
      return;

    super.setSavedState(savedInstanceState);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

}
