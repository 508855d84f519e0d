package com.torlemex.musicbox.moodgrid;

import androidx.annotation.NonNull;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.ParentFragmentWrapper;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.TabsPagerAdapter;
import com.torlemex.musicbox.Ixdavan.IxdavanManager;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.DeviceListener;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.ServerDevice;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.ServerSelectionListener;
import com.torlemex.musicbox.dialogs.StringInputDialog;
import com.torlemex.musicbox.openhome.OpenHomeService;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.playlist.PlaylistDetailsFragment;
import com.torlemex.musicbox.proxies.MoodGridProxy;


public class MoodGridFragment extends DialogHostFragment
    implements MoodGridProxy.MoodTotalsListener, StringInputDialog.StringInputListener,
        MoodGridView.MoodGridViewListener {

  private static final String TAG = "MoodGridFragment";
  private static final boolean DEBUG = false;
  private MainActivity mainActivity;
  private TabsPagerAdapter playlistManager;

  private Context context;
  private MoodGridFragment targetFragment;
  private TextView playlistButton;
  private ImageView moreButton;
  private TextView moodLabel;
  private MoodGridView moodGridView;
  private UpnpControlPoint mediaServer = null;
  private IxdavanManager ixdavanMoods = null;
  private boolean grid10 = false;
  private int playlistId;
  private String moodName = "";
  /**
   * Counts for the 10x10 and 5x5 grids; both stay zero until the first totals arrive.
   */
  private int[] moodCountsBySquare = new int[100];
  private int[] moodCountsByRow = new int[25];
  private DeviceListener serverListener = null;
  private MoodGridProxy serverProxy = null;
  /**
   * -1 means no mood is selected.
   */
  private int selectedMood = -1;
  private ServerSelectionListener serverSelectedListener =
      new ServerSelectionListener() {
        @Override
        public void onServerSelected(ServerDevice server) {
          Log.v(
              TAG, "onServerSelected: " + (server != null ? server.getFriendlyName() : "none"));
          if (serverProxy != null) {
            serverProxy.setListener(null);
          }
          refreshServer();
        }
      };
  private PopupMenu popupMenu = null;

  /**
   * Opens a dialog to enter CD TOC
   */
  private void showDebugDialog() {
    StringInputDialog sid = StringInputDialog.newInstance();
    Bundle args = new Bundle();
    args.putString("dlgTitle", "Enter CD TOC string");
    sid.setArguments(args);
    sid.setTargetFragment(targetFragment, 0);
    sid.show(getFragmentManager(), "debugDialog");
  }

  /**
   * Opens a dialog to enter playlist size
   */
  private void showSizeDialog() {
    StringInputDialog sid = StringInputDialog.newInstance();
    Bundle args = new Bundle();
    args.putString("dlgTitle", mainActivity.getResources().getString(R.string.moodgrid_playlistSize));
    args.putString("dlgDefaultTxt", Integer.toString(OpenHomeService.getInstance().getMoodPlaylistSize()));
    args.putBoolean("dlgNumberInput", true);
    sid.setArguments(args);
    sid.setTargetFragment(targetFragment, 0);
    sid.show(getFragmentManager(), "sizeDialog");
  }

  /**
   * Gets the mood grid proxy of the selected server, if it supports one, and requests the
   * mood totals in the library.
   */
  private void refreshServer() {

    Log.i(TAG, "setServer");
    if (mediaServer != null) {
      Log.i(TAG, "cp !+ null");
      ServerDevice server = mediaServer.getSelectedServer();
      if (server != null) {
        Log.v(TAG, "setServer: " + server.getFriendlyName());

        if (server.getMoodGridVersion() > 0) {
          serverProxy = server.getMoodGridProxy();
        } else {
          serverProxy = null;
        }
      } else {
        serverProxy = null;
      }
      // The listener is set before the totals are requested so that the reply reaches
      // onMoodTotals. A server whose mood grid version is 0 or less gets no proxy, and the grid
      // keeps its current counts.
      if (serverProxy != null) {
        serverProxy.setListener(this);
        serverProxy.getMoodTotals();
        serverProxy.calcMoodTotals();
      }
    }
  }

  private void bindViews(View v) {

    playlistButton = (TextView) v.findViewById(R.id.moodview_playlist);
    moreButton = (ImageView) v.findViewById(R.id.moodview_more);

    playlistButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Log.v(TAG, "Playlist pressed");
            openPlaylist(false);
          }
        });

    moreButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Log.v(TAG, "More pressed");
            showMoreMenu(moreButton);
          }
        });

    moodLabel = (TextView) v.findViewById(R.id.moodgrid_mood);
    moodGridView = (MoodGridView) v.findViewById(R.id.moodgrid_grid);
    moodGridView.setIMoodGridViewListener(this);
    moodGridView.requestFocus();
    moodGridView.setMainActivity(mainActivity);
  }

  /**
   * Shows the popup menu for the selected mood
   */
  private void showPlaylistMenu() {
    final PopupMenu popup = new PopupMenu(context, moodGridView);
    popup
        .getMenu()
        .add(
            0,
            0,
            0,
            getResources().getString(R.string.moodgrid_playlist) + ": " + moodName);

    popup.setOnMenuItemClickListener(
        new PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == 0) {
              popup.dismiss();
              openPlaylist(false);
              return true;
            }
            return false;
          }
        });

    popupMenu = popup;
    popup.show();

  }

  public static final MoodGridFragment newInstance() {
    MoodGridFragment f = new MoodGridFragment();
    Log.v(TAG, "New Instance: fragment: " + f);
    return f;
  }

  /**
   * Display the menu items in the more button menu.
   * @param v	The view the menu is anchored to
   */
  public void showMoreMenu(View v) {
    final PopupMenu popup = new PopupMenu(context,
        v);

    Menu menu = popup.getMenu();
    // The first item offers the size the grid is not currently using.
    if (grid10) menu.add(0, 0, 0, getResources().getString(R.string.moodgrid_5x5));
    else menu.add(0, 0, 0, getResources().getString(R.string.moodgrid_10x10));
    menu.add(0, 1, 0, getResources().getString(R.string.moodgrid_showExcluded));
    menu.add(0, 2, 0, getResources().getString(R.string.moodgrid_playlistSize));

    popup.setOnMenuItemClickListener(
        new PopupMenu.OnMenuItemClickListener() {

          @Override
          public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
              case 0:
                popup.dismiss();
                // Counts differ between the two grid sizes, so switching size requests the totals
                // again.
                grid10 = !grid10;
                moodGridView.setGridSize(grid10);
                if (serverProxy != null) {
                  serverProxy.getMoodTotals();
                  serverProxy.calcMoodTotals();
                }
                return true;
              case 1: // Show excluded tracks
                popup.dismiss();
                openPlaylist(true);
                return true;
              case 2:
                Log.d(TAG, "Pressed set size");
                popup.dismiss();
                showSizeDialog();
                return true;
              case 3:
                popup.dismiss();
                showDebugDialog();
            }
            return false;
          }
        });

    popupMenu = popup;
    popup.show();
  }

  /**
   * Indicate the mood grid square as selected. Displays the mood name in the mood Label and work
   * out the mood ID.
   * @param s Cell index, 0 to 24 for a 5x5 grid, 0 to 99 for a 10x10 grid
   */
  @Override
  public void setSelectedMood(int s) {
    // Converts the flat cell index to 1-based column x and row y for the mood lookup. For example,
    // on a 5x5 grid s=7 gives x=3, y=2, and on a 10x10 grid s=7 gives x=8, y=1.
    int noCells = grid10 ? 10 : 5;
    if ((s >= 0) && (s < noCells * noCells)) {
      int r = noCells;
      int x = (s % r) + 1;
      int y = (s / r) + 1;
      // Until the manager is set in onStart, the name and playlist ID keep their previous values.
      if (ixdavanMoods != null) {
        moodName = ixdavanMoods.getMoodNameFromXY(x, y, grid10);
        playlistId = ixdavanMoods.toMoodIndex(x, y, grid10);
      }
      // A 10x10 grid reads its count from the 100-entry array and a 5x5 grid from the 25-entry
      // array, each indexed directly by the cell.
      String count =
          grid10 ? " (" + moodCountsBySquare[s] + ")" : " (" + moodCountsByRow[s] + ")";
      moodLabel.setText(moodName + count);
      selectedMood = s;
    } else {
      moodLabel.setText("");
    }
  }

  /**
   * Opens a new fragment with details of the playlist. This is based on a track list fragment
   * @param showExcluded if 'true' then the tracks that are excludes are shown, and the playlist
   *     options will be disabled.
   */
  public void openPlaylist(boolean showExcluded) {

    // Showing excluded tracks does not depend on a grid selection; a normal playlist needs one.
    if (!showExcluded) {
      if (selectedMood < 0) {
        Toast.makeText(context, R.string.moodgrid_noMoodSel, Toast.LENGTH_SHORT).show();
        return;
      }
    }

    Fragment f = new PlaylistDetailsFragment();
    Bundle args = new Bundle();

    args.putInt("playlistType", 2);
    if (showExcluded) {
      args.putString("playlistName", getResources().getString(R.string.moodgrid_excludedTitle));
      // The excluded-tracks list is always opened as playlist ID 1 instead of the mood's own ID.
      args.putInt("playlistId", 1);
    } else {
      args.putString("playlistName", moodName);
      args.putInt("playlistId", playlistId);
    }
    f.setArguments(args);

    Fragment parent = getParentFragment();
    if (parent != null) {
      // This fragment is a child. Start playlist fragment as a child.
      if (parent instanceof ParentFragmentWrapper) {
        String title = args.getString("playlistName");
        ((ParentFragmentWrapper) parent).addChildFragmentToBackStack(f, title);
      }
    } else {
      // parent is null: save this fragment's state and show the playlist in tab 1
      Bundle bundle = getSavedState();
      playlistManager.pushBackStack(1, bundle);
      if (playlistManager.setNewTabFragment(1, f, null)) {
        playlistManager.notifyDataSetChanged();
      }
    }
  }

  /**
   * We got string input. Check for debugDialog and TOC string,
   * or select mood playlist size.
   * @param str		The string returned by the dialog or null
   * @param tag		The tag of that dialog
   */
  @Override
  public void onInputEntered(String str, String tag) {
    Log.d(TAG, "onStringInputDialog: tag: " + tag + ", str: " + str);
    // A null string means no input was returned, so nothing is changed.
    if (str == null) {
      return;
    }
    // If it came from the debug dialog, str contains TOC info.
    if (tag.equals("debugDialog")) {
      // Enqueue the text supplied.
      Log.d(TAG, "onStringInputDialog for debugDialog");
      IxdavanManager.getInstance().enqueueTocLookup(str);
    } else {
      // Any tag other than the debug dialog is treated as the playlist size. Values above 250 are
      // capped at 250, and non-numeric text is logged and ignored.
      try {
        int value = Integer.parseInt(str);
        if (value > 250) value = 250;
        OpenHomeService.getInstance().setMoodPlaylistSize(value);
      } catch (NumberFormatException e) {
        Log.e(TAG, "onStringInputDialog: NumberFormatException - " + e.getMessage());
      }
    }
  }

  /**
   * Stores the context for later use, and sets targetFragment appropriately.
   */
  @Override
  public void onAttach(Context cxt) {
    // The host must be a MainActivity; any other context fails the cast. Making this fragment the
    // target routes dialog results back to onInputEntered.
    super.onAttach(cxt);
    context = cxt;
    mainActivity = (MainActivity) cxt;
    targetFragment = this;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The same keys are written by setSavedState. selectedMood defaults to -1, meaning no mood is
    // selected.
    if (savedInstanceState != null) {
      grid10 = savedInstanceState.getBoolean("grid10");
      selectedMood = savedInstanceState.getInt("selected", -1);
    }
  }

  @Override
  public @NonNull View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    Log.v(TAG, "onCreateView");
    super.onCreateView(inflater, container, savedInstanceState);

    View v = inflater.inflate(R.layout.moodgrid, container, false);

    playlistManager = mainActivity.getTabAdapter();
    bindViews(v);

    return v;
  }

  @Override
  public void onDestroy() {
    // Dismisses any open popup so that it does not outlive the fragment.
    super.onDestroy();
    if (popupMenu != null) {
      popupMenu.dismiss();
      popupMenu = null;
    }
  }

  @Override
  public void onDetach() {
    Log.v(TAG, "onDetach");
    super.onDetach();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    setSavedState(outState);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStart() {
    Log.v(TAG, "onStart");
    super.onStart();

    // The control point may be null, in which case no proxy is fetched and the counts stay at
    // zero.
    mediaServer = OpenHomeStack.peekInstance().getControlPoint();
    refreshServer();

    if (mediaServer != null) {
      mediaServer.addServerSelectionListener(serverSelectedListener);
    }
    ixdavanMoods = IxdavanManager.getInstance();
    // Grid size and selection are pushed to the view on every start, so state restored in onCreate
    // is shown.
    moodGridView.setGridSize(grid10);
    moodGridView.setSelectedCell(selectedMood);
    if (serverProxy != null) {
      serverProxy.calcMoodTotals();
    }
  }

  @Override
  public void onStop() {
    Log.v(TAG, "onStop");
    super.onStop();
    // Detaches from the proxy so that totals arriving after stop do not update this fragment.
    if (serverProxy != null) {
      serverProxy.setListener(null);
    }
    if (mediaServer != null) {
      mediaServer.removeServerListener(serverListener);
      mediaServer.removeServerSelectionListener(serverSelectedListener);
    }
  }

  @Override
  public void setSavedState(Bundle state) {
    if (state == null) {
      return;
    }
    state.putBoolean("grid10", grid10);
    state.putInt("selected", selectedMood);

    super.setSavedState(state);
  }

  /**
   * The mood totals for the library have changed. So copy the totals to arrays and redraw
   * the grid
   * @param physicalMap	Total number of tracks for each of 25 positions
   * @param colouredMap	Total number of tracks for each of 100 positions
   */
  @Override
  public void onMoodTotals(int[] physicalMap, int[] colouredMap) {
    // The arrays are kept as given rather than copied, so each later call replaces them wholesale.
    moodCountsByRow = physicalMap;
    moodCountsBySquare = colouredMap;

    // The view may only be touched on the UI thread, so the redraw is posted there. Re-applying
    // the selection refreshes the count shown in the label.
    mainActivity.runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            Log.d(TAG, "onMoodTotalsChanged");
            moodGridView.setMoodCounts(moodCountsByRow, moodCountsBySquare);
            if (selectedMood > -1) {
              setSelectedMood(selectedMood);
            }
          }
        });
  }

  /**
   * Indicates that we wish the mood's playlist menu to appear.
   */
  @Override
  public void onPlaylistMenuRequested() {
    showPlaylistMenu();
  }
}
