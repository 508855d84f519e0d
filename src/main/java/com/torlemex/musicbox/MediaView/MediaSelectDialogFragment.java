/*
 * A non-cancelable dialog in which the user picks a UPnP renderer from a spinner and a play action
 * from radio buttons; the action is then reported to the target fragment. onCreateDialog gets the
 * UpnpControlPoint from MainActivity, fills the spinner with the known renderers, and registers a
 * listener that keeps the list in step as devices come and go. onDestroy unregisters that
 * listener. Picking a spinner entry makes that device the control point's player. Checking a radio
 * button dismisses the dialog and calls onOperationFinished when the static albumOption flag is
 * set, otherwise applyAction.
 */
package com.torlemex.musicbox.MediaView;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.DeviceInfo;
import com.torlemex.musicbox.UpnpMedia.DeviceListAdapter;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.DeviceListener;

import java.util.ArrayList;
import java.util.List;

public class MediaSelectDialogFragment extends DialogFragment
    implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

    private static final String TAG = "MediaSelectDialog";

    /**
     * Implemented by the target fragment. Each chosen action calls exactly one of these methods,
     * decided by albumOption.
     */
    public interface DialogClickListener {
        public void applyAction( MediaQueryAsyncHandler.PlayAction action );
        // Only usefull for album
        public void onOperationFinished( MediaQueryAsyncHandler.PlayAction action );
    }

    private DialogClickListener listener;  // Host's content listener
    private Spinner spinner;
    private MainActivity mainActivity;
    private ImageView imageView;
    private RadioGroup radioGroup;
    private TextView errorText;
    /**
     * This is the default title, replaced by the "dlgTitle" argument when one is given.
     */
    private String dialogTitle = "Select option:";
    private boolean playFromHere = false;
    private String extraText = null;
    /**
     * The flag is static, so it is shared by every instance and outlives this dialog.
     * DeleteDialogFragment sets it, and onCreate overwrites it only when arguments are present,
     * defaulting to false.
     */
    public static boolean albumOption = false;

    private UpnpControlPoint.RendererDevice selectedRenderer;
    private UpnpControlPoint upnpManager;
    private ArrayList<DeviceInfo> playerItems = null;
    private DeviceListAdapter playerAdapter = null;
    private DeviceListener deviceListener = null;
    /**
     * Forces the next selectRenderer call to sync the spinner even when the renderer has not
     * changed. onStart sets it back to true.
     */
    private boolean needsDefaultRenderer = true;

    public MediaSelectDialogFragment() {

    }

    public static MediaSelectDialogFragment newInstance() {

        MediaSelectDialogFragment f = new MediaSelectDialogFragment();

        return f;

    }

    /**
     * Switches between two states. With no player renderer, every radio button is hidden and the
     * error text is shown. With a player, the renderer icon is shown (except in local mode) and
     * the options are shown according to playFromHere and extraText.
     */
    private void updateRadioButtons() {

        UpnpControlPoint.UpnpDevice player = upnpManager.getPlayerRenderer();
        if( player == null) {
            Log.v(TAG,"Disabling radio buttons");
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                radioGroup.getChildAt(i).setVisibility(View.GONE);
            }


            errorText.setText(mainActivity.getString(R.string.source_select_renderer_not_found));
            errorText.setVisibility(View.VISIBLE);
            // INVISIBLE, rather than GONE, keeps the image's space in the layout while no renderer
            // exists.
            imageView.setVisibility(View.INVISIBLE);
        } else {
            if( MusicBoxApplication.isLocalMode() )
                imageView.setVisibility(View.GONE);
            else {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(player.getIcon());
            }

            Log.v(TAG,"Enabling radio buttons");
            for( int i=0; i<radioGroup.getChildCount(); i++) {
                switch( radioGroup.getChildAt(i).getId()) {
                    case R.id.MediaSelectDialog_PlayFromHere:
                        if( playFromHere)
                            radioGroup.getChildAt(i).setVisibility(View.VISIBLE);
                        else
                            radioGroup.getChildAt(i).setVisibility(View.GONE);
                        break;
                    case R.id.MediaSelectDialog_extra:
                        // The extra option appears only when an "extraText" argument was given,
                        // and it is labelled with that text.
                        if( extraText != null) {
                            ((RadioButton) radioGroup.getChildAt(i)).setText(extraText);
                            radioGroup.getChildAt(i).setVisibility(View.VISIBLE);
                        } else
                            radioGroup.getChildAt(i).setVisibility(View.GONE);
                        break;
                    default:
                        radioGroup.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
            errorText.setVisibility(View.GONE);
        }
    }

    private void initImageAndRadio( View rootView ) {
        imageView = rootView.findViewById(R.id.mediaSelectDialog_image);
        radioGroup = rootView.findViewById(R.id.MediaSelectDialog_radio);
        radioGroup.setOnCheckedChangeListener(this);


    }
    /**
     * In local mode the spinner is hidden but still filled and still wired to the device listener.
     */
    private void setupSpinner(View rootView ) {

        spinner = rootView.findViewById(R.id.MediaSelectDialog_spinner);
        if( MusicBoxApplication.isLocalMode())
            spinner.setVisibility(View.GONE);
        else
            spinner.setVisibility(View.VISIBLE);
        playerItems = new ArrayList<DeviceInfo>();
        playerAdapter = new DeviceListAdapter( mainActivity, playerItems );
        spinner.setAdapter( playerAdapter );
        spinner.setOnItemSelectedListener(this);
        // Device callbacks post their work to the UI thread because they change the adapter and
        // the spinner. A removed device is matched by its UDN against DeviceInfo.name.
        deviceListener = new DeviceListener() {
            @Override
            public void deviceRemoved( UpnpControlPoint.UpnpDevice dev ) {
                String udn = dev.getUdn();
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for( int j=0; j<playerAdapter.getCount(); j++) {
                            DeviceInfo device = playerAdapter.getItem(j);
                            if( udn.equals( device.name )) {
                                Log.i(TAG, "Removing player " + device.location );
                                int pos = spinner.getSelectedItemPosition();
                                playerAdapter.remove( device );
                                // This keeps the same device selected. Example: the selection is
                                // at 3 and the row at 1 is removed, so the selection moves to 2.
                                // Removing the selected row itself leaves the position unchanged.
                                if( pos > j )
                                    spinner.setSelection( pos-1 );
                                return;
                            }
                        }
                    }
                });
            }

            @Override
            public void deviceAdded( UpnpControlPoint.UpnpDevice dev ) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "Adding player " + dev.getFriendlyName() );
                        int pos = spinner.getSelectedItemPosition();
                        // addDeviceOrdered returns the insert position. Example: the selection is
                        // at 2 and a device is inserted at 0, so the selection moves to 3 and
                        // stays on the same device.
                        int p = playerAdapter.addDeviceOrdered( new DeviceInfo( (UpnpControlPoint.RendererDevice)dev ));
                        if( p <= pos )
                            spinner.setSelection( pos+1 );
                    }
                });
            }
        };

        // addRendererListener returns the renderers already known at registration; they are added
        // in order before any callbacks arrive on the UI thread.
        List<UpnpControlPoint.RendererDevice>deviceList = upnpManager.addRendererListener(deviceListener);
        for( UpnpControlPoint.RendererDevice device : deviceList ) {
            Log.v(TAG, "Adding legacy renderer: " + device.getFriendlyName());
            playerAdapter.addDeviceOrdered( new DeviceInfo(device));
        }
    }

    @Override
    //  (1) Implements RadioGroup.OnCheckedChangeListener interface
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Log.v(TAG,"onCheckedChange");
        // PLAYNOW is the action when the Play Now button is checked.
        MediaQueryAsyncHandler.PlayAction action = MediaQueryAsyncHandler.PlayAction.PLAYNOW;
        boolean found = true;
        switch( checkedId ) {
            case R.id.MediaSelectDialog_PlayNow:
                break;
            case R.id.MediaSelectDialog_AddToList:
                action = MediaQueryAsyncHandler.PlayAction.ADDTOPLAYLIST;
                break;
            case R.id.MediaSelectDialog_PlayFromHere:
                action = MediaQueryAsyncHandler.PlayAction.PLAYFROMHERE;
                break;
            case R.id.MediaSelectDialog_PlayNext:
                action = MediaQueryAsyncHandler.PlayAction.PLAYNEXT;
                break;
            case R.id.MediaSelectDialog_extra:
                action = MediaQueryAsyncHandler.PlayAction.EXTRA;
                break;
            default:
                // Unknown ids, such as -1 when the group is cleared, leave the dialog open and
                // call no listener.
                found = false;
                break;
        }

        if( found ) {
            // The dialog is dismissed before the listener runs, so the listener's work happens
            // with the dialog already closed.
            dismiss();
            if (albumOption)
                listener.onOperationFinished(action);
            else
                listener.applyAction(action);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        // Back presses and outside touches do not close the dialog; only the Cancel button or
        // choosing an action does.
        setCancelable(false);
        Bundle args = getArguments();
        if( args != null) {
            playFromHere = args.getBoolean("playFromHere", false);
            dialogTitle = args.getString("dlgTitle", "Select option:");
            extraText = args.getString("extraText");
            albumOption = args.getBoolean("albumOption", false);
        }

        try {
            // The cast fails here, at creation, when a target fragment is set but does not
            // implement DialogClickListener.
            listener = (DialogClickListener) this.getTargetFragment();
        }
            catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View rootView = inflater.inflate(R.layout.media_select_dialog,
                (ViewGroup) getActivity().findViewById(R.id.MediaSelectDialog));

        // mainActivity and upnpManager must be set before setupSpinner, which uses both to build
        // the adapter and register the device listener.
        mainActivity = (MainActivity)getActivity();
        upnpManager  = mainActivity.getUpnpMediaManager();


        setupSpinner(rootView);
        initImageAndRadio(rootView);
        errorText = rootView.findViewById( R.id.MediaSelectDialog_txt_error);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView);
        builder.setTitle(dialogTitle);

        String cancelText = getString(R.string.cancel);

        builder.setCancelable(false).setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.v(TAG,"Cancel");
                // Cancelling closes the dialog without calling the listener.
                dialog.cancel();
            }
        });

        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // upnpManager is null when onCreateDialog never ran, and in that case no listener was
        // registered.
        if( upnpManager != null)
            upnpManager.removeRendererListener(deviceListener);
    }

    //  (2) Implements AdapterView.OnItemSelectedListener interface
    @Override
    public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
        DeviceListAdapter adapter = (DeviceListAdapter)parent.getAdapter();
        DeviceInfo device = adapter.getItem( position );
        Log.v(TAG,"ItemSelected: " + position + ": " + device.location );

        // Dummy entries cannot become the player, so selecting one changes nothing.
        if( device.isDummy())
            return;

        upnpManager.setPlayer( device.name, device.location );
        selectRenderer( upnpManager.getPlayerRenderer() );
        if( !device.isDummy() ) {
            // When removeHeader drops a header row, positions shift. The spinner is therefore
            // re-selected at the device's index in playerItems so it stays on the chosen device.
            if (adapter.removeHeader()) {
                spinner.setSelection(playerItems.indexOf(device));
            }
        }
        updateRadioButtons();
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        updateRadioButtons();
    }

    @Override
    public void onStart() {
        super.onStart();
        if( upnpManager != null ) {
            Log.v(TAG,"Setting default renderer...");
            needsDefaultRenderer = true;
            // Each start forces selectRenderer to re-sync the spinner with the control point's
            // current player.
            selectRenderer( upnpManager.getPlayerRenderer());
        }
    }

    /*
     * Update radio buttons and spinner
     */
    public void selectRenderer( UpnpControlPoint.RendererDevice device ) {

        Log.v(TAG, "Set Renderer: " + (device != null ? device.getFriendlyName() : "none"));
        // Works only when forced or when isSameDevice reports a different device. A device whose
        // UDN matches no entry leaves the spinner as it is. A null device selects a "No device"
        // entry, inserting it first if it is missing.
        if (needsDefaultRenderer || !upnpManager.isSameDevice(selectedRenderer,device)) {
            selectedRenderer = device;
            needsDefaultRenderer = false;

            if( device != null ) {
                // Select new Renderer
                for (DeviceInfo info : playerItems) {
                    if (device.getUdn().equals(info.name)) {
                        Log.v(TAG, "Setting spinner: " + info.location + " : " + playerItems.indexOf(info));
                        spinner.setSelection(playerItems.indexOf(info));
                        break;
                    }
                }
            } else {
                Log.v(TAG,"Previous renderer could not be found..!");
                int pos = playerAdapter.indexOfOrInsert( "No device" );
                spinner.setSelection( pos );
            }

        }
        // Radio buttons are refreshed on every call, even when the renderer is unchanged.
        updateRadioButtons();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

}
