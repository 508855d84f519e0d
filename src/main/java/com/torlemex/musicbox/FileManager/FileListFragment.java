package com.torlemex.musicbox.FileManager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torlemex.musicbox.Backup.BackupStatusFragment;
import com.torlemex.musicbox.DialogHostFragment;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.ServerDevice;
import com.torlemex.musicbox.dialogs.YesNoDialog;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.proxies.MediaRemoteActionProxy;
import com.torlemex.musicbox.remoteactions.FileMgrSyncRemoteAction;
import com.torlemex.musicbox.remoteactions.FileMgrSyncResponse;
import com.torlemex.musicbox.remoteactions.FileOperationRemoteAction;
import com.torlemex.musicbox.remoteactions.RemoteAction;
import com.torlemex.musicbox.remoteactions.RemoteResponse;
import com.torlemex.musicbox.settings.InsertPinCodeDialog;
import com.torlemex.musicbox.settings.PinCodeListener;
import com.torlemex.musicbox.settings.SettingsManager2;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to display the contents of a single file directory
 */
public class FileListFragment extends DialogHostFragment
        implements MediaRemoteActionProxy.RemoteResponseCallback,
        ActionDialogFragment.ActionDialogListener, YesNoDialog.YesNoListener, PinCodeListener {
    /**
     * Debug log tag for this fragment.
     */
    private static final String TAG = "FileListFragment";
    /**
     * Bundle key for the multi-select flag. It is written in setSavedState and read back in
     * onCreate.
     */
    private static final String MULTI_SELECT_KEY = "FileList_multiSelect";

    private String udn = "";                            // Current server UDN
    private Activity activity;
    private Context context;
    private FileListFragment targetFragment;        // Used as an arbitrary client fragment to receive callback events
    private ArrayList<FileMgrSyncResponse.FileItem> fileItems;
    private TextView unsupportedView;
    private ListView listView;
    private FileManagerAdapter adapter;
    private ArrayList<FileMgrSyncResponse.FileItem> selectedItems = new ArrayList<FileMgrSyncResponse.FileItem>();
    private String currentDir = null;
    private boolean backupAllowed = false;
    private boolean remoteOpSupported;
    private MediaRemoteActionProxy remoteProxy = null;
    private boolean multiSelect = false;                 // true if file item selection is multi select permitted
    private boolean usbRoot;                            // USB root flag supplied in the arguments
    private boolean multiUsbMountPoint = false;         // True if the current directory is a mount point with more than one usb stick connected
    private int lastItemCount = 0;                          // Used to detect change in the number of USB mount points
    private boolean backupOrRestore;                    // Whether we are doing a backup or a restore
    private int backupRestoreOpType;                    // Type of the backup or restore operation (999 backup, 1000 restore)
    private int selectedIndex;                          // Which file was selected when multiple files are selected

    /*
    ======================================== LIFECYCLE METHODS ========================================
     */

    public static FileListFragment newInstance() {
        FileListFragment f = new FileListFragment();
        return f;
    }

    /*
    *   Fragment lifecycle methods
    */
    @Override
    public void onAttach(Context context) {
        // The context is assumed to be an Activity. onResponse needs it to post list updates to
        // the UI thread.
        activity = (Activity)context;
        // Dialogs opened from this fragment report back through this reference, so it must be set
        // before any dialog is shown.
        targetFragment = this;                                  // Used as an arbitrary client fragment to receive callback events
        super.onAttach(context);
    }

    @Override
    /*
     * Fragment is being created
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Retrieve any initialisation parameters
        Bundle args = getArguments();
        if (args != null) {
            // Defaults to "HOME" when no directory argument was given. A saved instance state read
            // below overrides this value.
            currentDir = getArguments().getString("FileManager_currentDir", "HOME");
            usbRoot = getArguments().getBoolean("FileManager_usbRoot");
            backupOrRestore =  args.getBoolean("backupOrRestore");
            backupRestoreOpType =  args.getInt("backupRestoreOperationType", 0);
            udn = args.getString("udn", "");
        }

        // Retrieve any instance state we have saved
        if (savedInstanceState != null) {
            // Saved state is read after the arguments, so a directory the user navigated to wins
            // over the starting directory.
            currentDir = savedInstanceState.getString("FileManager_currentDir", "HOME");
            multiSelect = savedInstanceState.getBoolean(MULTI_SELECT_KEY);
        }
    }

    @Override
    /*
     * Fragment is about to create the UI for this fragment
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.file_manager_list, container, false);
        context = view.getContext();                                // Save this context for resource retrieval during processing

        // This TextView is used to display a message when remote file operations are unsupported
        unsupportedView = (TextView)view.findViewById(R.id.fileMgr_unsupported);

        // Initialise the file listing
        initListView(view);
        return view;
    }

    @Override
    /*
     * Fragment is no longer in use
     */
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    /*
    * Fragment is no longer attached to activity, ensure child fragments are cleared
    */
    public void onDetach() {
        super.onDetach();
    }

    @Override
    /*
     * Fragment is no longer visible
     */
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    /*
     * Fragment is now visible and needs to display the contents of the list
     */
    public void onResume() {
        Log.d(TAG, "onResume: currDir " + currentDir);
        super.onResume();

        // Tell the parent fragment the current directory
        FileManagerFragment fmf = null;
        // The parent is told the directory before the listing is requested, so its display already
        // matches what will load.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof FileManagerFragment) {
            fmf = (FileManagerFragment) parentFragment;
            fmf.setCurrentDir(currentDir);
        }
        // Refresh the file listing
        listDirectory(currentDir);
    }

    @Override
    /*
     * Saves the current state of the fragment in the saved instance bundle which will be passed
     * to the fragment when it is created again
     */
    public void onSaveInstanceState(Bundle outState) {
        setSavedState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    /*
     * Fragment is now visible, but not receiving input yet
     */
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // The server is looked up again on every start because the proxy and support flags depend
        // on the server currently found for udn.
        refreshRemoteState();
    }

    @Override
    /*
     * Fragment is no longer visible
     */
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }


    /*
    ======================================== PRIVATE METHODS ========================================
     */
    private void confirmDelete() {
        // Needs a selection from a long click. With nothing selected, no dialog is shown.
        if (selectedItems.isEmpty()){
            Log.e(TAG, "deleteConfirm: srcFileList is empty.");
            return;
        }
        FileMgrSyncResponse.FileItem fileItem = selectedItems.get(selectedIndex);
        // The message names the clicked item, for example "/music/a.mp3". With three items
        // selected it becomes "/music/a.mp3 & 2" followed by the other-files text.
        String confirmText = currentDir + "/" + fileItem.getName();
        Bundle args = new Bundle();
        YesNoDialog ynd = YesNoDialog.newInstance();
        Resources r = getResources();
        args.putString("dlgTitle", r.getString(R.string.fileMgr_reallyDelete));
        if (selectedItems.size() > 1) {
            confirmText = confirmText + " & " + (selectedItems.size() - 1) + r.getString(R.string.fileMgr_otherFiles);
            args.putString("dlgMessage", confirmText);
        } else if (selectedItems.get(0).isDirectory()){
            confirmText += r.getString(R.string.fileMgr_below);
            args.putString("dlgMessage", confirmText);
        } else {
            confirmText += "?";
            args.putString("dlgMessage", confirmText);
        }
        ynd.setArguments(args);
        // Yes or no comes back to onResult on this fragment, which then asks for a PIN if one is
        // set.
        ynd.setListener(targetFragment);
        ynd.setTargetFragment(targetFragment, 0);
        FragmentManager fm = getFragmentManager();
        ynd.show(fm, "filemgrYesNo");
    }

    private void refreshRemoteState() {
        ServerDevice server = OpenHomeStack.peekInstance().getControlPoint().getServer(udn);

        if ((server != null) && (server.getRemoteActionVersion() > 0)) {
            // The server's own UDN replaces the one asked for. It is later used as the prefix of
            // every action id.
            udn = server.getUdn();
            remoteProxy = server.getRemoteActionProxy();
            if (remoteProxy != null) {
                remoteOpSupported = remoteProxy.isSupportedAction(FileOperationRemoteAction.class.getSimpleName());
            }
            // backupAllowed and remoteOpSupported keep their earlier values when no server or
            // proxy is found.
            backupAllowed = server.isLocal();
        } else {
            remoteProxy = null;
        }
    }

    private void showFileActionDialog(boolean restoreCheckComplete) {
        // The dialog describes only the first selected item; "multiple" tells it that more are
        // selected. restoreCheckComplete is true only when onResponse reports that restore is
        // allowed.
        FileMgrSyncResponse.FileItem fileItem = selectedItems.get(0);
        boolean multiple = (selectedItems.size() > 1);
        boolean restoreOpAllowed = backupOrRestore && (backupRestoreOpType == BackupStatusFragment.PARTIAL_RESTORE_OPERATION);
        ActionDialogFragment dialog = ActionDialogFragment.newInstance(fileItem, multiple, usbRoot, restoreOpAllowed, restoreCheckComplete);
        dialog.setTargetFragment(targetFragment, 0);
        dialog.show(getFragmentManager(), null);
    }

    private void openImportDialog() {
        if (selectedItems.isEmpty()){
            Log.e(TAG, "openFileMgrImportDlg: srcFileList is empty");
            return;
        }
        boolean multiple = (selectedItems.size() > 1);
        FileMgrSyncResponse.FileItem fileItem = selectedItems.get(0);
        ImportDialogFragment importDialog = ImportDialogFragment.newInstance(fileItem, multiple);
        // The import dialog reports back to this fragment directly rather than through
        // targetFragment.
        importDialog.setTargetFragment(this, 0);
        importDialog.show(getFragmentManager(), null);
    }

    /*
     * Initialise the list view with the directory items which will be asynchronously obtained
     */
    private void initListView(View view) {
        // The adapter is backed by this same list. Every clear or addAll on fileItems must be
        // followed by notifyDataSetChanged.
        fileItems = new ArrayList<FileMgrSyncResponse.FileItem>();

        listView = (ListView)view.findViewById(R.id.fileMgr_list);
        adapter = new FileManagerAdapter(view.getContext(), R.layout.file_manager_list_item, fileItems);
        listView.setAdapter(adapter);                         // Assign the adapter to the listView
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);      // Single selection until multi select is enabled

        //
        // Add listener for item taps
        //
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileMgrSyncResponse.FileItem selectedItem = adapter.getItem(position);
                // In multi-select, a tap only toggles the item. Outside multi-select, only
                // directories react, by asking the parent to open the joined path.
                if (multiSelect == true) {
                    adapter.toggleSelection(listView, position);
                } else if (selectedItem.isDirectory()) {
                    Fragment parentFragment = getParentFragment();
                    if (parentFragment instanceof FileManagerFragment) {
                        FileManagerFragment fileMgr = (FileManagerFragment)parentFragment;
                        String targetDir = currentDir + "/" + selectedItem.getName();
                        fileMgr.openDir(targetDir);
                    }
                }
            }
        });

        //
        // Add listener for item long clicks
        //
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long press unconsumed, so no selection or dialog
                // happens at such a mount point.
                if (multiUsbMountPoint) {
                    // Do nothing when more than one USB file system is connected at this mount point
                    return false;
                }

                // A new list is started on each long press so that actions never see an earlier
                // selection.
                selectedItems = new ArrayList<FileMgrSyncResponse.FileItem>();

                // Is multiselection in progress?
                if (multiSelect) {
                    // Add the item to the selection and collect all selected items
                    adapter.selectItem(listView, position);
                    selectedItems = adapter.getSelectedItems();
                    if (selectedItems.isEmpty()) {
                        Toast.makeText(context, "Nothing Selected", Toast.LENGTH_SHORT).show();
                        return(true);
                    }
                    // Remember which item was clicked in the selected list
                    FileMgrSyncResponse.FileItem fileItem = adapter.getItem(position);
                    // If the clicked item is not in the selection, the first selected item is used
                    // instead of index -1.
                    selectedIndex = selectedItems.indexOf(fileItem);
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    }
                } else {
                    // Only select the single item
                    adapter.toggleSelection(listView, position);
                    selectedItems.add(adapter.getItem(position));
                    selectedIndex = 0;
                }

                if (backupOrRestore) {
                    // A restore first asks the server whether the selected item can be restored.
                    // The action dialog opens only from onResponse, and only if the reply allows
                    // it. In backup mode a long press opens no dialog.
                    if (backupRestoreOpType == BackupStatusFragment.PARTIAL_RESTORE_OPERATION) {
                        // This is a restore, perform a "check existence" operation before the item details are shown
                        FileMgrSyncRemoteAction action = new FileMgrSyncRemoteAction();
                        action.setDir(currentDir + "/" + selectedItems.get(0).getName());
                        action.setRestoreCheck(true);
                        if (remoteProxy != null) {
                            remoteProxy.addRemoteAction(action, targetFragment);
                        }
                    }
                } else {
                    // A file is selected, handle item long click
                    showFileActionDialog(false);
                }
                return(true);
            }
        });
    }

    /**
     * List the current directory contents
     */
    private void listDirectory(String currDir) {
        // The show-hidden setting is read from default shared preferences on every listing, so a
        // changed setting applies at the next refresh.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean showHidden = sharedPreferences.getBoolean("fileMgrShowHidden", false);

        // Retrieve the directory listing
        FileMgrSyncRemoteAction action = new FileMgrSyncRemoteAction();
        action.setDir(currDir);
        action.setShowHidden(showHidden);
        action.setDirListing(true);
        // The server is asked for backup information only in backup mode.
        action.setBackupCheck(backupOrRestore && (backupRestoreOpType == BackupStatusFragment.BACKUP_PATH_SETUP_OPERATION));

        // The old entries are cleared at once so they are not shown while the reply is pending.
        // The new ones arrive later in onResponse.
        fileItems.clear();
        adapter.notifyDataSetChanged();
        // When file operations are unsupported, the message view is shown and no request is sent,
        // so the list stays empty.
        if (!remoteOpSupported) {
            unsupportedView.setVisibility(View.VISIBLE);
        } else if (remoteProxy != null) {
            remoteProxy.addRemoteAction(action, this);
        }
    }

    @Override
    public void onPinCodeEntered(String pinCode) {
        //checkPinCode and if true Start FileOperation, else show message
        if (SettingsManager2.getInstance().checkPincode(pinCode)) {
            // This is the same operation started by onResult when no PIN is set. A wrong PIN only
            // shows a toast, and the dialog is not offered again.
            startFileOperation(3,
                    getString(R.string.fileMgr_delete),
                    0);
        } else {
            Toast.makeText(context,
                    getString(R.string.delete_failed_pincode),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResult(boolean yesNo, String dlgId) {
        if (yesNo) {
            if (SettingsManager2.getInstance().hasPincode()) {
                InsertPinCodeDialog pinCodeDialog = InsertPinCodeDialog.newInstance(true);
                pinCodeDialog.setTargetFragment(this, 0);
                // Shown on this fragment's own manager, which its target fragment must share.
                pinCodeDialog.show(getFragmentManager(), null);

            } else { //if no pincode is set, start delete operation
                startFileOperation(3,
                        getString(R.string.fileMgr_delete),
                        0);
            }
        }
    }

    /*
    ======================================== PUBLIC METHODS ========================================
     */
    /**
     * Return whether the listed files contain the specified name
     * @param name The name to be found
     * @return True if the name if found in directory listing or false if not
     */
    public boolean hasItemNamed(String name) {
        // Exact, case-sensitive match against the current listing. It returns false while a new
        // listing is still pending.
        for (FileMgrSyncResponse.FileItem fi : fileItems ) {
            if (fi.getName().equals(name)) {
                return(true);
            }
        }
        return(false);
    }

    /**
     * Refresh the current directory listing
     */
    public void refresh() {
        Log.d(TAG, "refresh: currDir " + currentDir);
        listDirectory(currentDir);
    }

    /**
     * Select or deselect whether this listing allows the selection of multiple files
     * @param multiSelect True if multiple selection is to be allowed
     */
    public void setMultiSelect(boolean multiSelect) {
        // Needs the view to exist, because adapter and listView are created in onCreateView.
        this.multiSelect = multiSelect;
        // Clear any selection when changing mode
        adapter.clearSelection(listView);
        // Change the choice mode to reflect the required selection mode
        if (this.multiSelect == true) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        } else {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
    }

    /**
     * Start a remote action on a list of items in the client's current directory
     * @param actionType Action type (delete etc.)
     * @param actionTag Associated user friendly string (delete etc.)
     * @param fileOpType Media type of the associated action (used for imports)
     */
    void startFileOperation(int actionType, String actionTag, int fileOpType) {
        // Build the full unique actionId and a list of filenames for the operation
        // The udn and action tag prefix the unique id
        String actionId = udn + ":" + actionTag;
        // The id joins udn, tag and names with ":". For example, udn "uuid-1", tag "Delete" and
        // files a, b give "uuid-1:Delete:a:b". Only names are used, not full paths.
        ArrayList<String> fileNameList = new ArrayList<String>();
        for (FileMgrSyncResponse.FileItem fileItem : selectedItems) {
            actionId += ":" + fileItem.getName();
            String filePath = currentDir + "/" + fileItem.getName();
            fileNameList.add(filePath);
        }

        // Determine if this is a duplicate request
        FileManagerFragment fmf = null;
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof FileManagerFragment) {
            fmf = (FileManagerFragment) parentFragment;
        }
        // The parent's list of actions is checked first; the proxy's own duplicate check follows
        // below.
        if (fmf != null) {
            List<RemoteAction> tempList = fmf.getRemoteActions();
            for (RemoteAction action : tempList) {
                if (action.getId().equals(actionId)) {
                    Toast.makeText(context, getString(R.string.fileMgr_exists), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        // Send the file operation request to start the action
        FileOperationRemoteAction operationAction = new FileOperationRemoteAction(actionId, actionTag, actionType, fileNameList);
        operationAction.setActionSrc(RemoteAction.ActionSrc.FILE_MANAGER);
        // Import operations carry the media type
        if (actionType == 2) {
            operationAction.setImportType(fileOpType);
        }
        // Operations started from backup/restore
        if (actionType == 8) {
            // This overrides the action source set above. It also marks every file for overwrite.
            operationAction.setActionSrc(RemoteAction.ActionSrc.BACKUP_RESTORE);
            operationAction.setImportType(fileOpType);
            operationAction.setOverwriteAll(1);
        }
        if ((actionType == 4) || (actionType == 9)) {
            // Details or restore request: save the actionId so that all results can be returned
            if (fmf != null) {
                // The id is stored in the parent before the action starts, so the parent can match
                // results as they arrive.
                fmf.setRestoreActionId(actionId);
            }
        }

        if (remoteProxy != null) {
            String result = remoteProxy.startRemoteAction(operationAction);
            // The proxy reports a duplicate id with this exact string, which gets the same toast
            // as the parent's check.
            if ((result != null) && (result.equals("Error actionId exists"))) {
                Toast.makeText(context, getString(R.string.fileMgr_exists), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    /**
     * Called when a response item is sent by the server
     */
    public void onResponse(RemoteResponse response) {
        if ( !(response instanceof FileMgrSyncResponse)) {
            Log.e(TAG, "onRemoteData: remoteResponse NOT FileMgrSyncResponse");
            return;
        }
        final FileMgrSyncResponse fileManagerResponse = (FileMgrSyncResponse)response;

        // Add the new directory list entries to the adapter
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Items are present only in a directory listing. A null item list is a reply to
                // the restore check sent from the long-click handler.
                if (fileManagerResponse.getItems() != null) {
                    // Directory Listing
                    fileItems.clear();                               // Clear the items currently inserted
                    fileItems.addAll(fileManagerResponse.getItems());// Add these items to the ones needing display
                    adapter.notifyDataSetChanged();
                    listView.setSelectionAfterHeaderView();                 // Select the header view of the item so the list scrolls to top
                    // The directory is taken from the server's reply, so later paths are built
                    // from the server's form of it.
                    currentDir = fileManagerResponse.getDir();

                    // Determine whether this is a mount point with more than one USB stick
                    multiUsbMountPoint = fileManagerResponse.isMultiUsbMountPoint();
                    // Update the control flags
                    Fragment parentFragment = getParentFragment();
                    if (parentFragment instanceof FileManagerFragment) {
                        FileManagerFragment fmf = (FileManagerFragment)parentFragment;
                        fmf.updateFileChooserState(multiUsbMountPoint, (fileManagerResponse.getIsBackupAllowed() == 1), fileManagerResponse.getHomeRoot());
                        // Force a refresh of the listing if the number of files has changed
                        if (currentDir.equals("/mnt")) {
                            if (lastItemCount != adapter.getCount()) {
                                listView.setItemChecked(-1, true);
                                fmf.refreshFileList();
                            }
                        }
                        // Updated only when the parent is a FileManagerFragment, so the comparison
                        // above stays tied to the parent refresh.
                        lastItemCount = fileManagerResponse.getItems().size();
                    }
                } else {
                    if (fileManagerResponse.getIsRestoreAllowed() == 1) {
                        // Restore is available, show the actions for the selected file/dir
                        showFileActionDialog(true);
                    }
                }
            }
        });
    }

    @Override
    /**
     * Called when an action is selected from the file action dialog prompt
     * @param actionType The type of the action
     */
    public void onActionSelected(int actionType) {
        // ACTION_CANCEL only clears a single selection and starts nothing.
        if (actionType == ActionDialogFragment.ACTION_CANCEL) {
            if (!multiSelect) {
                adapter.clearSelection(listView);
            }
            return;
        }

        FileManagerFragment fmf = null;
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof FileManagerFragment) {
            // Leaving multi-select does not empty selectedItems, which is a separate list from the
            // adapter's selection. The actions below still use it.
            fmf = (FileManagerFragment) parentFragment;
            // Cancel any current multi selection state in the listing fragment
            fmf.setMultiSelect(false);
        }

        String actionTag = null;
        int fileOpType = 0;

        switch(actionType) {
            case ActionDialogFragment.ACTION_COPY:
                Log.d(TAG, "Copy selected for " + selectedItems.get(selectedIndex).getName() + " + " + (selectedItems.size() - 1) + " more files");
                ArrayList<String> fileNameList = new ArrayList<String>();
                for (FileMgrSyncResponse.FileItem fileItem : selectedItems) {
                    String filePath = currentDir + "/" + fileItem.getName();
                    fileNameList.add(filePath);
                }
                if (fmf != null) {
                    // The parent receives full paths plus the index of the item that was
                    // long-pressed.
                    fmf.setSelectedFiles(fileNameList, selectedIndex);
                }
                break;

            case ActionDialogFragment.ACTION_INSTALL:
                Log.d(TAG, "Install selected for " + selectedItems.get(0).getName());
                break;

            case ActionDialogFragment.ACTION_DELETE:
                Log.d(TAG, "Delete selected for " + selectedItems.get(selectedIndex).getName() + " + " + (selectedItems.size() - 1) + " more files");
                confirmDelete();
                break;

            case ActionDialogFragment.ACTION_IMPORT:
                openImportDialog();
                break;

            // Cases 6, 7 and 8 fall through on purpose. The fileOpType == 0 checks keep the first
            // value set, so 6 gives 1, 7 gives 2 and 8 gives 3. The value indexes MEDIA_TYPE_NAMES
            // in the log below.
            case ActionDialogFragment.ACTION_IMPORT_MUSIC:
                fileOpType = FileManagerService.TYPE_MUSIC;
                actionTag = getString(R.string.fileMgr_importMusic);
            case ActionDialogFragment.ACTION_IMPORT_VIDEO:
                if (fileOpType == 0) {
                    fileOpType = FileManagerService.TYPE_VIDEO;
                    actionTag = getString(R.string.fileMgr_importVideo);
                }
            case ActionDialogFragment.ACTION_IMPORT_IMAGES:
                if (fileOpType == 0) {
                    fileOpType = FileManagerService.TYPE_IMAGE;
                    actionTag = getString(R.string.fileMgr_importImages);
                }
                Log.d(TAG, "Import " + FileManagerService.MEDIA_TYPE_NAMES[fileOpType] + " selected for " + selectedItems.get(selectedIndex).getName() + " + " + (selectedItems.size() - 1) + " more files");
                startFileOperation(2, actionTag, fileOpType);
                break;

            case ActionDialogFragment.ACTION_DETAILS:
                Log.d(TAG, "Details selected for " + selectedItems.get(0).getName());
                actionTag = getString(R.string.fileMgr_details);
                startFileOperation(4, actionTag, fileOpType);
                break;

            case ActionDialogFragment.ACTION_RESTORE:
                startFileOperation(9,
                        getString(R.string.restore_details_op_name),
                        fileOpType);
                break;

            default:
                Log.e(TAG, "Unrecognised action " + actionType + " for " + selectedItems.get(selectedIndex).getName() + " + " + (selectedItems.size() - 1) + " more files");
        }
    }

    @Override
    public void setSavedState(Bundle savedState) {
        // A null bundle is ignored. The keys written here must match those read in onCreate.
        if (savedState == null) {
            return;
        }
        savedState.putString("FileManager_currentDir", currentDir);
        savedState.putBoolean(MULTI_SELECT_KEY, multiSelect);
        super.setSavedState(savedState);
    }
}
