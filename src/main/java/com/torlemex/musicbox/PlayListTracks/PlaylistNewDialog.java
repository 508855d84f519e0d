/*
 * Shows a non-cancelable dialog where the user types a playlist name and picks a server from a
 * spinner, then creates that playlist through the server's playlist manager and reports the result
 * to the target fragment through DialogClickListener. onCreate fetches the control point and the
 * listener before onCreateDialog builds the view, so initServerSpinner can use both.
 * initServerSpinner fills the spinner from the known servers and keeps it current through add and
 * remove callbacks. onStart replaces the OK handler so it calls handleNewPlaylist, which may first
 * show a YesNoDialog whose answer comes back through onResult. The listener gets -1 on cancel or
 * failure, or otherwise the token passed to the insert callback.
 */
package com.torlemex.musicbox.PlayListTracks;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.DeviceInfo;
import com.torlemex.musicbox.UpnpMedia.DeviceListAdapter;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.DeviceListener;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.ServerDevice;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.UpnpDevice;
import com.torlemex.musicbox.dialogs.YesNoDialog;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.PlaylistManagerProxy;
import com.torlemex.musicbox.proxies.PlaylistManagerProxy.PlaylistEntry;

import java.util.ArrayList;

public class PlaylistNewDialog extends DialogFragment implements AdapterView.OnItemSelectedListener,
																 YesNoDialog.YesNoListener
{
	private static final String LOG_TAG = "PlaylistNewDialog";
	/**
	 * Tag read in onCreate, set to an empty string when the fragment has none.
	 */
	private String fragmentTag;
    /**
     * Set from the target fragment in onCreate; every outcome is reported through it.
     */
    private DialogClickListener listener = null;
	private Spinner serverSpinner;
	private DeviceListAdapter serverAdapter = null;
	private MainActivity activity;
    /**
     * Backing list given to serverAdapter; selectCurrentServer indexes it in step with the spinner
     * positions.
     */
    private ArrayList<DeviceInfo> servers = null;
	/**
	 * Name of the server last passed to setPlaylistServer, compared by selectServer to skip repeat
	 * calls.
	 */
	private String selectedServerId = "";
	private DeviceListener deviceListener = null;
	/**
	 * While true, the next selectServer call applies the server even if its name matches
	 * selectedServerId; it is set on init and when the current playlist server is re-announced.
	 */
	private boolean refreshPending = true;
	private UpnpControlPoint controlPoint = null;
	/**
	 * Only replaced when the current playlist server reports a manager version above zero, so a
	 * proxy from an earlier attempt can remain.
	 */
	private PlaylistManagerProxy playlistStore = null;
	private String playlistName;

	/**
	 * Builds the AlertDialog around the inflated layout and fills the server spinner before the
	 * dialog is created.
	 */
	@SuppressLint("InflateParams")
	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Use the Builder class for convenient dialog construction
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		// A null root is used because the AlertDialog supplies the parent once the view is set.
		final View dialogView = inflater.inflate(R.layout.playlist_new, null);
		// Must be set before initServerSpinner, whose adapter and UI-thread posts use it.
		activity = (MainActivity)getActivity();
		initServerSpinner(dialogView);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(dialogView);
		builder.setTitle("New Playlist");
		String okText = getString(R.string.ok);
		String cancelText = getString(R.string.cancel);
		// Not cancelable, so touching outside or pressing back does not close it without a result.
		builder.setCancelable(false)
               .setPositiveButton(okText, new DialogInterface.OnClickListener()
               {
                   // Empty because onStart installs the real OK handler on the button once the
                   // dialog is shown.
                   @Override
                   public void onClick(DialogInterface dialog, int id)
                   {
                   }
               })
               .setNegativeButton(cancelText, new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       listener.onDialogResult(-1);
                   }
               });
        Dialog alertDialog = builder.create();
        // Keeps the soft keyboard hidden when the dialog first opens.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return alertDialog;
	}

    /*
     * Target fragment must implement this interface
     */
    public interface DialogClickListener {
        /**
         * Receives -1 for cancel or failure, otherwise the token from the playlist insert
         * callback.
         */
        void onDialogResult(int selectedTrack);
    }

	/**
	 * Refreshes playlistStore from the current playlist server, then either asks before
	 * overwriting an existing name or creates the playlist directly.
	 */
	private void handleNewPlaylist(String name, @SuppressWarnings({"SameParameterValue", "unused"}) String tag)
	{
		Log.v(LOG_TAG, "onPlaylistNewDialog: " + name);
        ServerDevice server = controlPoint.getPlaylistServer();
        if (server != null && server.getPlaylistManagerVersion() > 0)
        {
            playlistStore = server.getPlaylistManagerProxy();
        }
        // An empty name is not rejected here; only null or a missing store fails.
        if (name != null && playlistStore != null)
        {
            playlistName = name;

            // Check if name exists already
            boolean found = false;
            // Linear, case-sensitive search of the existing names; the first exact match stops the
            // scan.
            ArrayList<PlaylistEntry> playlists = playlistStore.getItems();
            for (PlaylistEntry entry : playlists)
            {
                if (entry.getName().equals(playlistName))
                {
                    found = true;
                    break;
                }
            }

            if (found)
            {
                // ask if it's ok to overwrite an existing playlist
                YesNoDialog confirm = YesNoDialog.newInstance();
                Bundle args = new Bundle();
                args.putString("dlgTitle", playlistName);
                args.putString("dlgMessage", "Overwrite existing playlist?");
                confirm.setArguments(args);
                // Makes YesNoDialog deliver its answer to onResult on this fragment.
                confirm.setTargetFragment(this, 0);
                Log.v(LOG_TAG, "fm: " + getFragmentManager());
                confirm.show(getFragmentManager(), "newPlaylistYesNo");
            }
            else
            {
                createPlaylist();
            }
            // Returns without reporting: the result arrives later from createPlaylist or from
            // onResult.
            return;
        }
        // fail
        listener.onDialogResult(-1);
	}

	/**
	 * A yes answer goes on to create the playlist under the same name; a no answer reports -1.
	 */
	@Override
	public void onResult(boolean success, @SuppressWarnings("SameParameterValue") String tag)
	{
		Log.v(LOG_TAG, "onYesNoDialog: " + success + " tag " + tag);
		if (success)
		{
			createPlaylist();
		}
		else
		{
            listener.onDialogResult(-1);
		}
	}

	public static PlaylistNewDialog newInstance()
	{
		PlaylistNewDialog dialog = new PlaylistNewDialog();
		return (dialog);
	}

	/**
	 * Runs before onCreateDialog, so controlPoint is ready for initServerSpinner.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		controlPoint = OpenHomeStack.peekInstance().getControlPoint();

		// Make sure dialog does not auto-close
		setCancelable(false);

		fragmentTag = getTag();
		if (fragmentTag == null) fragmentTag = "";

		// Verify that the target fragment implements the callback interface
		if (listener == null)
		{
	        try
	        {
	            // Instantiate the DialogClickListener so we can send events to the target fragment
	        	listener = (DialogClickListener)getTargetFragment();
	        }
	        catch (ClassCastException e)
	        {
	            // The target fragment doesn't implement the interface, throw exception
	            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
	        }
		}
	}

	/**
	 * Relies on playlistStore and playlistName having been set by handleNewPlaylist; the insert
	 * callback's token goes straight to the listener.
	 */
	private void createPlaylist()
    {
        playlistStore.addItem(playlistName, new PlaylistManagerProxy.PlaylistIdListener()
        {
            @Override
            public void onPlaylistInserted(int idArrayToken)
            {
                listener.onDialogResult(idArrayToken);
            }
        });
    }

	/**
	 * Skips the control point call when the same server is selected again, for example when the
	 * spinner re-fires for the current item, unless a refresh is pending.
	 */
	private void selectServer(DeviceInfo server)
	{
        if (refreshPending || !server.name.equals(selectedServerId))
        {
            controlPoint.setPlaylistServer(server.name, server.location);
            selectedServerId = server.name;
            refreshPending = false;
        }
	}

	/**
	 * Moves the spinner to the current playlist server and applies it. serverIndex starts at
	 * servers.size() to mean not found. With servers [A, B, C] and a UDN matching B, the index is
	 * 1. With no match, the index is 3, which falls back to 0 and selects A. With an empty list,
	 * the index becomes 0, and 0 < 0 is false, so nothing is applied.
	 */
	private void selectCurrentServer()
	{
		UpnpDevice selectedServer = controlPoint.getPlaylistServer();
		if (selectedServer != null)
		{
			int serverIndex = servers.size();
			String playlistServerUdn = selectedServer.getUdn();
			if (playlistServerUdn != null)
			{
				Log.v(LOG_TAG, "SelectedServer: " + selectedServer.getUdn());
				for (int i = 0; i < servers.size(); i++)
				{
					DeviceInfo server = servers.get(i);
					if (selectedServer.getUdn().equals(server.name))
					{
						Log.v(LOG_TAG, "Selected server index: " + i);
						serverIndex = i;
						serverSpinner.setSelection(i);
						break;
					}
				}
			}
			if (serverIndex == servers.size())
			{
				Log.v(LOG_TAG, "Selected server not found");
				serverIndex = 0;
				serverSpinner.setSelection(0);
			}
			if (serverIndex < servers.size())
			{
				selectServer(servers.get(serverIndex));
			}
		}
	}

    /**
     * Sets up the spinner in order: register the listener and load the servers it returns, select
     * the current server, then request a fresh list.
     */
    private void initServerSpinner(View topView)
    {
    	serverSpinner = topView.findViewById(R.id.playlistNew_spinner);
    	servers = new ArrayList<>();
    	serverAdapter = new DeviceListAdapter(activity, servers);
        serverSpinner.setAdapter(serverAdapter);
        serverSpinner.setOnItemSelectedListener(this);
        deviceListener = new DeviceListener()
        {
            @Override
            public void deviceAdded(final UpnpDevice device)
            {
                if (MusicBoxApplication.isSupportedManufacturer(device.getManufacturer()))
                {
	                // Adapter and spinner changes are posted to the UI thread.
	                activity.runOnUiThread(new Runnable()
	                {
	                    @Override
	                    public void run()
	                    {
	                    	Log.i(LOG_TAG, "Adding server " + device.getFriendlyName());
	                    	int position = serverSpinner.getSelectedItemPosition();
	                    	// If the new device lands at or before the selected row, the selection
	                    	// moves down one to stay on the same device; with row 2 selected and
	                    	// an insert at 1, row 3 is selected.
	                    	if (serverAdapter.addDeviceOrdered(new DeviceInfo((ServerDevice)device)) <= position)
	                    	{
	                    		serverSpinner.setSelection(position + 1);
	                    	}
	                    	
	                    	// Check to see if it is the selected server
	                    	if (controlPoint != null && controlPoint.getPlaylistServerUdn() != null && 
	                    			controlPoint.getPlaylistServerUdn().equals(device.getUdn()))
	                    	{
		                    	// Forces selectServer to re-apply the server even though its name
		                    	// is unchanged.
		                    	refreshPending = true;
	                    		selectCurrentServer();
	                    	}
	                    }
	                });
                }
            }

            @Override
            public void deviceRemoved(final UpnpDevice device)
            {
            	final String udn = device.getUdn();
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                    	// Remove from list
                    	for (int i = 0; i < serverAdapter.getCount(); i++)
                    	{
                    		DeviceInfo di = serverAdapter.getItem(i);
                    		if (udn.equals(di.name))
                    		{
                        		Log.i(LOG_TAG, "Removing server " + di.location);
                        		int position = serverSpinner.getSelectedItemPosition();
                    			serverAdapter.remove(di);
                    			// Keeps the same device selected when an earlier row is removed;
                    			// with row 3 selected and row 1 removed, row 2 is selected.
                    			// Removing the selected row itself leaves the position as is.
                    			if (position > i)
                    			{
                    				serverSpinner.setSelection(position - 1);
                    			}
                    			break;
                    		}
                    	}
                    }
                });
            }

        };
        // Servers already known when the listener is registered are loaded here, because they are
        // not re-announced through deviceAdded.
        ArrayList<ServerDevice> devices = controlPoint.addServerListener(deviceListener);
        for (ServerDevice device : devices)
        {
            if (MusicBoxApplication.isSupportedManufacturer(device.getManufacturer()))
            {
            	Log.v(LOG_TAG, "Adding legacy server: " + device.getFriendlyName());
            	serverAdapter.addDeviceOrdered(new DeviceInfo(device));
            }
        }
        
    	// Set selected server
    	refreshPending = true;
		selectCurrentServer();
        
    	// Ask for a fresh server list
    	controlPoint.refreshServerList();
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// Unregister the listener
    	if (controlPoint != null)
    	{
    		// Stops callbacks that would otherwise touch this dialog's adapter after it is gone.
    		controlPoint.removeServerListener(deviceListener);
    	}
    }

    @Override
    public void onDetach()
    {
		Log.v(LOG_TAG, "onDetach fm: " + getFragmentManager());
    	super.onDetach();
    }

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
		// A null view is ignored, so no server change is made for it.
		if (view == null)
		{
			return;
		}
		// Spinner picks are applied only while the control point has a selected server.
		if (controlPoint.getSelectedServer() != null)
		{
			DeviceListAdapter adapter = (DeviceListAdapter)parent.getAdapter();
			selectServer(adapter.getItem(pos));
		}
	}

    @Override
    public void onStart()
    {
        Log.i(LOG_TAG, "onStart");
        super.onStart();  // super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point
        AlertDialog d = (AlertDialog)getDialog();
        final EditText name = d.findViewById(R.id.playlistNew_name);
        // Replacing the button's click handler stops AlertDialog from closing on OK, so the dialog
        // stays open while the overwrite prompt is shown or after a failure.
        Button ok = d.getButton(Dialog.BUTTON_POSITIVE);
        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	handleNewPlaylist(name.getText().toString(), fragmentTag);
            }
        });
    }
    
    @Override
    public void onSaveInstanceState(@SuppressWarnings("NullableProblems") Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    }
}
