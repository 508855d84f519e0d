/*
 * Lets the user start a USB import of music, video or images on the currently selected media
 * device, or eject the USB stick, through that device's remote-action proxy. On each start,
 * setupServer refreshes the proxy from DeviceManager, registers this fragment as its listener, and
 * shows either the buttons or an unsupported note. A button click stores importType and opens a
 * yes/no dialog, and onResult then builds and dispatches the import or eject action. Proxy
 * callbacks refill the shared actions list, feed the progress panel and update importAvailable,
 * which enables all four buttons together and survives recreation through the saved-state bundle.
 */
package com.torlemex.musicbox.FileManager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.RemoteActionStatus.RemoteActionStatusPanel;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.dialogs.MessageDialog;
import com.torlemex.musicbox.dialogs.YesNoDialog;
import com.torlemex.musicbox.openhome.DeviceManager;
import com.torlemex.musicbox.proxies.MediaRemoteActionProxy;
import com.torlemex.musicbox.remoteactions.FileMgrSyncRemoteAction;
import com.torlemex.musicbox.remoteactions.FileOperationRemoteAction;
import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteAction;
import com.torlemex.musicbox.remoteactions.RemoteInteraction;
import com.torlemex.musicbox.remoteactions.RemoteResponse;
import com.torlemex.musicbox.remoteactions.UsbResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImportUsbFragment extends DialogHostFragment
        implements YesNoDialog.YesNoListener, MediaRemoteActionProxy.RemoteActionListener {
    private static final String TAG = "ImportUsbFragment";

    private Context context;
    private MainActivity mainActivity;
    private ImportUsbFragment selfFragment;
    private Button musicButton, videoButton, imagesButton, ejectButton;
    private TextView unsupportedText;
    private LinearLayout buttonsLayout;
    /**
     * Set only when the current proxy advertises FileOperationRemoteAction and reset to false on
     * every refreshProxy; it gates ejecting and picks the layout setupServer shows.
     */
    private boolean usbPresent;
    private RemoteActionStatusPanel progressStatus;
    /**
     * Snapshot of the proxy's action list; a copy-on-write list lets onResult iterate it while
     * onActionsUpdated clears and refills it.
     */
    private CopyOnWriteArrayList<RemoteAction> actions;
    private UpnpControlPoint.ServerDevice mediaDevice = null;
    private String deviceUdn = "";
    private MediaRemoteActionProxy remoteProxy = null;
    private boolean headless = false;
    /**
     * Mirrors the import-home flag of the last UsbResponse, drives the enabled state of all four
     * buttons and is saved under "isImportUsbAvailable".
     */
    private boolean importAvailable = false;
    /**
     * 1 music, 2 video, 3 images, set by the clicked button; the initial 0 falls into onResult's
     * default branch and no action is sent.
     */
    private int importType = 0;
    /**
     * Root reported by the last UsbResponse; onResult uses its prefix to choose the eject path,
     * and the empty default counts as the non-media_rw case.
     */
    private String usbRoot = "";

    public ImportUsbFragment()
    {
    }

    /**
     * Wires each import button to store its type before opening the confirmation, and sets enabled
     * state from importAvailable, which onCreate may already have restored. It needs mainActivity,
     * so it relies on onAttach having run first.
     */
    private void bindViews(View view) {
        unsupportedText = view.findViewById(R.id.import_unsupported);
        // Buttons are shown by default until setupServer decides from usbPresent.
        unsupportedText.setVisibility(View.GONE);

        buttonsLayout = view.findViewById(R.id.import_buttons);
        buttonsLayout.setVisibility(View.VISIBLE);

        musicButton = view.findViewById(R.id.import_music);;
        musicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                importType = 1;
                showImportConfirm();
            }
        });
        musicButton.setEnabled(importAvailable);
        videoButton = view.findViewById(R.id.import_video);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                importType = 2;
                showImportConfirm();
            }
        });
        videoButton.setEnabled(importAvailable);
        imagesButton = view.findViewById(R.id.import_images);
        imagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                importType = 3;
                showImportConfirm();
            }
        });
        imagesButton.setEnabled(importAvailable);
        ejectButton = view.findViewById(R.id.import_eject);
        ejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored while the current device has no USB support.
                if (!usbPresent) {
                    return;
                }

                ejectUsb();
            }
        });
        ejectButton.setEnabled(importAvailable);
        videoButton.setEnabled(importAvailable);
        // The panel gets the FileOperationRemoteAction class and the IMPORT_USB source;
        // onActionsUpdated and onProgress feed it later, and both check it for null.
        progressStatus = new RemoteActionStatusPanel(view, FileOperationRemoteAction.class, mainActivity, R.id.import_progress);
        progressStatus.setActionSource(RemoteAction.ActionSrc.IMPORT_USB);
    }

    /**
     * The dialog carries the tag "importYesNo", so onResult treats its answer as an import and
     * reads importType at that moment. Type 1 gets the music message; types 2 and 3 both use the
     * video message string.
     */
    private void showImportConfirm()
    {
        // Confirmation dialog.
        YesNoDialog importConfirm = YesNoDialog.newInstance();
        Bundle args = new Bundle();
        args.putString("dlgTitle", getResources().getString(R.string.import_confirm));
        if (importType == 1) {
            args.putString("dlgMessage", getResources().getString(R.string.import_confirmMusic));
        }
        else {
            args.putString("dlgMessage", getResources().getString(R.string.import_confirmVideo));
        }
        importConfirm.setArguments(args);
        importConfirm.setListener(selfFragment);
        // Listener and target are both this fragment, so the answer reaches onResult.
        importConfirm.setTargetFragment(selfFragment, 0);
        importConfirm.show(getFragmentManager(), "importYesNo");
    }

    /**
     * On a device that supports "Headless" the user must confirm (tag "importEject") and onResult
     * passes an explicit path; otherwise the eject goes out at once with no directory. Nothing is
     * sent while remoteProxy is null.
     */
    private void ejectUsb()
    {
        if (! usbPresent) {
            return;
        }

        if (remoteProxy != null) {
            if (remoteProxy.isSupportedAction("Headless")) {
                YesNoDialog ejectConfirm = YesNoDialog.newInstance();
                Bundle args = new Bundle();
                args.putString("dlgTitle", getResources().getString(R.string.import_ejectConfirm));
                ejectConfirm.setArguments(args);
                ejectConfirm.setListener(selfFragment);
                ejectConfirm.setTargetFragment(selfFragment, 0);
                ejectConfirm.show(getFragmentManager(), "importEject");
            }
            else {
                ejectUsbDevice(null);
            }
        }
    }

    /**
     * Sends a FileMgrSyncRemoteAction with eject set, adding dir only when it is non-null. The
     * info dialog appears only for a non-headless device with no dir, which is the direct path
     * from ejectUsb; confirmed ejects from onResult show none.
     */
    private void ejectUsbDevice(String dir)
    {
        // Eject USB.
        if (remoteProxy != null) {
            FileMgrSyncRemoteAction action = new FileMgrSyncRemoteAction();
            action.setEject(true);
            if (dir !=null) {
                action.setDir(dir);
            }
            remoteProxy.startRemoteAction(action);
            // Inform user once USB is ejected.
            if (! headless && null == dir) {
                MessageDialog messageDialog = MessageDialog.newInstance();
                Bundle args = new Bundle();
                args.putString("dlgTitle", getString(R.string.fileMgr_usbEject));
                args.putString("dlgMessage", getString(R.string.fileMgr_usbEjectMsg));
                messageDialog.setArguments(args);
                messageDialog.setTargetFragment(selfFragment, 0);
                messageDialog.show(getFragmentManager(), "ejectMessageDialog");
            }
        }
    }

    /**
     * Reads the current device again on every start. With no current device, remoteProxy and
     * deviceUdn keep their previous values while usbPresent stays false. Only a remote-action
     * version above 0 moves the listener from the old proxy to the new one; otherwise the proxy
     * reference is dropped.
     */
    private void refreshProxy()
    {
        Log.d(TAG, "getProxy");

        usbPresent = false;

        mediaDevice = DeviceManager.getInstance().getCurrentDevice();
        if (mediaDevice != null) {
            UpnpControlPoint.ServerDevice deviceModel = mediaDevice;
            if (deviceModel != null) {
                deviceUdn = deviceModel.getUdn();
                // Headless needs both a non-null proxy and its support for the "Headless" action.
                headless = deviceModel.getRemoteActionProxy() != null && deviceModel.getRemoteActionProxy().isSupportedAction("Headless");

                if (deviceModel.getRemoteActionVersion() > 0) {
                    // Deregister proxy.
                    if (remoteProxy != null) {
                        remoteProxy.removeListener(this);
                    }
                    // Register proxy.
                    remoteProxy = deviceModel.getRemoteActionProxy();
                    if (remoteProxy != null) {
                        remoteProxy.addListener(this);
                        // Support is detected by the proxy advertising an action named exactly
                        // "FileOperationRemoteAction", the class's simple name.
                        usbPresent = remoteProxy.isSupportedAction(FileOperationRemoteAction.class.getSimpleName());
                    }
                }
                else {
                    remoteProxy = null;
                }
            }
        }
    }

    /**
     * Arguments are an empty bundle; the fragment reads no arguments itself.
     */
    public static ImportUsbFragment newInstance() {

        ImportUsbFragment fragment = new ImportUsbFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    // YesNoDialog.YesNoListener
    @Override
    public void onResult(boolean value, String tag) {

        // For an eject, nothing happens unless the user said yes and import is available. A root
        // starting with "/mnt/media_rw" ejects "/mnt/media_rw/udisk"; any other root, including
        // the empty default before any UsbResponse, ejects "/mnt/udisk".
        if ("importEject".equals(tag)) {
            if (value && importAvailable) {
                Log.v(TAG, "onYesNoDialog: Ejecting front USB");
                String root = usbRoot.startsWith("/mnt/media_rw") ? "/mnt/media_rw/udisk" : "/mnt/udisk";
                ejectUsbDevice(root);
            }
            return;
        }

        // The id is unique per device and type. For example, udn "uuid:x" with music gives
        // "uuid:x:1:IMPORT_USB_HOME", so a second music import on that device is refused by the
        // local list check before anything is sent.
        if (value) {
            // OK.
            String actionId = deviceUdn + ":" + importType + ":IMPORT_USB_HOME";
            // Refuse if the same import is already queued.
            for (RemoteAction action : actions) {
                if (action.getId().equals(actionId)) {
                    Toast.makeText(context, getString(R.string.import_exists), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Source ids.
            String label = "";
            ArrayList<String> sourceIds = new ArrayList<>();
            sourceIds.add("IMPORT_USB_HOME");
            // Import type.
            switch (importType) {
                case 1:
                    label = getString(R.string.fileMgr_importMusic);
                    break;
                case 2:
                    label = getString(R.string.fileMgr_importVideo);
                    break;
                case 3:
                    label = getString(R.string.fileMgr_importImages);
                    break;
                default:
                    Log.e(TAG, "onYesNoDialog: Unrecogonised import type, " + importType);
                    return;
            }
            // Create remote action.
            FileOperationRemoteAction action =
                    new FileOperationRemoteAction(actionId, label, 2, sourceIds);
            // The type is carried on the action as well as in its id, together with the IMPORT_USB
            // source the progress panel was set up with.
            action.setImportType(importType);
            action.setActionSrc(RemoteAction.ActionSrc.IMPORT_USB);
            // Dispatch action.
            if (remoteProxy != null) {
                // The proxy's own duplicate check covers actions not yet in the local snapshot.
                // Only the exact "Error actionId exists" reply is shown to the user; other
                // non-null replies are ignored.
                String err = remoteProxy.startRemoteAction(action);
                if (err != null && err.equals("Error actionId exists")) {
                    Toast.makeText(context, getString(R.string.import_exists), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // MediaRemoteActionProxy.RemoteActionListener
    @Override
    public void onInteraction(RemoteInteraction interaction, MediaRemoteActionProxy proxy) {}

    // MediaRemoteActionProxy.RemoteActionListener
    @Override
    public void onActionsUpdated(List<RemoteAction> updated, MediaRemoteActionProxy proxy) {

        // The snapshot is replaced wholesale, and onResult's duplicate check reads it. The panel
        // gets the new list together with the proxy's current progress responses.
        Log.i(TAG,"onActionsUpdated");

        actions.clear();
        actions.addAll(updated);

        List<RemoteResponse> originals = proxy.readProgress();

        if (progressStatus != null) {
            progressStatus.updateActions(updated, originals);
        }
    }

    // MediaRemoteActionProxy.RemoteActionListener
    @Override
    public void onProgress(RemoteResponse progress, MediaRemoteActionProxy proxy) {
        // The USB root is stored from every UsbResponse, but the buttons are refreshed only when
        // the import flag actually changes. That refresh is posted to the UI thread because views
        // may only be changed there.
        if (progress instanceof UsbResponse) {
            UsbResponse response = (UsbResponse) progress;
            usbRoot = response.getUsbRoot();
            if (importAvailable != response.isImportHomeAvailable()) {
                importAvailable = response.isImportHomeAvailable();
                if (mainActivity != null) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshButtons();
                        }
                    });
                }
            }
        }
        else if (progress instanceof ProgressResponse) {
            // Any other progress type goes to the status panel unchanged.
            ProgressResponse progressResponse = (ProgressResponse) progress;
            if (progressStatus != null) {
                progressStatus.updateResponse(progressResponse);
            }
        }
    }

    @Override
    public void onAttach(Context context)
    {
        // The cast makes hosting in any other activity throw ClassCastException. selfFragment
        // serves as the listener and target for the dialogs.
        mainActivity = (MainActivity) context;
        selfFragment = this;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"onCreate");
        super.onCreate(savedInstanceState);
        // Created before onStart registers the listener, so the callbacks never find it null.
        actions = new CopyOnWriteArrayList<>();
        importAvailable = false;

        if (savedInstanceState != null) {
            // The flag is restored so that bindViews enables the buttons right away after
            // recreation, before a new UsbResponse arrives.
            importAvailable = savedInstanceState.getBoolean("isImportUsbAvailable");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG,"onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.import_media_usb, container, false);
        // Kept for the toasts shown in onResult.
        context = view.getContext();
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG,"onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        Log.d(TAG,"onPause");
        super.onPause();

    }

    @Override
    public void onResume() {
        Log.d(TAG,"onResume");
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Adds importAvailable so onCreate can restore it.
        setSavedState(outState);
    }

    @Override
    public void onStart() {
        Log.d(TAG,"onStart");
        super.onStart();
        // Runs on every start because onStop removes the listener; refreshProxy registers it
        // again.
        setupServer();
    }

    @Override
    public void onStop() {
        Log.d(TAG,"onStop");
        super.onStop();
        // Callbacks stop while the fragment is stopped, which avoids touching its views then.
        if (remoteProxy != null) {
            remoteProxy.removeListener(this);
        }
    }

    @Override
    public void setSavedState(Bundle args) {
        // A null bundle is ignored and nothing is stored.
        if(args==null){
            return ;
        }
        args.putBoolean("isImportUsbAvailable", importAvailable);
        super.setSavedState(args);
    }

    /**
     * All four buttons follow one flag; the method must run on the UI thread, and only after
     * bindViews has set the buttons.
     */
    public void refreshButtons()
    {
        Log.i(TAG, "refreshView " + importAvailable);
        musicButton.setEnabled(importAvailable);
        videoButton.setEnabled(importAvailable);
        imagesButton.setEnabled(importAvailable);
        ejectButton.setEnabled(importAvailable);
    }

    /**
     * Uses the views bound in onCreateView, which runs before onStart.
     */
    public void setupServer()
    {
        Log.i(TAG, "setupServer");

        refreshProxy();

        if (usbPresent) {
            unsupportedText.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.VISIBLE);
        }
        else {
            unsupportedText.setVisibility(View.VISIBLE);
            buttonsLayout.setVisibility(View.GONE);
        }
    }
}
