/*
 * Shows the licence acceptance screen: the show button opens the EULA text from the app assets in
 * a full-screen dialog, and confirming that dialog marks the EULA as viewed. Viewing reveals the
 * accept button, checkbox and label; pressing accept with the box checked records acceptance in
 * the shared MasterConfig and refreshes the activity's tabs. Settings come from the XmlConfig
 * singleton in onCreate, and the host must be a MainActivity.
 */
package com.torlemex.musicbox.Config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;


import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.utils.TimeUtils;

import java.io.IOException;
import java.io.InputStream;

public class EulaAcceptFragment extends DialogHostFragment implements View.OnClickListener {

  private static final String TAG = "EulaAcceptFragment";
  private View rootView;
  private MasterConfig settings;
  private Button acceptButton;
  private Button showButton;
  private CheckBox acceptCheckBox;
  private TextView acceptText;
  private Context context;
  private MainActivity activity;
  private boolean eulaAccepted;


  /**
   * The asset path combines the documents/eula folder with a file name from string resources; a
   * missing resource or unreadable asset is printed and no dialog appears.
   */
  private void showEulaDialog() {

    Log.d(TAG, "Plato EULA");

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.eula_title);
    try {
      String messageBoxYes = activity.getString(R.string.ok);
      Context myContext = activity;
      builder.setMessage(TimeUtils.readText(myContext,myContext.getAssets().open("documents/eula/" + getResources().getString(R.string.eula_file))));
      builder.setPositiveButton(messageBoxYes, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Marking the EULA viewed is what makes the accept controls visible, via
          // updateAcceptVisibility.
          settings.setEulaViewed(true);
          updateAcceptVisibility();
          dialog.dismiss();
        }

      });

      // Starts from the dialog's own window attributes so that only width and height change; the
      // result is applied after show().
      WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
      Dialog dialog = builder.create();
      wmlp.copyFrom(dialog.getWindow().getAttributes());
      wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
      wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;


      dialog.show();
      dialog.getWindow().setAttributes(wmlp);
    } catch (Resources.NotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads eula.mht from the asset root into a buffer sized by available() and decodes it with the
   * platform default charset; returns an empty string on IOException.
   */
  private String readEulaText() {
    String buffer = "";
    InputStream is = null;
    AssetManager am = activity.getAssets();
    try {
      is = am.open("eula.mht");
      byte[] bb = new byte[is.available()];
      is.read(bb);
      is.close();
      buffer = new String(bb);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return buffer;
  }

  @Override
  public void onAttach(Activity a)
  {
    // The cast requires the hosting activity to be a MainActivity; it is used for dialogs, assets
    // and refreshTabs.
    this.activity=(MainActivity) a;

    super.onAttach(a);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.eula_confirm_bt:
        // Tapping accept without the checkbox checked does nothing.
        if (acceptCheckBox.isChecked()) {
          Log.v(TAG, "EULA accepted");
          settings.setEulaStatus(true);
          activity.refreshTabs();
        }
        break;
      case R.id.eula_show_bt:
        showEulaDialog();
        break;
      default:
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    settings = XmlConfig.getInstance().getSettings();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    rootView = inflater.inflate(R.layout.eula_confirm, container, false);
    context = rootView.getContext();
    Log.v(TAG, "**onCreateView**");
    acceptButton = (Button) rootView.findViewById(R.id.eula_confirm_bt);
    if (acceptButton != null)
      acceptButton.setOnClickListener(this);

    showButton = (Button) rootView.findViewById(R.id.eula_show_bt);
    if (showButton != null)
      showButton.setOnClickListener(this);

    acceptCheckBox = (CheckBox) rootView.findViewById(R.id.eula_confirm_cb);
    acceptText = (TextView) rootView.findViewById(R.id.eula_confirm_cbtxt);

    return rootView;
  }

  @Override
  public void onDestroy() {
    Log.v(TAG, "onDestroy: " + this);
    super.onDestroy();
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public void onPause() {
    Log.v(TAG, "onPause: " + this);
    super.onPause();
  }

  @Override
  public void onResume() {
    Log.v(TAG, "onResume " + this);
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    setSavedState(outState);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStart() {
    // Refreshes control visibility each time the fragment starts, so a viewed flag set earlier
    // takes effect; the views are set up in onCreateView, which runs before onStart.
    updateAcceptVisibility();
    Log.v(TAG, "onStart: " + this);
    super.onStart();
  }

  @Override
  public void onStop() {
    Log.v(TAG, "onStop: " + this);
    super.onStop();
  }

  /**
   * INVISIBLE keeps the controls' layout space, so the screen does not shift when they appear.
   */
  public void updateAcceptVisibility() {
    if (!settings.getEulaViewed()) {
      acceptButton.setVisibility(View.INVISIBLE);
      acceptCheckBox.setVisibility(View.INVISIBLE);
      acceptText.setVisibility(View.INVISIBLE);
    } else {
      acceptButton.setVisibility(View.VISIBLE);
      acceptCheckBox.setVisibility(View.VISIBLE);
      acceptText.setVisibility(View.VISIBLE);
    }
  }

  public static EulaAcceptFragment newInstance() {
    return new EulaAcceptFragment();
  }

}
