/*
 * Shows a list of information fetched from a remote server device through its remote-action proxy,
 * either as an overview of all info types (infoType 0) or as the entries of one type. onCreate
 * reads udn, local, showUpdate and infoType from the arguments. onStart finds the device's proxy
 * and sends an InfoRemoteAction, repeated every 5 seconds for type 3. onResponse posts each reply
 * to the UI thread, where InfoDataUpdater replaces the list contents. In the overview, tapping an
 * item either opens a legal document dialog (types 4, 6, 7) or pushes a child page through the
 * parent ParentFragmentWrapper. When showUpdate is set, the first overview reply also pushes the
 * software version page.
 */
package com.torlemex.musicbox.info;

import androidx.annotation.Nullable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.ParentFragmentWrapper;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.ServerDevice;
import com.torlemex.musicbox.proxies.MediaRemoteActionProxy;
import com.torlemex.musicbox.remoteactions.InfoRemoteAction;
import com.torlemex.musicbox.remoteactions.InfoResponse;
import com.torlemex.musicbox.remoteactions.RemoteResponse;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class InfoFragment extends DialogHostFragment
  implements MediaRemoteActionProxy.RemoteResponseCallback {

  /**
   * Holds this fragment so the anonymous TimerTask can pass it as the response callback; inside
   * that class `this` would be the task itself.
   */
  private InfoFragment self;
  private String udn = null;
  private boolean local = false;
  /**
   * When true, the first overview reply pushes the version page for type 1; it is cleared after
   * use and kept across saved state so the push happens once.
   */
  private boolean showUpdate = false;
  private ArrayList<InfoItem> items;
  private InfoAdapter adapter;
  private MediaRemoteActionProxy remoteProxy = null;
  private TextView waitingView;
  /**
   * Created only for infoType 3, and cancelled and cleared in onStop.
   */
  private Timer timer = null;
  // 0 is the overview list of all info types
  private int infoType = 0;
  /**
   * Taken from the inflated root view in onCreateView, so the adapter and the dialogs depend on
   * the view having been created.
   */
  private Context context;
  /**
   * Set in onAttach and used to post replies to the UI thread; it is null only before the first
   * attach.
   */
  private Activity activity;
  private static final String TAG = "InfoFragment";

  /**
   * Must run after context is set; in overview mode the adapter hides values so only labels show.
   */
  private void setupList(View fragmentView) {
    waitingView = (TextView)fragmentView.findViewById(R.id.info_waiting);
    ListView listView = (ListView)fragmentView.findViewById(R.id.info_list);
    items = new ArrayList<InfoItem>();
    adapter = new InfoAdapter(context, items);
    listView.setAdapter(adapter);
    adapter.setValuesHidden(infoType == 0);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the overview drills down; clicks on a detail list are ignored.
        if (infoType != 0)
          return;
        InfoItem item = adapter.getItem(position);
        if (item.getInfoType() == 4) {
          // Ask to see 'End user license agreement' document:
          showEula();
        } else if (item.getInfoType() == 6) {
          // Ask to see 'Privacy' document:
          showPrivacy();
        } else if (item.getInfoType() == 7) {
          // Ask to see 'Third party' document:
          showThirdParty();
        } else {
          // The child page gets the same device and the tapped item's type: types 1 and 8 open
          // InfoVersionFragment, any other reuses InfoFragment, e.g. tapping a type 3 item opens a
          // page that polls every 5 s.
          Bundle args = new Bundle();
          args.putString("udn", udn);
          args.putBoolean("local", local);
          args.putInt("infoType", item.getInfoType());
          Fragment infoFragment = null;
          if (item.getInfoType() == 1 || item.getInfoType() == 8) {
            infoFragment = new InfoVersionFragment();
          } else {
            infoFragment = new InfoFragment();
          }
          infoFragment.setArguments(args);
          // Without a ParentFragmentWrapper parent the click has no effect.
          Fragment fragment = getParentFragment();
          if (fragment instanceof ParentFragmentWrapper) {
            ((ParentFragmentWrapper)fragment).addChildFragmentToBackStack(infoFragment, item.getLabel());
          }
        }
      }
    });
  }

  /**
   * Reads the asset under documents/eula/ named by a string resource; any failure, such as a
   * missing asset, is logged and no dialog is shown.
   */
  private void showEula() {
    // Show a dialog with the document text read from the assets:
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.eula_title);
    String positiveButton = getString(R.string.ok);
    try {
      builder.setMessage(TimeUtils.readText(context, context.getAssets().open("documents/eula/" + getResources().getString(R.string.eula_file))));
      builder.setPositiveButton(positiveButton, null);
      // The window's current parameters are copied so only width and height change; they are
      // applied after show() to make the dialog fill the screen.
      WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
      Dialog dialog = builder.create();
      lp.copyFrom(dialog.getWindow().getAttributes());
      lp.width = WindowManager.LayoutParams.MATCH_PARENT;
      lp.height = WindowManager.LayoutParams.MATCH_PARENT;
      dialog.show();
      dialog.getWindow().setAttributes(lp);
    } catch (Exception e) {
      Log.e(TAG, "showEula exception: " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Same flow as showEula, reading from documents/privacy/.
   */
  private void showPrivacy() {
    // Show a dialog with the document text read from the assets:
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.privacy_title);
    String positiveButton = getString(R.string.ok);
    try {
      builder.setMessage(TimeUtils.readText(context, context.getAssets().open("documents/privacy/" + getResources().getString(R.string.privacy_file))));
      builder.setPositiveButton(positiveButton, null);
      WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
      Dialog dialog = builder.create();
      lp.copyFrom(dialog.getWindow().getAttributes());
      lp.width = WindowManager.LayoutParams.MATCH_PARENT;
      lp.height = WindowManager.LayoutParams.MATCH_PARENT;
      dialog.show();
      dialog.getWindow().setAttributes(lp);
    } catch (Exception e) {
      Log.e(TAG, "showPrivacy exception: " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Same flow as showEula, reading from documents/thirdParty/.
   */
  private void showThirdParty() {
    // Show a dialog with the document text read from the assets:
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.thirdParty_title);
    String positiveButton = getString(R.string.ok);
    try {
      builder.setMessage(TimeUtils.readText(context, context.getAssets().open("documents/thirdParty/" + getResources().getString(R.string.thirdParty_file))));
      builder.setPositiveButton(positiveButton, null);
      WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
      Dialog dialog = builder.create();
      lp.copyFrom(dialog.getWindow().getAttributes());
      lp.width = WindowManager.LayoutParams.MATCH_PARENT;
      lp.height = WindowManager.LayoutParams.MATCH_PARENT;
      dialog.show();
      dialog.getWindow().setAttributes(lp);
    } catch (Exception e) {
      Log.e(TAG, "showThirdParty exception: " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Runs on the UI thread and replaces the whole list with the reply's data, hiding the waiting
   * text.
   */
  private class InfoDataUpdater implements Runnable {
    private InfoResponse response;

    public InfoDataUpdater(InfoResponse response) {
      this.response = response;
    }

    @Override
    public void run() {
      waitingView.setVisibility(View.GONE);
      items.clear();
      items.addAll(response.getInfoDataList());
      adapter.notifyDataSetChanged();
      // Detail pages stop here; the automatic push below applies only to the overview.
      if (infoType != 0)
        return;
      // The flag is cleared before pushing so later replies, including repeated ones, do not push
      // again; if no type 1 item exists the page title stays empty.
      if (showUpdate) {
        showUpdate = false;
        String label = "";
        for (InfoItem item : items) {
          if (item.getInfoType() == 1) {
            label = item.getLabel();
            break;
          }
        }
        Bundle args = new Bundle();
        args.putString("udn", udn);
        args.putBoolean("local", local);
        args.putInt("infoType", 1);
        Fragment infoFragment = new InfoVersionFragment();
        infoFragment.setArguments(args);
        Fragment fragment = getParentFragment();
        if (fragment instanceof ParentFragmentWrapper) {
          ((ParentFragmentWrapper)fragment).addChildFragmentToBackStack(infoFragment, label);
        }
      }
    }
  }

  @Override
  public void onResponse(RemoteResponse remoteResponse) {
    // Replies of any other response type are logged and dropped.
    if (!(remoteResponse instanceof InfoResponse)) {
      Log.e(TAG, "onRemoteData: remoteResponse NOT InfoResponse");
      return;
    }
    InfoResponse response = (InfoResponse)remoteResponse;
    // A reply arriving before onAttach is dropped.
    if (activity != null)
      activity.runOnUiThread(new InfoDataUpdater(response));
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
    infoType = 0;
    if (getArguments() != null) {
      udn = getArguments().getString("udn");
      local = getArguments().getBoolean("local", false);
      showUpdate = getArguments().getBoolean("showUpdate", false);
      infoType = getArguments().getInt("infoType", 0);
    }
    // Saved state overrides the argument, so once the push has happened and false was saved,
    // recreating the page does not push again.
    if (savedInstanceState != null)
      showUpdate = savedInstanceState.getBoolean("showUpdate", showUpdate);
  }

  @Override
  @Nullable
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    Log.v(TAG, "onCreateView");
    View rootView = inflater.inflate(R.layout.info, container, false);
    context = rootView.getContext();
    setupList(rootView);
    return rootView;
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
    // A proxy is used only when the udn resolves to a device with a remote action version above 0;
    // otherwise nothing is requested and the waiting text stays.
    remoteProxy = null;
    UpnpControlPoint controlPoint = OpenHomeStack.peekInstance().getControlPoint();
    if (controlPoint != null) {
      if (udn != null) {
        ServerDevice device = controlPoint.getServer(udn);
        if (device != null) {
          if (device.getRemoteActionVersion() > 0)
            remoteProxy = device.getRemoteActionProxy();
        }
      }
    }
    // The first request runs at once (delay 0), then every 5000 ms on the Timer's thread.
    if (infoType == 3) {
      // Schedule task for frequent update:
      TimerTask task = new TimerTask() {
        @Override
        public void run() {
          // The field is read once into a local so an onStop that nulls it between the check and
          // the call cannot cause a null dereference.
          MediaRemoteActionProxy proxy = remoteProxy;
          if (proxy != null) {
            InfoRemoteAction action = new InfoRemoteAction(infoType);
            proxy.addRemoteAction(action, self);
          }
        }
      };
      timer = new Timer();
      timer.schedule(task, 0, 5000);
    } else {
      // Send one-shot action request for retrieving information:
      if (remoteProxy != null) {
        InfoRemoteAction action = new InfoRemoteAction(infoType);
        remoteProxy.addRemoteAction(action, self);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Cancelling stops further polls; clearing remoteProxy makes a task already running skip its
    // request.
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    remoteProxy = null;
  }

  /**
   * Stores showUpdate for onCreate to restore; a null bundle is ignored.
   */
  @Override
  public void setSavedState(Bundle savedInstanceState) {
    if (savedInstanceState == null)
      return;
    savedInstanceState.putBoolean("showUpdate", showUpdate);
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
