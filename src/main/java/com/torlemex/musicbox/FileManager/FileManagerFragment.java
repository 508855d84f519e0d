/*
 * Runs a file manager that browses and changes files on a media server chosen from a spinner,
 * showing one FileListFragment page per opened directory on a child back stack. Server choice
 * comes from the control point through listeners and the spinner, then goes through
 * selectServerAt, switchServer and loadProxy, which attaches this fragment to that server's remote
 * action proxy. Copy/paste, new folder, eject and backup destination requests go out as remote
 * actions through that proxy. Progress and USB state come back through onProgress and are handed
 * to the UI thread before views change. The lifecycle order matters: onCreate sets defaults and
 * restores state, onCreateView builds the views and the device listener, onStart registers
 * listeners and selects a server, and onStop unregisters them; in backup mode the server and
 * navigation controls are hidden and an OK/Cancel chooser is shown.
 */
package com.torlemex.musicbox.FileManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torlemex.musicbox.Backup.BackupStatusFragment;
import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.MediaView.ChildStackListener;
import com.torlemex.musicbox.ParentFragmentWrapper;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.RemoteActionStatus.RemoteActionStatusPanel;
import com.torlemex.musicbox.UpnpMedia.CustomDeviceSpinner;
import com.torlemex.musicbox.UpnpMedia.DeviceInfo;
import com.torlemex.musicbox.UpnpMedia.DeviceListAdapter;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.dialogs.MessageDialog;
import com.torlemex.musicbox.dialogs.StringInputDialog;
import com.torlemex.musicbox.dialogs.YesNoDialog;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.MediaRemoteActionProxy;
import com.torlemex.musicbox.remoteactions.FileMgrSyncRemoteAction;
import com.torlemex.musicbox.remoteactions.FileMgrSyncResponse;
import com.torlemex.musicbox.remoteactions.FileOperationRemoteAction;
import com.torlemex.musicbox.remoteactions.ProgressResponse;
import com.torlemex.musicbox.remoteactions.RemoteAction;
import com.torlemex.musicbox.remoteactions.RemoteInteraction;
import com.torlemex.musicbox.remoteactions.RemoteResponse;
import com.torlemex.musicbox.remoteactions.UsbResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves as the listener for the spinner, the device list, the proxy, the input and yes/no
 * dialogs, the child back stack and the eject chooser, so most user and network events enter
 * through the overrides below.
 */
public class FileManagerFragment extends ParentFragmentWrapper implements ChildStackListener,
        AdapterView.OnItemSelectedListener, DeviceListAdapter.OnFocusGainedListener,
        MediaRemoteActionProxy.RemoteActionListener, StringInputDialog.StringInputListener,
        FragmentManager.OnBackStackChangedListener, YesNoDialog.YesNoListener,
        EjectDialogFragment.EjectDialogListener
{
    private static final String LOG_TAG = "FileManagerFragment";
    /**
     * Symbolic top directory name, used as the default currentDir and as the prefix that replaces
     * homePath in the displayed path.
     */
    public static final String HOME_DIR = "HOME";
    public static final String MNT_DIR = "/mnt";
    /**
     * Symbolic USB top directory name, used as the default usbRoot and as the prefix that replaces
     * usbRoot in the displayed path.
     */
    public static final String USB_DIR = "USB";
    private static final String MULTI_SELECT_KEY = "FileManager_multiSelect";
    private static final String FILE_SELECTED_KEY = "FileManager_fileSelected";
    private static final String SELECTED_FILES_KEY = "FileManager_selectedFiles";
    /**
     * Used both as the saved-state key for currentDir and as the argument key that tells each
     * FileListFragment which directory to list.
     */
    public static final String CURRENT_DIR_KEY = "FileManager_currentDir";
    private static final String SELECTED_UDN_KEY = "FileManager_selectedUdn";
    /**
     * Used as a boolean argument for FileListFragment, true when the opened directory lies under
     * the USB root; onCreate reads the same key as a string from saved state.
     */
    public static final String USB_ROOT_KEY = "FileManager_usbRoot";

    private CustomDeviceSpinner serverSpinner = null;

    private Activity activity = null;
    private Context context = null;
    /**
     * Set to this in onAttach and used as the target fragment of the message and input dialogs, so
     * their results come back here.
     */
    private FileManagerFragment hostFragment = null;

    private DeviceListAdapter serverAdapter = null;
    private ArrayList<DeviceInfo> serverItems = null;
    /**
     * Created in onCreateView and registered with the control point in onStart, outside backup
     * mode.
     */
    private UpnpControlPoint.DeviceListener deviceListener = null;
    private UpnpControlPoint mediaManager = null;
    /**
     * UDN of the server whose files are shown; an empty string means the placeholder entry is
     * selected and no server is in use.
     */
    private String selectedUdn = "";
    /**
     * When true, switchServer calls setServer even if the UDN has not changed; onStart and
     * deviceAdded set it to force a resync.
     */
    private boolean needsServerSync = true;
    /**
     * Tracks whether the placeholder entry ("Searching..." or "Waiting for ...") is in the
     * spinner, so it is added and removed at most once.
     */
    private boolean dummyDeviceAdded = false;
    /**
     * Set by loadProxy from the proxy's supported actions; almost every button handler returns
     * early while it is false.
     */
    private boolean supportsFileOps;
    private MediaRemoteActionProxy proxy = null;

    private TextView pathView = null;
    private Button homeButton = null;
    private Button usbButton = null;
    private Button ejectButton = null;
    private Button multiButton = null;
    private Button pasteButton = null;
    private Button newButton = null;
    private Button refreshButton = null;
    private Button okButton = null;

    private String currentDir = null;
    /**
     * Whether the server reports any USB storage; updated from UsbResponse and used to enable the
     * USB and eject buttons.
     */
    private boolean anyUsb = false;
    /**
     * Path prefix of USB storage on the server, updated from UsbResponse; replaced by "USB:" in
     * the displayed path.
     */
    private String usbRoot = "";
    private boolean isLocalServer = false;
    /**
     * Paths copied for a later paste; null means nothing is waiting to be pasted, and the paste
     * button is shown only when a selection was set.
     */
    private ArrayList<String> selectedFiles = null;
    private int selectedFileIndex = 0;
    /**
     * Remembered visibility of the paste button, reapplied after each refresh and after recreation
     * from saved state.
     */
    private int pasteVisibility;
    private boolean multiSelect = false;

    /**
     * Copy-on-write list so startFileOperation can iterate a stable snapshot while
     * onActionsUpdated replaces its contents.
     */
    private CopyOnWriteArrayList<RemoteAction> remoteActions;
    /**
     * IDs whose FINISHED progress has already been handled, guarded by synchronizing on the list,
     * so each finished action refreshes the file list once.
     */
    private ArrayList<String> completedActionIds;
    /**
     * Progress responses with this ID are restore details and open a dialog instead of updating
     * the status panel.
     */
    private String restoreActionId = "";
    private boolean multiUsbMount = false;
    /**
     * Server-side home path reported by the child list through updateFileChooserState; empty until
     * then, which turns off the HOME prefix in the path text.
     */
    private String homePath = "";
    private boolean backupMode = false;
    private String startPath = null;
    /**
     * Backup/restore operation passed in the arguments, compared against the BackupStatusFragment
     * constants to decide which controls appear.
     */
    private int operationType;
    /**
     * Only created outside backup mode, so every use checks it for null.
     */
    private RemoteActionStatusPanel remoteStatusPanel;
    /**
     * Last FileListFragment opened by openDirectory; it receives the rescanned /mnt listing after
     * a USB change.
     */
    private FileListFragment fileBrowser = null;
    private UsbResponse usbResponse = null;
    /**
     * Timestamp of the last USB event seen by handleUsbEvent; zero until the first change after
     * the baseline.
     */
    private long lastUsbEventNanos = 0;

    Button fileChooserCancelButton = null;

    /**
     * Registered in onStart outside backup mode; the callback switches to the UI thread before
     * touching the spinner.
     */
    private UpnpControlPoint.ServerSelectionListener serverSelectionListener = new UpnpControlPoint.ServerSelectionListener() {
        @Override
        public void onServerSelected(UpnpControlPoint.ServerDevice server) {
            Log.v(LOG_TAG, "onServerSelected: " + (server != null ? server.getFriendlyName() : "none"));
            if (activity != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        selectCurrentServer();
                    }
                });
        }
    };

    // Update path text with HOME/USB prefixes when applicable
    private void updatePathText()
    {
        // Example: with homePath "/data/share" and currentDir "/data/share/music" the text becomes
        // "HOME:/music"; the home prefix is tested first, so it wins when both prefixes match.
        String displayPath = currentDir;

        if (!homePath.isEmpty() && displayPath.startsWith(homePath)) displayPath = displayPath.replaceFirst(homePath, HOME_DIR + ":");
        else if (!usbRoot.isEmpty() && displayPath.startsWith(usbRoot)) displayPath = displayPath.replaceFirst(usbRoot, USB_DIR + ":");

        pathView.setText(displayPath);
    }

    /**
     * Shows the placeholder when the control point has no selected server or fewer than two
     * servers; otherwise it finds the selected server's UDN in the adapter and selects that row.
     */
    private void selectCurrentServer() {
        UpnpControlPoint.UpnpDevice selectedServer = mediaManager.getSelectedServer();
        if (!mediaManager.hasMultipleServers() || selectedServer == null) {
            addDummyDevice();
        } else if (selectedServer.getUdn() != null) {
            Log.v(LOG_TAG, "SelectedServer: " + selectedServer.getUdn());
            for (int i = 0; i < serverAdapter.getCount(); i++) {
                DeviceInfo item = (DeviceInfo) serverAdapter.getItem(i);
                if (selectedServer.getUdn().equals(item.name)) {
                    // Removing the placeholder shifts the matched row one place down the list, so
                    // the index is adjusted before it is used.
                    if (removeDummyDevice()) --i;
                    // A Spinner does not fire onItemSelected when the position is unchanged, so
                    // the selection is applied directly in that case.
                    if (serverSpinner.getSelectedItemPosition() == i) {
                        selectServerAt(i);
                    } else {
                        serverSpinner.setSelection(i);
                    }
                    return;
                }
            }
        }
    }

    // Style a navigation button with icon, colored text, and enable/disable state
    private void styleNavButton(boolean selected, int drawbleId, Button button, boolean enabled)
    {
        // Enabled and selected tints the icon and text with the selected colour, enabled and
        // unselected uses the plain icon with the refresh button's default text colour, and
        // disabled tints both grey.
        button.setEnabled(enabled);

        Drawable drawble = context.getResources().getDrawable(drawbleId);
        if (enabled) {
            if (selected) {
                // mutate() gives this button its own drawable state, so the colour filter does not
                // spread to other users of the same resource.
                Drawable selectedFG = drawble.mutate();
                selectedFG.setColorFilter(context.getResources().getColor(R.color.selected_foreground), PorterDuff.Mode.SRC_IN);
                button.setCompoundDrawablesWithIntrinsicBounds(null, selectedFG, null, null);
                button.setTextColor(context.getResources().getColor(R.color.selected_foreground));
            } else {
                button.setCompoundDrawablesWithIntrinsicBounds(null, drawble, null, null);
                // Reads refreshButton, so refreshButton must be assigned before the first
                // unselected, enabled call; initViews finds it before styling any button.
                button.setTextColor(refreshButton.getTextColors().getDefaultColor());
            }
        } else {
            Drawable disabledFG = drawble.mutate();
            disabledFG.setColorFilter(context.getResources().getColor(R.color.divider_grey), PorterDuff.Mode.SRC_IN);
            button.setCompoundDrawablesWithIntrinsicBounds(null, disabledFG, null, null);
            button.setTextColor(context.getResources().getColor(R.color.divider_grey));
        }
    }

    // Expand spinner to fill available space (no child fragment on backstack)
    private void expandSpinner() {
        // A zero width with weight 1 lets the spinner take all space left in the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        serverSpinner.setLayoutParams(params);
    }

    private void updateSpinnerLayout() {
        // Child fragment backstack size has changed
        int backStackCount = getChildFragmentManager().getBackStackEntryCount();
        if (backStackCount == 0)
            expandSpinner();
        else
            shrinkSpinner();
    }

    /**
     * Lists the response extras as plain dialog items with no click handler; the dialog cannot be
     * cancelled, so only OK closes it.
     */
    private void showDetails(final ProgressResponse pResponse) {
        ArrayList<String> details = pResponse.getExtras();
        if (details != null && !details.isEmpty()) {
            Log.d(LOG_TAG, "showDetails: " + details.size() + " items");
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(pResponse.getName());
            builder.setItems(details.toArray(new CharSequence[details.size()]), null);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.create().show();
        } else {
            Log.e(LOG_TAG, "showDetails: details is " + (details == null ? "null" : "empty"));
        }
    }

    // Operation type 1 is paste, 5 is new folder
    private void startFileOperation(int operationType, String defaultName) {
        // The action ID is built from the server, the label, for paste the destination, and every
        // file name, e.g. udn "u1", label "L", currentDir "/a" and files "/b/x.mp3", "/b/y.mp3"
        // give "u1:L:/a:x.mp3:y.mp3"; identical requests therefore get identical IDs.
        String actionId = selectedUdn + ":" + defaultName;
        if (operationType == 1) {
            actionId = actionId + ":" + currentDir;
        }

        // selectedFiles must be non-null here; the paste handler checks it and onInputEntered sets
        // it before calling.
        for (String currFilePath : selectedFiles) {
            File srcFile = new File(currFilePath);
            String fileName = srcFile.getName();
            actionId = actionId + ":" + fileName;
        }

        // An action with the same ID still in the proxy's list means the same operation is already
        // queued or running, so the request is dropped with a toast.
        for (RemoteAction action : remoteActions) {
            String remoteActionId = action.getId();
            if (remoteActionId.equals(actionId)) {
                Toast.makeText(context, getString(R.string.fileMgr_exists), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        FileOperationRemoteAction action;
        if (operationType == 1) {
            action = new FileOperationRemoteAction(actionId, defaultName, operationType, selectedFiles);
            action.setDst(currentDir);
            action.setActionSrc(RemoteAction.ActionSrc.FILE_MANAGER);
        } else if (operationType == 5) {
            action = new FileOperationRemoteAction(actionId, defaultName, operationType, selectedFiles);
        } else {
            Log.e(LOG_TAG, "startOp: unexpected op: " + operationType);
            return;
        }
        // Clearing the ID lets the FINISHED response of this new run refresh the list again, even
        // if an earlier run with the same ID already finished.
        synchronized (completedActionIds) {
            completedActionIds.remove(actionId);
        }

        // Without a proxy nothing is sent; the proxy may also reject a duplicate ID, reported by
        // the exact reply text checked below.
        if (proxy != null) {
            String response = proxy.startRemoteAction(action);
            if (response != null && response.equals("Error actionId exists")) {
                Toast.makeText(context, getString(R.string.fileMgr_exists), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void addDummyDevice() {
        // Only one placeholder may exist; removeDummyDevice clears the flag when it goes.
        if (dummyDeviceAdded) {
            Log.i(LOG_TAG, "addDummyDevice: already selected");
            return;
        }

        dummyDeviceAdded = true;
        String deviceName = "Searching";
        if (mediaManager != null) {
            String serverData = mediaManager.getServerData();
            // The label reads "Searching..." or "Waiting for <server data>..." once the ellipsis
            // is appended.
            if (serverData != null) deviceName = "Waiting for " + serverData;
        }

        deviceName += "...";
        int itemIndex = serverAdapter.indexOfOrInsert(deviceName);
        serverSpinner.setSelection(itemIndex);
        // With no real server chosen, the file list pages are dropped through popChildBackStack.
        popChildBackStack(true);
    }

    private void openDirectory(String dirName, boolean gotoRoot) {
        // Top-level opens (HOME, USB, a start path) first pop the existing pages; nested opens
        // stack on top of them.
        if (gotoRoot)
            popChildBackStack(false);

        // currentDir must be updated before the arguments are built, because the arguments and the
        // path text both read it.
        setCurrentDir(dirName);
        Bundle args = new Bundle();
        args.putString(CURRENT_DIR_KEY, currentDir);
        args.putBoolean(USB_ROOT_KEY, (currentDir.startsWith(usbRoot) || currentDir.startsWith(USB_DIR)));
        args.putBoolean("backupOrRestore", backupMode);
        args.putString("udn", selectedUdn);
        args.putInt("backupRestoreOperationType", operationType);

        FileListFragment newFragment = FileListFragment.newInstance();
        newFragment.setArguments(args);
        // The last argument is false for top-level opens and true for nested ones, and the page
        // title is the directory's last path element.
        setChildFragment(newFragment, new File(dirName).getName(), !gotoRoot);
        fileBrowser = newFragment;
    }

    // Shrink spinner to wrap content width (child fragment present on backstack)
    private void shrinkSpinner() {
        // Fixed width from a dimension resource, used while file pages are on the child stack.
        float minWidth = getResources().getDimension(R.dimen.miniDeviceSpinnerWidth);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)minWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        serverSpinner.setLayoutParams(params);
    }

    /**
     * Uses the server's USB timestamp to tell real plug or unplug events from repeats; the first
     * event with a non-zero stamp only stores a baseline, and the baseline is never updated
     * afterwards.
     */
    private void handleUsbEvent(UsbResponse usbResponse) {
        if (this.usbResponse == null ) {
            long dummyRemoteUpdate = usbResponse.getDummyOpenHomeNanoTimeUpdate();
            if (dummyRemoteUpdate != 0) {
                this.usbResponse = new UsbResponse();
                this.usbResponse.setDummyOpenHomeNanoTimeUpdate(dummyRemoteUpdate);
            }
        } else if (usbResponse.getDummyOpenHomeNanoTimeUpdate()
                != this.usbResponse.getDummyOpenHomeNanoTimeUpdate()) {
            // Example: baseline 100, then stamp 200 only records lastUsbEventNanos, a repeated 200
            // does nothing, 300 differs from 200 and rescans /mnt; a stamp equal to the baseline
            // is ignored entirely.
            if (lastUsbEventNanos != 0
                    && lastUsbEventNanos
                    != usbResponse.getDummyOpenHomeNanoTimeUpdate()) {
                Log.i(LOG_TAG, "conditionallyGetRemoteData: "
                        + "Genuine physical usb connection/disconnection event detected");
                FileMgrSyncRemoteAction action = new FileMgrSyncRemoteAction();
                action.setDir(MNT_DIR);
                action.setDirListing(true);

                // The /mnt listing is requested with fileBrowser as the response callback, so the
                // visible list is rebuilt from it.
                proxy.addRemoteAction(action, fileBrowser );
            }
            lastUsbEventNanos =
                    usbResponse.getDummyOpenHomeNanoTimeUpdate();
        }
    }

    /**
     * Asks the user to confirm a restore, showing the details as the dialog message; the answer
     * arrives in onResult.
     */
    private void confirmRestore(ProgressResponse pResponse) {
        Log.d(LOG_TAG, "confirmRestore");
        ArrayList<String> details = pResponse.getExtras();

        if (details != null && !details.isEmpty()) {
            YesNoDialog dialog = YesNoDialog.newInstance();
            Bundle dialogArgs = new Bundle();
            dialogArgs.putString("dlgTitle", activity.getString(R.string.restore_continue_really));

            dialogArgs.putSerializable("dlgMessageBackupRestore",
                    details.toArray(new CharSequence[details.size()]));
            dialog.setArguments(dialogArgs);
            dialog.setListener(this);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "filemgrYesNo");
        } else {
            Log.e(LOG_TAG, "confirmRestore: details is "
                    + (details == null ? "null" : "empty"));
        }
    }

    /**
     * If the server supports the "Headless" action, it lists the mount directory (/mnt/media_rw
     * when usbRoot lies under it, otherwise /mnt) and lets the user pick one mount point;
     * otherwise it sends a plain eject with no port.
     */
    private void ejectUsb() {
        if(supportsFileOps && proxy != null) {
            if(proxy.isSupportedAction("Headless")){
                final String mountPath = usbRoot.startsWith("/mnt/media_rw") ? "/mnt/media_rw" : MNT_DIR;
                FileMgrSyncRemoteAction action = new FileMgrSyncRemoteAction();
                action.setDir(mountPath);
                action.setDirListing(true);
                proxy.addRemoteAction(action,
                        new MediaRemoteActionProxy.RemoteResponseCallback() {
                            @Override
                            public void onResponse(RemoteResponse remoteResponse) {
                                // Only FileMgrSyncResponse carries the mount listing; any other
                                // response is logged and dropped.
                                if (!(remoteResponse instanceof FileMgrSyncResponse)) {
                                    Log.e(LOG_TAG, "onRemoteData: remoteResponse NOT FileMgrSyncResponse");
                                    return;
                                }

                                final FileMgrSyncResponse syncResponse = (FileMgrSyncResponse) remoteResponse;
                                // The callback may arrive off the UI thread, so the dialog is
                                // shown from runOnUiThread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(syncResponse.getItems() != null) {
                                            multiUsbMount = syncResponse.isMultiUsbMountPoint();

                                            final ArrayList<String> mountPoints = new ArrayList<>();
                                            for (FileMgrSyncResponse.FileItem item : syncResponse.getItems()) {
                                                // Each listed item becomes a full path, e.g. "/mnt"
                                                // and "sda1" give "/mnt/sda1"; the chosen path comes
                                                // back through onEjectPortChosen.
                                                mountPoints.add(mountPath + "/" + item.getName());
                                            }
                                            // An empty listing shows no dialog and sends no eject.
                                            if (mountPoints.size() > 0) {
                                                showFileSelectDialog(mountPoints);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                );
            } else {
                ejectDevice(null);
            }
        }
    }


    /**
     * Sends an eject action, limited to the given mount point when port is not null.
     */
    private void ejectDevice(String port) {
        if (proxy != null){
            FileMgrSyncRemoteAction action = new FileMgrSyncRemoteAction();
            action.setEject(true);
            if (port != null) action.setDir(port);
            proxy.startRemoteAction(action);

            // Only a plain eject on a remote server shows the eject message dialog; port-specific
            // ejects and a local server show nothing.
            if (!isLocalServer && port == null) {
                MessageDialog dialog = MessageDialog.newInstance();
                Bundle dialogArgs = new Bundle();
                dialogArgs.putString("dlgTitle", getString(R.string.fileMgr_usbEject));
                dialogArgs.putString("dlgMessage", getString(R.string.fileMgr_usbEjectMsg));
                dialog.setArguments(dialogArgs);
                dialog.setTargetFragment(hostFragment, 0);
                dialog.show(getFragmentManager(), "ejectMessageDialog");
            }
        }
    }

    // Wrap spinner to its content width
    private void wrapSpinner() {
        // Used by onChildStackGrown once a page has been pushed.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        serverSpinner.setLayoutParams(params);
    }

    /**
     * Looks up the server by UDN, or the control point's selected server when udn is null, and
     * attaches to its remote action proxy; if no server is found, nothing changes.
     */
    private void loadProxy(String udn) {
        Log.d(LOG_TAG,"getProxy");
        if (mediaManager != null) {
            UpnpControlPoint.ServerDevice server =
                    udn != null ? mediaManager.getServer(udn) : mediaManager.getSelectedServer();
            if (server != null) {
                isLocalServer = server.isLocal();
                if (server.getRemoteActionVersion() > 0) {
                    // The old proxy drops this listener before being replaced, so it stops
                    // delivering actions and progress here.
                    if (proxy != null) {
                        proxy.removeListener(this);
                    }

                    proxy = server.getRemoteActionProxy();

                    if (proxy != null) {
                        proxy.addListener(this);
                        // File operations are allowed only if the proxy lists
                        // FileOperationRemoteAction among its supported actions.
                        supportsFileOps =
                                proxy.isSupportedAction(FileOperationRemoteAction.class.getSimpleName());
                    }
                } else {
                    // A remote action version of 0 means the server offers no proxy, so none is
                    // kept.
                    if (proxy != null) {
                        proxy.removeListener(this);
                    }
                    proxy = null;
                }
            }
        }
    }

    /**
     * Finds every view and wires its handler; refreshButton is assigned before the first
     * styleNavButton call, which reads its text colour.
     */
    private void initViews(View rootView) {
        serverSpinner = rootView.findViewById(R.id.fileMgr_server_spinner);
        serverSpinner.setSpinnerEventsListener(this);
        serverItems = new ArrayList<DeviceInfo>();
        serverAdapter = new DeviceListAdapter(context, serverItems);
        serverAdapter.setSelectionListener(this);
        serverSpinner.setAdapter(serverAdapter);
        serverSpinner.setOnItemSelectedListener(this);

        pathView = rootView.findViewById(R.id.fileMgr_path);

        homeButton = rootView.findViewById(R.id.fileMgr_home);
        homeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d(LOG_TAG, "Home Button");
                navigateToTopDir(HOME_DIR);
                setMultiSelect(false);
                styleNavButton(true, R.drawable.ic_action_computer, homeButton, true);
                styleNavButton(false, R.drawable.ic_action_usb, usbButton, anyUsb);
                styleNavButton(false, R.drawable.eject, ejectButton, anyUsb);
            }
        });

        Button upButton = rootView.findViewById(R.id.fileMgr_up);
        upButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!supportsFileOps) return;
                // Going up stops at the top directories (homePath, usbRoot, HOME, USB), e.g.
                // "/data/share/music" opens "/data/share" unless "/data/share/music" is itself a
                // top directory.
                if (!currentDir.equals(homePath) && !currentDir.equals(usbRoot)
                        && !currentDir.equals(HOME_DIR)
                        && !currentDir.equals(USB_DIR)) {
                    File currFile = new File(currentDir);
                    String parentDir = currFile.getParent();

                    // getParent returns null for a root path, and then nothing is opened.
                    if (parentDir != null && !parentDir.isEmpty()) {
                        openDir(parentDir);
                    }
                }
            }
        });

        refreshButton = rootView.findViewById(R.id.fileMgr_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!supportsFileOps) return;
                refreshFileList();
            }
        });

        multiButton = rootView.findViewById(R.id.fileMgr_multi);
        multiButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!supportsFileOps) return;
                setMultiSelect(!multiSelect);
            }
        });
        styleNavButton(multiSelect, R.drawable.ic_action_select_all, multiButton, true);

        newButton = rootView.findViewById(R.id.fileMgr_new);
        newButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!supportsFileOps) return;
                showNewFolderDialog();
            }
        });

        usbButton = rootView.findViewById(R.id.fileMgr_usb);
        usbButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!supportsFileOps) return;
                Log.d(LOG_TAG, "USB Button");
                navigateToTopDir(USB_DIR);
                setMultiSelect(false);
                styleNavButton(true, R.drawable.ic_action_usb, usbButton, anyUsb);
                styleNavButton(false, R.drawable.eject, ejectButton, anyUsb);
                styleNavButton(false, R.drawable.ic_action_computer, homeButton, true);
            }
        });

        ejectButton = rootView.findViewById(R.id.fileMgr_eject);
        ejectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!supportsFileOps) return;
                ejectUsb();
            }
        });

        pasteButton = rootView.findViewById(R.id.fileMgr_paste);
        pasteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!supportsFileOps) return;
                // The paste button hides as soon as it is used; setSelectedFiles shows it again
                // for the next copy.
                pasteVisibility = View.INVISIBLE;
                pasteButton.setVisibility(pasteVisibility);
                if (selectedFiles == null) {
                    Log.w(LOG_TAG, "Paste selected for null srcFile.");
                } else {
                    startFileOperation(1,
                            getString(R.string.fileMgr_copyPaste));
                }
            }
        });

        // Applies the remembered visibility, which is VISIBLE when onCreate restored a saved
        // selection.
        pasteButton.setVisibility(pasteVisibility);

        // The starting highlight is USB when currentDir begins with UsbStorage's root path,
        // otherwise HOME.
        if (currentDir.startsWith(UsbStorage.getInstance().getUsbRootPath())) {
            styleNavButton(true, R.drawable.ic_action_usb, usbButton, anyUsb);
            styleNavButton(false, R.drawable.eject, ejectButton, anyUsb);
            styleNavButton(false, R.drawable.ic_action_computer, homeButton, true);
        } else {
            styleNavButton(true, R.drawable.ic_action_computer, homeButton, true);
            styleNavButton(false, R.drawable.eject, ejectButton, anyUsb);
            styleNavButton(false, R.drawable.ic_action_usb, usbButton, anyUsb);
        }

        updateSpinnerLayout();

        if (backupMode) { // Hide server and navigation buttons in backup mode
            serverSpinner.setVisibility(View.GONE);
            homeButton.setVisibility(View.GONE);
            usbButton.setVisibility(View.GONE);
            multiButton.setVisibility(View.GONE);
            if (operationType == BackupStatusFragment.PARTIAL_RESTORE_OPERATION) {
                // Restore: hide new button, show multi select button
                newButton.setVisibility(View.GONE);
                multiButton.setVisibility(View.VISIBLE);
            }
        }

        LinearLayout fileChooser = rootView.findViewById(R.id.fileMgr_fileChooser);
        okButton = rootView.findViewById(R.id.fileChooser_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!supportsFileOps) return;
                // In backup path setup, OK sends the current directory as the backup destination
                // before leaving; in other modes OK and Cancel both just leave.
                if (backupMode && operationType == BackupStatusFragment.BACKUP_PATH_SETUP_OPERATION)
                    setBackupDestination();
                popChildBackStack(false);
                activity.onBackPressed();
            }
        });

        fileChooserCancelButton = rootView.findViewById(R.id.fileChooser_cancel);
        fileChooserCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!supportsFileOps) return;
                popChildBackStack(false);
                activity.onBackPressed();
            }
        });

        if (backupMode) { // Show file chooser in backup mode
            fileChooser.setVisibility(View.VISIBLE);
            if (operationType == BackupStatusFragment.PARTIAL_RESTORE_OPERATION) {
                okButton.setVisibility(View.GONE);
            }
        }

        if (!backupMode) {
            // The status panel tracks only FileOperationRemoteAction actions started from the file
            // manager.
            remoteStatusPanel = new RemoteActionStatusPanel(rootView, FileOperationRemoteAction.class, activity, R.id.fileMgr_progress);
            remoteStatusPanel.setActionSource(RemoteAction.ActionSrc.FILE_MANAGER);
        }
    }

    private void showNewFolderDialog() {
        // Asks for a new folder name; the answer arrives in onInputEntered on the host fragment.
        StringInputDialog dialog = StringInputDialog.newInstance();
        Bundle dialogArgs = new Bundle();
        dialogArgs.putString("dlgTitle", "New Folder");
        dialogArgs.putString("dlgMessage", "Enter a name:");
        dialog.setArguments(dialogArgs);
        dialog.setTargetFragment(hostFragment, 0);
        dialog.show(getFragmentManager(), "newDialog");
    }

    /**
     * Opens a top-level directory after clearing the child pages.
     */
    private void navigateToTopDir(String dirName) {
        Log.v(LOG_TAG, "newTopDir: " + dirName);
        openDirectory(dirName, true);
    }

    /**
     * Restyles the USB and eject buttons when USB is present or the user is not in a USB view; if
     * the user is in a USB view and the storage is gone, it leaves that view.
     */
    private void refreshUsbState(){
        Log.d(LOG_TAG, "refreshView: currDir " + currentDir + ", isAnyUsb " + anyUsb);
        // A directory counts as USB when it starts with usbRoot or with the "USB" name.
        boolean isUsbDir = (currentDir.startsWith(usbRoot) || currentDir.startsWith(USB_DIR));

        if (anyUsb || !isUsbDir) {
            styleNavButton(isUsbDir && anyUsb, R.drawable.ic_action_usb, usbButton, anyUsb);
            styleNavButton(false, R.drawable.eject, ejectButton, anyUsb);
            return;
        }

        // Navigate away from Usb views
        if (!backupMode) {
            // Outside backup mode it goes to HOME as if the Home button was pressed.
            homeButton.performClick();
        } else if (this.activity != null) {
            // In backup mode the chooser is cancelled by a Cancel click posted to the main looper.
            Handler handler = new Handler(this.activity.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fileChooserCancelButton.performClick();
                }
            });
        }
    }

    /**
     * Returns whether the adapter actually removed a row; the flag is cleared either way.
     */
    private boolean removeDummyDevice()
    {
        if (!dummyDeviceAdded ) {
            Log.i(LOG_TAG, "removeDummyDevice: not present");
            return false;
        }

        boolean isRemoved = serverAdapter.removeHeader();
        dummyDeviceAdded = false;
        return isRemoved;
    }

    private void showFileSelectDialog(ArrayList<String> mountPoints)
    {
        // Shows the mount point chooser; the choice comes back through onEjectPortChosen.
        EjectDialogFragment dialog = EjectDialogFragment.newInstance(mountPoints);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), null);
    }

    private void switchServer(String udn, String location) {
        // serverChanged is computed before selectedUdn is updated, so it compares against the
        // previous server.
        boolean serverChanged = !udn.equals(selectedUdn);
        if (needsServerSync || !udn.equals(selectedUdn)) {
            mediaManager.setServer(udn, location);
            // selectedUdn is taken only if the control point knows the server after setServer;
            // otherwise the old UDN stays and the sync is retried next time.
            if (mediaManager.getServer(udn) != null) {
                selectedUdn = udn;
                needsServerSync = false;
            }
        }

        // Uses the control point's selected server rather than the UDN, so the proxy follows
        // whatever setServer selected.
        loadProxy(null);

        // A new server starts again from HOME; the same server only reloads the visible list.
        if (serverChanged) {
            // Server changed, go back to home
            homeButton.performClick();
        } else {
            refreshFileList();
        }
    }

    /**
     * Called for each spinner selection; the placeholder clears the server, and a real device
     * switches to it.
     */
    private void selectServerAt(int i)
    {
        Log.v(LOG_TAG, "Selected server index: " + i);

        DeviceListAdapter adapter = (DeviceListAdapter)(serverSpinner.getAdapter());
        DeviceInfo deviceInfo = (DeviceInfo) adapter.getItem(i);
        if (deviceInfo.isDummy()) { // Placeholder item, no server
            selectedUdn = "";
            return;
        }

        // The placeholder row goes when a real server is picked, and the spinner is moved to that
        // device's new index.
        if (removeDummyDevice()) { // Removed dummy header item
            serverSpinner.setSelection(serverItems.indexOf(deviceInfo));
        }

        switchServer(deviceInfo.name, deviceInfo.location);
    }

    /**
     * Tells the server to use currentDir as the backup destination; nothing is sent without a
     * proxy.
     */
    private void setBackupDestination() {
        FileMgrSyncRemoteAction action = new FileMgrSyncRemoteAction();
        action.setDir(currentDir);
        action.setSetBackupDest(true);
        if (proxy != null) proxy.startRemoteAction(action);
    }

    /**
     * Updates the directory and the displayed path; pathView must already exist.
     */
    void setCurrentDir(String currentDir) {
        this.currentDir = currentDir;
        updatePathText();
    }

    /**
     * Stores the flag, restyles the multi-select button and forwards the state to the top page if
     * it is a file list.
     */
    public void setMultiSelect(boolean selected) {
        multiSelect = selected;
        styleNavButton(selected, R.drawable.ic_action_select_all, multiButton, true);
        Fragment fragment = getChildFragment();
        if (fragment instanceof FileListFragment) {
            ((FileListFragment) fragment).setMultiSelect(selected);
        }
    }

    /**
     * Handles the restore confirmation from confirmRestore: yes starts the restore in the top file
     * list and leaves the chooser; no does nothing.
     */
    @Override
    public void onResult(boolean positive, String tag) {
        Log.d(LOG_TAG, "onYesNoDialog");
        if (positive) {
            Fragment fragment = getChildFragment();
            if (fragment instanceof FileListFragment) {
                // Operation type 8 is restore
                ((FileListFragment) fragment).startFileOperation(8,
                        getString(R.string.restore_id_prefix), 0);
            }
            popChildBackStack(false);
            activity.onBackPressed();
        }
    }

    /**
     * Reloads the server list from the control point when the device list gains focus.
     */
    @Override
    public void onFocusGained() {
        if (mediaManager != null)
            mediaManager.refreshServerList();
    }

    /**
     * Creates a folder with the entered name in currentDir; a null name is ignored and an empty
     * one gets a toast.
     */
    @Override
    public void onInputEntered(String newName, String dialogTitle) {
        if (newName == null)
            return;


        if (newName.isEmpty()) {
            Toast.makeText(context, getString(R.string.fileMgr_newEmpty), Toast.LENGTH_SHORT).show();
            return;
        }


        Fragment fragment = getChildFragment();
        if (fragment instanceof FileListFragment) {
            FileListFragment frag = (FileListFragment) fragment;
            // A name already listed in the top page shows an error dialog instead of starting the
            // operation.
            if (frag.hasItemNamed(newName)) {
                MessageDialog dialog = MessageDialog.newInstance();
                Bundle dialogArgs = new Bundle();
                dialogArgs.putString("dlgTitle", "New Folder Error");
                dialogArgs.putString("dlgMessage", newName + " already exists.");
                dialog.setArguments(dialogArgs);
                dialog.setTargetFragment(hostFragment, 0);
                dialog.show(getFragmentManager(), "messageDialog");
            } else {
                // The new path becomes the only entry of selectedFiles, the list
                // startFileOperation uses to build the action, e.g. "/a" and "New" give "/a/New".
                selectedFiles = new ArrayList<String>();
                selectedFiles.add(currentDir + "/" + newName);
                startFileOperation(5,
                        getString(R.string.fileMgr_new));
            }
        } else {
            Log.e(LOG_TAG, "onStringInputDialog: bad fragChild");
        }
    }

    /**
     * Narrows the spinner to its content width once any page is on the child stack.
     */
    @Override
    public void onChildStackGrown() {
        int backStackCount = getChildFragmentManager().getBackStackEntryCount();
        if (backStackCount > 0) {
            wrapSpinner();
        }
    }

    /**
     * Returns the last visible child that is an instance of the given class, in the fragment
     * manager's order, or null when none is visible; the cast relies on that class being a
     * DialogHostFragment.
     */
    public DialogHostFragment findVisibleChildFragment(Class<FileListFragment> fragment)
    {
        DialogHostFragment targetFrag = null;
        List<Fragment> fragList = getChildFragmentManager().getFragments();
        if (fragList != null) {
            for (Fragment frag : fragList) {
                if (frag != null && frag.isVisible()) {
                    if (fragment.isInstance(frag)) {
                        targetFrag = (DialogHostFragment) frag;
                    }
                }
            }
        }

        return targetFrag;
    }

    /**
     * Switches to the fixed narrow spinner width while pages remain on the child stack.
     */
    @Override
    public void onChildStackChanged() {
        int backStackCount  = getChildFragmentManager().getBackStackEntryCount();
        if (backStackCount  > 0) {
            shrinkSpinner();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Replaces the known actions with the proxy's list, which the duplicate check in
     * startFileOperation reads, then gives the panel the actions and the proxy's current progress.
     */
    @Override
    public void onActionsUpdated(List<RemoteAction> actions, MediaRemoteActionProxy proxy) {
        Log.i(LOG_TAG,"onActionsUpdated");

        remoteActions.clear();
        remoteActions.addAll(actions);

        List<RemoteResponse> responses = proxy.readProgress();
        if (remoteStatusPanel != null) {
            remoteStatusPanel.updateActions(actions, responses);
        }
    }

    /**
     * Keeps the context as an Activity, which runOnUiThread and onBackPressed calls use.
     */
    @Override
    public void onAttach(Context activity) {
        this.activity = (Activity)activity;
        this.hostFragment = this;
        super.onAttach(activity);
    }

    /**
     * Returns true when the back press was consumed; the top page handles it first, otherwise one
     * page is popped, and with no pages it returns false so the activity handles it.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        if( getChildFragmentManager().getBackStackEntryCount() > 0) {
            try {
                Fragment fragment = getChildFragment();
                Log.i(LOG_TAG, "currentFrag " + fragment);
                if (fragment instanceof DialogHostFragment) {
                    handled = ((DialogHostFragment) fragment).onBackPressed();
                }

                if (!handled) {
                    getChildFragmentManager().popBackStack();
                    handled = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return handled;
    }

    /**
     * Each page change turns multi-select off and resizes the spinner.
     */
    @Override
    public void onBackStackChanged() {
        Log.i(LOG_TAG, "backStackChanged");

        // Reset multi select when entering/leaving a directory
        setMultiSelect(false);

        // Child fragment backstack size has changed
        updateSpinnerLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG,"onCreate");
        super.onCreate(savedInstanceState);

        // Defaults: start at HOME, USB root "USB", paste hidden; the arguments and saved state
        // below may override them.
        this.currentDir = HOME_DIR;
        this.usbRoot = USB_DIR;
        this.pasteVisibility = View.INVISIBLE;
        remoteActions = new CopyOnWriteArrayList<>();

        // Backup mode, operation type, server UDN and start path come from the arguments set by
        // the caller.
        if(getArguments() != null) {
            backupMode = getArguments().getBoolean("backupOrRestore");
            operationType = getArguments().getInt("backupRestoreOperationType");
            selectedUdn = getArguments().getString("udn","");
            startPath = getArguments().getString("startPath", "");
        }

        // Restore persistent state
        if (savedInstanceState != null) {
            // Saved state takes priority over the arguments, so recreation keeps the directory,
            // selection and server.
            currentDir = savedInstanceState.getString(CURRENT_DIR_KEY, HOME_DIR);
            usbRoot = savedInstanceState.getString(USB_ROOT_KEY, USB_DIR);
            multiSelect = savedInstanceState.getBoolean(MULTI_SELECT_KEY);
            selectedFiles = savedInstanceState.getStringArrayList(SELECTED_FILES_KEY);
            if (selectedFiles != null) {
                // A saved copy selection means the paste button comes back visible.
                pasteVisibility = View.VISIBLE;
                selectedFileIndex = savedInstanceState.getInt(FILE_SELECTED_KEY);
            }
            selectedUdn = savedInstanceState.getString(SELECTED_UDN_KEY);
        }

        completedActionIds = new ArrayList<>();
    }

    /**
     * Inflates the layout, listens to the child back stack and builds the device listener before
     * initViews; the listener is only registered later in onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG,"onCreateView()");
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.file_manager, container, false);
        this.context = rootView.getContext();

        getChildFragmentManager().addOnBackStackChangedListener(this);

        // Listener for servers appearing and disappearing
        deviceListener = new UpnpControlPoint.DeviceListener() {
            @Override
            public void deviceAdded(final UpnpControlPoint.UpnpDevice device) {
                // Only servers on the local network or reachable remotely only are offered.
                if (device.isOnLocalNetwork() || device.isRemoteOnly()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(LOG_TAG, "Adding server " + device.getFriendlyName());

                            int curSelectedIndex = serverSpinner.getSelectedItemPosition();
                            int addedIndex = serverAdapter
                                    .addDeviceOrdered(
                                            new DeviceInfo((UpnpControlPoint.ServerDevice)device));
                            // Keeps the same row selected when the new device is inserted at or
                            // before it, e.g. selected 2, inserted at 1, now selects 3.
                            if (addedIndex <= curSelectedIndex) {
                                // New device added before selected one, shift to keep over same item
                                serverSpinner.setSelection(curSelectedIndex+1);
                            }

                            // If the added device is the server the control point already points
                            // at, the sync is forced and the selection applied again.
                            if (mediaManager != null && mediaManager.getServerUdn() != null
                                    && mediaManager.getServerUdn().equals(device.getUdn())) {
                                // Force proper server sync
                                needsServerSync = true;
                                selectCurrentServer();
                            }
                        }
                    });
                }
            }

            @Override
            public void deviceRemoved(final UpnpControlPoint.UpnpDevice device) {
                // Removal is matched by UDN against each row's name.
                final String udn = device.getUdn();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int n = 0; n < serverAdapter.getCount(); n++) {
                            DeviceInfo item = (DeviceInfo) serverAdapter.getItem(n);
                            if (udn.equals(item.name)) {
                                Log.i(LOG_TAG, "Removing server " + item.location);
                                int curSelectedIndex = serverSpinner.getSelectedItemPosition();

                                serverAdapter.remove(item);

                                // Removing a row above the selection moves the selection up by one
                                // to keep the same device.
                                if (curSelectedIndex > n) {// Unselected item before currently selected
                                    serverSpinner.setSelection(curSelectedIndex-1);
                                }

                                // Losing the selected server or the last server falls back to the
                                // placeholder.
                                if (curSelectedIndex == n || serverAdapter.getCount() == 0) {
                                    // Removed selectedItem or empty
                                    addDummyDevice();
                                }
                                return;
                            }
                        }
                    }
                });
            }
        };

        // Must run after the device listener exists and before onStart, which clears and fills
        // serverAdapter.
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Matches the registration in onCreateView, so a recreated view does not leave two back
        // stack listeners.
        getChildFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, View spinnerView, int position, long id) {
        // A null view means no row was actually shown, so the event is ignored.
        if(spinnerView == null) return;

        Log.v(LOG_TAG, "ItemSelected: " + position);
        selectServerAt(position);
    }

    @Override
    public void onPause() {
        Log.d(LOG_TAG,"onPause");
        super.onPause();
    }

    /**
     * Sorts remote responses: restore details open a dialog, other progress updates the list and
     * panel, and USB responses update the USB state.
     */
    @Override
    public void onProgress(final RemoteResponse remoteResponse, MediaRemoteActionProxy proxy) {
        if (remoteResponse instanceof ProgressResponse) {
            final ProgressResponse pResponse = (ProgressResponse) remoteResponse;
            // The restore ID decides the dialog: one that contains the restore details operation
            // name asks for confirmation, any other just lists the details.
            if (pResponse.getId().equals(restoreActionId)) {
                // If this was restore details then prompt user

                if (activity != null && restoreActionId.contains(activity.getString(R.string.restore_details_op_name))) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            confirmRestore(pResponse);
                        }
                    });
                } else if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDetails(pResponse);
                        }
                    });
                }
            } else { // Not restore
                // Only the first FINISHED response for an ID refreshes the list and the panel;
                // later copies for the same ID are dropped.
                if (pResponse.getStatus() == RemoteResponse.RemoteStatus.FINISHED) {
                    boolean firstFinish;
                    synchronized (completedActionIds) {
                        firstFinish = !completedActionIds.contains(pResponse.getId());
                        if (firstFinish) completedActionIds.add(pResponse.getId());
                    }
                    if (firstFinish) {
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshFileList();
                                }
                            });
                        }
                        if (remoteStatusPanel != null)
                            remoteStatusPanel.updateResponse(pResponse);
                    }
                } else {
                    // Non-finished progress always reaches the panel, so it can show running
                    // actions.
                    if (remoteStatusPanel != null)
                        remoteStatusPanel.updateResponse(pResponse);
                }
            }
        } else if (remoteResponse instanceof UsbResponse) {
            final UsbResponse usbResponse = (UsbResponse) remoteResponse;
            // USB events are compared only while the /mnt or USB view is open and a file list is
            // visible.
            if (fileBrowser != null &&
                    (currentDir.equals(MNT_DIR) || currentDir.equals(USB_DIR)) &&
                     findVisibleChildFragment(FileListFragment.class) != null){
                handleUsbEvent(usbResponse);
            }

            // The buttons are restyled only when USB presence or the root path actually changes.
            if (anyUsb != usbResponse.isAnyUsb() || !usbRoot.equals(usbResponse.getUsbRoot())) {
                anyUsb = usbResponse.isAnyUsb();
                usbRoot = usbResponse.getUsbRoot();

                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshUsbState();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onResume() {
        Log.d(LOG_TAG, "onResume: currDir " + currentDir);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Shares the saving logic with setSavedState.
        setSavedState(savedInstanceState);
    }

    @Override
    public void onStart() {
        Log.d(LOG_TAG,"onStart");
        super.onStart();

        // The control point is fetched on every start, since onStop released its listeners.
        mediaManager = OpenHomeStack.peekInstance().getControlPoint();

        if (!backupMode) {
            // The adapter is emptied and refilled from the control point's known servers, because
            // onStop does not remove rows.
            serverAdapter.clear();
            List<UpnpControlPoint.ServerDevice> servers = mediaManager.addServerListener(deviceListener);
            for(final UpnpControlPoint.ServerDevice server : servers) {
                if(server.isOnLocalNetwork() || server.isRemoteOnly()) {
                    Log.v(LOG_TAG, "Adding legacy server: " + server.getFriendlyName());
                    serverAdapter.addDeviceOrdered(new DeviceInfo(server));
                }
            }

            // Forces switchServer to call setServer again for the current server after a restart.
            needsServerSync = true;
            mediaManager.addServerSelectionListener(serverSelectionListener);
            selectCurrentServer();
        } else {
            // Backup mode uses only the server named in the arguments and never shows the server
            // list.
            loadProxy(selectedUdn);
            // Backup mode: start at the given path, else at USB
            if (currentDir.equals(HOME_DIR)) {
                if (startPath == null || startPath.isEmpty())
                    usbButton.performClick();
                else navigateToTopDir(startPath);
            }  else {
                refreshFileList();
            }
        }
    }

    @Override
    public void onStop(){
        Log.d(LOG_TAG,"onStop");
        super.onStop();

        // Unregisters in reverse of onStart so stopped fragments get no callbacks.
        if (proxy != null) proxy.removeListener(this);
        if (mediaManager != null && !backupMode) {
            mediaManager.removeServerListener(deviceListener);
            mediaManager.removeServerSelectionListener(serverSelectionListener);
        }
        // Reset because onStart clears the adapter, removing any placeholder row.
        dummyDeviceAdded = false;
    }

    /**
     * Opens a directory on top of the current page, keeping the pages below it.
     */
    void openDir(String newDir) {
        Log.v(LOG_TAG, "openDir: " + newDir);
        openDirectory(newDir, false);
    }

    void updateFileChooserState(boolean newMultiUsbState, boolean isSharedFolderSelected,
                                String newHomePath) {
        // Multiple USB mount points turn off multi-select and new folder; the buttons are restyled
        // only when the state changes.
        if (multiUsbMount != newMultiUsbState) {
            multiUsbMount = newMultiUsbState;

            if (multiUsbMount) {
                styleNavButton(false, R.drawable.ic_action_select_all, multiButton, false);
                styleNavButton(false, R.drawable.ic_action_new, newButton, false);
            } else {
                styleNavButton(false, R.drawable.ic_action_select_all, multiButton, true);
                styleNavButton(false, R.drawable.ic_action_new, newButton, true);
            }
        }

        // In backup path setup, OK is enabled only while the child reports a shared folder
        // selected.
        if (backupMode && operationType == BackupStatusFragment.BACKUP_PATH_SETUP_OPERATION) {
            okButton.setEnabled(isSharedFolderSelected);
        }

        // A null home path keeps the current one.
        if (newHomePath != null && !newHomePath.equals(homePath)) {
            homePath = newHomePath;
            updatePathText();
        }
    }

    /**
     * A fragment is pushed as a new page; null asks the activity to go back, closing this file
     * browser.
     */
    @Override
    public void addChildFragmentToBackStack(Fragment fragment, String fragTag) {
        if (fragment != null) {
            setChildFragment(fragment, fragTag, true);
        } else { // Pop this FileBrowser
            activity.onBackPressed();
        }
    }

    /**
     * Reloads only when the top page is a file list and reapplies the paste button visibility.
     */
    void refreshFileList() {
        Fragment fragment = getChildFragment();
        if (fragment instanceof FileListFragment) { // Refresh the topmost file list
            ((FileListFragment) fragment).refresh();
            pasteButton.setVisibility(pasteVisibility);
        }
    }

    /**
     * Writes the same keys onCreate reads back; the selection and its index are saved only when a
     * selection exists.
     */
    @Override
    public void setSavedState(Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return;

        savedInstanceState.putString(CURRENT_DIR_KEY, currentDir);
        savedInstanceState.putBoolean(MULTI_SELECT_KEY, multiSelect);
        if (selectedFiles != null) {
            savedInstanceState.putInt(FILE_SELECTED_KEY, selectedFileIndex);
            savedInstanceState.putStringArrayList(SELECTED_FILES_KEY, selectedFiles);
        }
        savedInstanceState.putString(SELECTED_UDN_KEY, selectedUdn);
        super.setSavedState(savedInstanceState);
    }

    /**
     * Stores a copy selection and shows the paste button; pasteButton must already exist, so this
     * is only valid after onCreateView.
     */
    public void setSelectedFiles(ArrayList<String> selectedFiles, int paste) {
        this.selectedFiles = selectedFiles;
        this.selectedFileIndex = paste;
        pasteVisibility = View.VISIBLE;
        pasteButton.setVisibility(View.VISIBLE);
    }

    public static FileManagerFragment newInstance() {
        return new FileManagerFragment();
    }

    /**
     * Tells onProgress which response ID carries restore details.
     */
    public void setRestoreActionId(String actionId) {
        this.restoreActionId = actionId;
    }

    /**
     * A null port means the chooser was closed without a choice, so nothing is ejected.
     */
    @Override
    public void onEjectPortChosen(String port) {
        if (port != null)
            ejectDevice(port);
    }

    /**
     * Returns the live list, which onActionsUpdated clears and refills.
     */
    public CopyOnWriteArrayList<RemoteAction> getRemoteActions(){
       return remoteActions;
    }

    @Override
    public int getChildFragmentId() {
        return R.id.fileMgr_subfragment;
    }

    @Override
    public void onInteraction(RemoteInteraction interaction, MediaRemoteActionProxy proxy) {

    }

}
