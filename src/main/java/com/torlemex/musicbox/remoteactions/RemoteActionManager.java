/*
 * Accepts remote actions, given as JSON or as objects, and dispatches each by its concrete
 * subclass. Quick requests are answered at once with a JSON response, and long-running ones are
 * started on a service or worker. Started actions are kept in mRemoteActions, newest first, with a
 * response object per action id in mRemoteActionsOnProgress. Workers report back through
 * newProgress, which merges each update into the stored response. Questions raised by workers wait
 * in mRemoteInteraction until interactionResponse routes the answer back to the owner. Registered
 * listeners receive JSON snapshots of these collections after each change, and a permanent USB
 * status entry in the progress map is refreshed on storage events.
 */
package com.torlemex.musicbox.remoteactions;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.torlemex.cdripperapi.CdRipperClient;
import com.torlemex.musicbox.Backup.BackupAlarmScheduler;
import com.torlemex.musicbox.FileManager.CdRipRemoteService;
import com.torlemex.musicbox.FileManager.FileManagerService;
import com.torlemex.musicbox.FileManager.FileMgrSyncActions;
import com.torlemex.musicbox.FileManager.UsbStorage;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.RecorderService;
import com.torlemex.musicbox.database.DatabaseScrubber;
import com.torlemex.musicbox.exportAs.MediaRemoteExportService;
import com.torlemex.musicbox.externalServices.highResAudio.HighResAudioRemoteDownloadService;
import com.torlemex.musicbox.info.InfoProvider;
import com.torlemex.musicbox.mediaEdit.MetadataEditor;
import com.torlemex.musicbox.mediaEdit.MusicEditManager;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.remoteactions.RemoteResponse.RemoteStatus;
import com.torlemex.musicbox.settings.DevOptionsProcessor;
import com.torlemex.musicbox.settings.SettingsManager;
import com.torlemex.musicbox.utils.PolymorphicTypeAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Implements the storage listener only to keep the permanent USB status entry in the progress map
 * current.
 */
public class RemoteActionManager implements UsbStorage.UsbStorageListener {

    private static final String TAG = "RemoteActionManager";

	/**
	 * Created lazily by getInstance and set back to null by dispose, so the next getInstance call
	 * builds a fresh manager.
	 */
	private static RemoteActionManager instance = null;
	
	// Broadcast Intent extras and actions
    public static final String ACTION_START = "ActionStart";
    /**
     * These three Intent actions tell a service whether it is asked to start, cancel or answer an
     * interaction. The static getters below return null when an intent carries a different action.
     */
    private static final String ACTION_CANCEL = "ActionCancel";
    private static final String ACTION_INTERACT = "ActionInteract";
    /**
     * Extras keys shared by the send methods here and the static getters that services use to read
     * them back.
     */
    public static final String INTENT_ID_EXTRA = "ActionIdExtra";
    public static final String INTENT_ITEM_EXTRA = "ItemExtra";
    private static final String INTENT_PROGRESS_EXTRA = "ProgressExtra";
    public static final String INTENT_CANCEL_DOWNLOAD = "CancelDownload";
    public static final String INTENT_CANCEL_DOWNLOAD_EXTRA = "ActionId";
    /**
     * Returned in place of an action id when an action with the same id is already listed, or when
     * addSubRemoteAction cannot register.
     */
    public static final String ERROR_ACTIONID_EXISTS = "Error actionId exists";
    /**
     * Key of the USB status entry created in the constructor. Its status is RUNNING, so
     * cleanFinishedProgress, which drops only FINISHED entries, leaves it in place.
     */
    private static final String USB_STATUS_ACTIONID = "usbStatus000";
    public static final String INFO_AUTOINSTALL = "Info autoInstall";
    /**
     * Key under which one kind of info response is kept. A later InfoResponse whose id equals this
     * key is then merged by newProgress instead of being ignored.
     */
    private static final String INFO_OPCHECK_ACTIONID = "infoOpCheckId";

    /**
     * Each data callback receives a JSON array with the full current contents of one collection,
     * not a delta. onNotificationChanged carries no data.
     */
    public interface RemoteChanged {
        void onActionsChanged(String actions);

        void onInteractionChanged(String interaction);

        void onProgressChanged(String progress);

        void onNotificationChanged();
    }

    /**
     * Receives the parent action's stored ProgressResponse after each merge in newProgress.
     */
    public interface SubRemoteActionListener {
        void onProgress(ProgressResponse progressResponse);
    }

    /**
     * Obtained lazily from MusicEditManager at each place that needs it, and destroyed by dispose
     * only if it was ever obtained.
     */
    private MusicEditManager musicEdit = null;
    private MetadataEditor metadataEdit;
    private PlatoNotifications platoNotifications;

    /**
     * addRemoteListener keeps entries unique. Each update method walks this list in insertion
     * order.
     */
    private ArrayList<RemoteChanged> callbackListenerList = new ArrayList<>();
    
    /**
     * Serves two purposes: the names advertised by getSupportedActions, and the subtypes
     * registered with Gson in createGson. It must be filled before createGson runs.
     */
    private ArrayList<Class<? extends RemoteAction>> mSupportedActions = new ArrayList<Class<? extends RemoteAction>>();

	private Context mContext = MusicBoxApplication.getAppContext();
	
	/**
	 * Holds only long-running actions, newest at index 0. Copy-on-write lets getAction remove
	 * entries while iterating.
	 */
	private CopyOnWriteArrayList<RemoteAction> mRemoteActions = new CopyOnWriteArrayList<>();
	/**
	 * Pending interaction per action id. A new request for an id replaces the old one, so there is
	 * at most one per action.
	 */
	private ConcurrentHashMap<String, RemoteInteraction> mRemoteInteraction = new ConcurrentHashMap<String, RemoteInteraction>();
	/**
	 * Holds the response objects published to listeners. It covers tracked actions, quick
	 * single-shot file operations, USB audio queries, one info entry and the USB status entry.
	 */
	private ConcurrentHashMap<String, RemoteResponse> mRemoteActionsOnProgress = new ConcurrentHashMap<String, RemoteResponse>();

	/**
	 * Quick file operations are parked here rather than listed. newProgress moves one into
	 * mRemoteActions only if its update reports ERROR.
	 */
	private ConcurrentHashMap<String, RemoteAction> mRemoteActionsError = new ConcurrentHashMap<String, RemoteAction>();
    /**
     * At most one sub action per parent action id. The sub action's own id is the parent's id.
     */
    private ConcurrentHashMap<String, SubRemoteActionHolder> mSubRemoteAction = new ConcurrentHashMap<String, SubRemoteActionHolder>();

	   /**
	    * Pairs a sub action with the listener that newProgress calls on each progress update of
	    * the parent id.
	    */
	   private static class SubRemoteActionHolder {
        RemoteAction subRemoteAction;
        SubRemoteActionListener listener;
    }


    /**
     * Built once in the constructor. Every JSON conversion in this class goes through it, so
     * polymorphic types keep their concrete class.
     */
    private Gson mGson;

	public RemoteActionManager() {
		mSupportedActions.add(HighResRemoteAction.class);
		mSupportedActions.add(ExportMediaRemoteAction.class);
		mSupportedActions.add(FileMgrSyncRemoteAction.class);
		mSupportedActions.add(FileOperationRemoteAction.class);
		mSupportedActions.add(SettingsRemoteAction.class);
        mSupportedActions.add(InfoRemoteAction.class);
        mSupportedActions.add(MediaRescanRemoteAction.class);
        mSupportedActions.add(CdRipRemoteAction.class);
        mSupportedActions.add(CdRemoteAction.class);
        mSupportedActions.add(MetadataRemoteAction.class);
        mSupportedActions.add(MusicEditRemoteAction.class);
        mSupportedActions.add(UsbAudioRemoteAction.class);
        mSupportedActions.add(NotificationRemoteAction.class);
        mSupportedActions.add(DevOpsRemoteAction.class);

		// createGson reads mSupportedActions, so this call must come after the list is filled.
		mGson = createGson();

		metadataEdit = MetadataEditor.getInstance();
        platoNotifications = new PlatoNotifications();

        // The entry goes into the map before the listener is registered, so a storage event
        // arriving right away already finds it.
        UsbResponse usbResponse = new UsbResponse();
        mRemoteActionsOnProgress.put(USB_STATUS_ACTIONID, usbResponse);
        UsbStorage.getInstance().addListener(this);
        usbResponse.setAnyUsb(UsbStorage.getInstance().isAnyAvailable());
        usbResponse.setUsbRoot(UsbStorage.getInstance().getUsbRootPath());
        usbResponse.setAnyCd(UsbStorage.getInstance().isCdAvailable());
        usbResponse.setCdStatus(UsbStorage.getInstance().getCdStatus());
        usbResponse.setCdAudio(UsbStorage.getInstance().isAudioCdDataAvailable());
        usbResponse.setImportHomeAvailable(UsbStorage.getInstance().isImportHomeAvailable());
        // Starts at zero. onUsbStorageChanged stores System.nanoTime() here, so each published
        // storage update differs from the last even when no other field changed.
        usbResponse.setDummyOpenHomeNanoTimeUpdate(0);
        usbResponse.setStatus(RemoteResponse.RemoteStatus.RUNNING);
        usbResponse.setVersionCode(UsbStorage.getInstance().getCdRipperVersion());
	}

    /**
     * Linear scan by id that returns null when nothing matches. The loop does not stop at the
     * first hit: with duplicate ids, remove=true removes every match and the last match is
     * returned. Iteration runs over a snapshot, so the removal does not disturb the loop.
     */
    private RemoteAction getAction(String actionId, boolean remove) {
         RemoteAction foundAction = null;
        for (RemoteAction action : mRemoteActions) {
            if (action.getId().equals(actionId)) {
                if (remove) mRemoteActions.remove(action);
                foundAction = action;
            }
        }
        return foundAction;
    }

    /**
     * Synchronized so concurrent first calls cannot build two managers.
     */
    public static synchronized RemoteActionManager getInstance() {
		if (instance == null) {
			instance = new RemoteActionManager();
		}
		return instance;
	}

    /**
     * Expects an intent that has extras. It returns null for anything that is not an interaction
     * intent.
     */
    public static RemoteInteraction getInteraction(Intent intent) {
        if (!ACTION_INTERACT.equals(intent.getAction())) return null;
        return (RemoteInteraction) intent.getExtras().get(INTENT_ITEM_EXTRA);
    }

	public static RemoteAction getRemoteAction(Intent intent) {
        if (!ACTION_START.equals(intent.getAction())) return null;
		return (RemoteAction) intent.getExtras().get(INTENT_ITEM_EXTRA);
	}

	/**
	 * Does not check the action. Start and cancel intents both carry the id extra, while
	 * interaction intents do not, so for those the lookup yields null.
	 */
	public static String getActionId(Intent intent) {
		return (String) intent.getExtras().get(INTENT_ID_EXTRA);
	}

	/**
	 * The initial response object is only attached to start intents.
	 */
	public static RemoteResponse getRemoteResponse(Intent intent) {
        if (!ACTION_START.equals(intent.getAction())) return null;
		return (RemoteResponse) intent.getExtras().get(INTENT_PROGRESS_EXTRA);
	}

    public static boolean isCancel(Intent intent) {
        return ACTION_CANCEL.equals(intent.getAction());
    }

    public static boolean isStart(Intent intent) {
        return ACTION_START.equals(intent.getAction());
    }

    public static boolean isInteraction(Intent intent) {
        return ACTION_INTERACT.equals(intent.getAction());
    }


    /**
     * A cancel intent carries only the action id, and the service matches it against the action it
     * is running.
     */
    private void sendCancelIntent(Class serviceClass, String actionId) {
        Intent cancelIntent = new Intent(mContext, serviceClass);
        cancelIntent.setAction(ACTION_CANCEL);
        cancelIntent.putExtra(INTENT_ID_EXTRA, actionId);
        mContext.startService(cancelIntent);
    }

   /**
    * The interaction itself carries the action id, so no separate id extra is added.
    */
   private void sendInteractionIntent(Class serviceClass, RemoteInteraction interaction) {
        Intent activeSyncIntent = new Intent(mContext, serviceClass);
        activeSyncIntent.setAction(ACTION_INTERACT);
        activeSyncIntent.putExtra(INTENT_ITEM_EXTRA, interaction);
        mContext.startService(activeSyncIntent);
    }


    /**
     * Bundles the action, its id and its initial response into one start intent for the given
     * service class.
     */
    private void sendStartIntent(Class serviceClass, RemoteAction action, RemoteResponse response) {
        Intent activeSyncIntent = new Intent(mContext, serviceClass);
        activeSyncIntent.putExtra(INTENT_ID_EXTRA, action.getId());
        activeSyncIntent.putExtra(INTENT_ITEM_EXTRA, action);
        activeSyncIntent.putExtra(INTENT_PROGRESS_EXTRA, response);
        activeSyncIntent.setAction(ACTION_START);
        // Only scheduled file operations start through WakefulBroadcastReceiver. Every other start
        // uses a plain startService.
        if ((action instanceof FileOperationRemoteAction) && ((FileOperationRemoteAction)action).isScheduled()) {
            Log.d(TAG, "sendStartIntent: Starting wakeful scheduled backup service");
            WakefulBroadcastReceiver.startWakefulService(mContext, activeSyncIntent);
        } else {
            mContext.startService(activeSyncIntent);
        }
    }

    /**
     * Serializes the whole list for each listener. The try surrounds the whole loop, so an
     * exception ends this round for the remaining listeners but does not reach the caller.
     */
    private void updateActions() {
        try {
            if (!callbackListenerList.isEmpty()) {
                for (RemoteChanged listener : callbackListenerList) {
                    listener.onActionsChanged(mGson.toJson(mRemoteActions));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same pattern as updateActions, over the pending interactions' values.
     */
    private void updateInteraction() {
        try {
            if (!callbackListenerList.isEmpty()) {
                for (RemoteChanged listener : callbackListenerList) {
                    listener.onInteractionChanged(mGson.toJson(mRemoteInteraction.values()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized with newProgress, so that each listener gets one state of the map and the states
     * go out in the order they were reached.
     */
    private synchronized void updateProgress() {
        try {
            if (!callbackListenerList.isEmpty()) {
                for (RemoteChanged listener : callbackListenerList) {
                    listener.onProgressChanged(mGson.toJson(mRemoteActionsOnProgress.values()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gson picks the concrete subclass through the polymorphic factory. On a parse error it logs
     * and returns null rather than an id.
     */
    public String addRemoteAction(String remoteActionJson) {
        String actionId = null;

        try {
            RemoteAction remoteAction = mGson.fromJson(remoteActionJson, RemoteAction.class);
            actionId = addRemoteAction(remoteAction);
        } catch (JsonParseException e) {
            e.printStackTrace();
            Log.e(TAG, "Error parsing remoteaction: " + e.getMessage());
        }
        return actionId;
    }

	/**
	 * The String result has two forms. Started or tracked actions yield an action id, or
	 * ERROR_ACTIONID_EXISTS for a duplicate. Synchronous requests return their serialized response
	 * JSON directly, so the caller must know which kind it sent.
	 */
	public String addRemoteAction(RemoteAction remoteAction) {
        ProgressResponse response=null;
        String actionId=ERROR_ACTIONID_EXISTS;
        // An action joins mRemoteActions only when actionOk is true and a response was created.
        // See the bottom of this method.
        boolean actionOk = false;

		if (remoteAction instanceof HighResRemoteAction) {
            HighResRemoteAction highResRemoteAction = (HighResRemoteAction) remoteAction;
            // The id is the track id as text. For example, track 42 gets id "42", so a second
            // request for track 42 while the first is still listed is rejected.
            actionId = String.valueOf(highResRemoteAction.getTrackId());
            highResRemoteAction.setId(actionId);
            if (getAction(actionId, false) != null) {
                Log.e(TAG, "addRemoteAction: actionId " + actionId + " already exists - HighResRemoteAction ignored");
                actionId = ERROR_ACTIONID_EXISTS;
            } else {
                response = new ProgressResponse(actionId);
                sendStartIntent(HighResAudioRemoteDownloadService.class, highResRemoteAction, response);
                actionOk = true;
            }
        } else if (remoteAction instanceof ExportMediaRemoteAction) {
			ExportMediaRemoteAction exportMediaRemoteAction = (ExportMediaRemoteAction) remoteAction;
			actionId = String.valueOf(exportMediaRemoteAction.getId());
            if (getAction(actionId, false) != null) {
                Log.e(TAG, "addRemoteAction: actionId " + actionId + " already exists - ExportMediaRemoteAction ignored");
                actionId = ERROR_ACTIONID_EXISTS;
            } else {
                response = new ProgressResponse(actionId);
                sendStartIntent(MediaRemoteExportService.class, exportMediaRemoteAction, response);
                actionOk = true;
            }
        } else if (remoteAction instanceof FileMgrSyncRemoteAction) {
            FileMgrSyncRemoteAction fileMgrSyncRemoteAction = (FileMgrSyncRemoteAction) remoteAction;
            FileMgrSyncActions fileMgrSyncActions = new FileMgrSyncActions();
            actionId = fileMgrSyncRemoteAction.getId();
            // Without any of the three "set" flags, the request runs synchronously and its JSON
            // result is returned. Only the settings changes go through the duplicate check and the
            // progress publish.
            if (!(   fileMgrSyncRemoteAction.isSetBackupScheduleEnabled()
                    || fileMgrSyncRemoteAction.isSetBackupSchedule()
                    || fileMgrSyncRemoteAction.isSetBackupDest())) {
                FileMgrSyncResponse fileMgrSyncResponse = fileMgrSyncActions.executeAction(fileMgrSyncRemoteAction);
                return mGson.toJson(fileMgrSyncResponse);
            } else if (getAction(actionId, false) != null) {
                Log.e(TAG, "addRemoteAction: actionId " + actionId + " already exists - FileMgrSyncRemoteAction ignored");
                actionId = ERROR_ACTIONID_EXISTS;
            } else {
                if (fileMgrSyncRemoteAction.isSetBackupScheduleEnabled()) {
                    response = fileMgrSyncActions.saveSwitchStateAndPrepareResponse(fileMgrSyncRemoteAction, actionId);
                } else if (fileMgrSyncRemoteAction.isSetBackupSchedule()) {
                    response = fileMgrSyncActions.saveScheduleAndPrepareResponse(fileMgrSyncRemoteAction, actionId);
                } else if (fileMgrSyncRemoteAction.isSetBackupDest()) {
                    response = fileMgrSyncActions.saveDestinationPathAndPrepareResponse(fileMgrSyncRemoteAction, actionId);
                }
                // Put, publish, remove: listeners see this response in exactly one progress
                // update, and it never stays in the map or in mRemoteActions.
                mRemoteActionsOnProgress.put(actionId, response);
                updateProgress();
                mRemoteActionsOnProgress.remove(response.getId());
                return actionId;
            }
        } else if (remoteAction instanceof FileOperationRemoteAction) {
			FileOperationRemoteAction fileOperationRemoteAction = (FileOperationRemoteAction) remoteAction;
            actionId = fileOperationRemoteAction.getId();
            if (getAction(actionId, false) != null) {
                Log.e(TAG, "addRemoteAction: actionId " + actionId + " already exists - FileOperationRemoteAction ignored");
                actionId = ERROR_ACTIONID_EXISTS;
            } else {
                response = new ProgressResponse(actionId);
                boolean quickOperation;
                Log.i(TAG,"fileOpRemoteAction "+actionId+", "+fileOperationRemoteAction.getOp());
                if (fileOperationRemoteAction.getOp() == 4){
                    quickOperation=true;
                }else if (fileOperationRemoteAction.getOp() == 5){
                    quickOperation=true;

                }else if (fileOperationRemoteAction.getOp() == 9){
                    quickOperation=true;
                }else{
                    quickOperation=false;
                }

                // Quick operations are still started on the service. They skip the action list,
                // and their response is marked single shot so newProgress drops it after
                // publishing. The final branch of this method parks the action in
                // mRemoteActionsError.
                if (quickOperation) {
                    // quick file operations are single shot
                    response.setSingleShot(true);
                    actionOk = false; // not added to mRemoteActions

                } else {
                    actionOk = true;
                }
                sendStartIntent(FileManagerService.class, fileOperationRemoteAction, response);
            }

        } else if (remoteAction instanceof SettingsRemoteAction) {
			SettingsRemoteAction settingsRemoteAction = (SettingsRemoteAction) remoteAction;
			// A new SettingsManager is built per request, and the answer returns at once without
			// touching any tracked collection.
			SettingsManager settingsManager = new SettingsManager();
            SettingsResponse settingsResponse = settingsManager.processAction(settingsRemoteAction);
            return mGson.toJson(settingsResponse);

        } else if (remoteAction instanceof InfoRemoteAction) {
            InfoRemoteAction infoRemoteAction = (InfoRemoteAction) remoteAction;
            InfoProvider infoProvider=new InfoProvider();
            InfoResponse infoResponse = infoProvider.getInfo(infoRemoteAction);
            // Only this info type and operation pair leaves a response in the progress map.
            // newProgress treats any merged InfoResponse as single shot, so that entry goes away
            // after its next published update.
            if ((infoResponse.getInfoType() == 1) && (infoResponse.getOperation() == 1)) {
                mRemoteActionsOnProgress.put(INFO_OPCHECK_ACTIONID, infoResponse);
            }
            return mGson.toJson(infoResponse);

        } else if (remoteAction instanceof MediaRescanRemoteAction) {
            MediaRescanRemoteAction mediaRescanRemoteAction = (MediaRescanRemoteAction) remoteAction;
            // Only a start request is tracked. Its response comes from DatabaseScrubber itself,
            // and no service intent is sent from here.
            if (!mediaRescanRemoteAction.isStart()) {
                ProgressResponse mediaRescanResponse = DatabaseScrubber.getInstance().handleRescanAction(mediaRescanRemoteAction);
                return mGson.toJson(mediaRescanResponse);
            } else {
                actionId = mediaRescanRemoteAction.getId();
                if (getAction(actionId, false) != null) {
                    Log.e(TAG, "addRemoteAction: actionId " + actionId + " already exists - mediaRescanRemoteAction ignored");
                    actionId = ERROR_ACTIONID_EXISTS;
                } else {
                    response = DatabaseScrubber.getInstance().handleRescanAction(mediaRescanRemoteAction);
                    actionOk = true;
                }
            }

        } else if (remoteAction instanceof CdRemoteAction) {
            CdRemoteAction cdRemoteAction = (CdRemoteAction) remoteAction;
            actionId = String.valueOf(cdRemoteAction.getId());
            // GetData returns CD description JSON, and Eject returns the literal string "eject".
            // Any other command name falls through with no response, so only the id is returned
            // and nothing is recorded.
            if ("CdCmd.GetData".equals(cdRemoteAction.getName())) {
                CdRipperClient.CdDesc cdDesc = UsbStorage.getInstance().getCdDesc();
                CdGetDataResponse cdGetDataResponse = new CdGetDataResponse(cdDesc);
                return mGson.toJson(cdGetDataResponse);
            } else if ("CdCmd.Eject".equals(cdRemoteAction.getName())) {
                UsbStorage.getInstance().ejectCd();
                return "eject";
            }

        } else if (remoteAction instanceof CdRipRemoteAction) {
            CdRipRemoteAction cdRipRemoteAction = (CdRipRemoteAction) remoteAction;
            // Follows the same duplicate check and service start pattern as the high-resolution
            // download.
            actionId = String.valueOf(cdRipRemoteAction.getId());
            if (getAction(actionId, false) != null) {
                Log.e(TAG, "addRemoteAction: actionId " + actionId + " already exists - CdRipRemoteAction ignored");
                actionId = ERROR_ACTIONID_EXISTS;
            } else {
                response = new ProgressResponse(actionId);
                sendStartIntent(CdRipRemoteService.class, cdRipRemoteAction, response);
                actionOk = true;
            }

        } else if (remoteAction instanceof MetadataRemoteAction) {
            MetadataRemoteAction metadataRemoteAction = (MetadataRemoteAction) remoteAction;
            actionId = metadataRemoteAction.getId();
            // Every operation except SAVE is answered synchronously. SAVE runs asynchronously with
            // the response object that is then stored under this id, and becomes a tracked action.
            if (metadataRemoteAction.getOp() != MetadataRemoteAction.Op.SAVE) {
                MetadataResponse metadataResponse = metadataEdit.processDataRequest(metadataRemoteAction);
                return mGson.toJson(metadataResponse);
            } else {
                if (getAction(actionId, false) != null) {
                    Log.e(TAG, "addRemoteAction: actionId " + actionId + " already exists - MetadataRemoteAction ignored");
                    actionId = ERROR_ACTIONID_EXISTS;
                } else {
                    response = new ProgressResponse(actionId);
                    metadataEdit.editMetadataAsync(metadataRemoteAction, response);
                    actionOk = true;
                }
            }

        } else if (remoteAction instanceof NotificationRemoteAction) {
            NotificationRemoteAction notificationRemoteAction = (NotificationRemoteAction) remoteAction;
            String notificationJson = "";
            // Yields an empty string instead of JSON when no notification handler exists.
            if (platoNotifications != null) {
                NotificationResponse notificationResponse = platoNotifications.processAction(notificationRemoteAction);
                notificationJson = mGson.toJson(notificationResponse);
            }
            return notificationJson;

        } else if (remoteAction instanceof MusicEditRemoteAction) {
            MusicEditRemoteAction musicEditRemoteAction = (MusicEditRemoteAction) remoteAction;
            actionId = musicEditRemoteAction.getId();
            if (musicEdit == null) {
                musicEdit = MusicEditManager.getInstance();
            }
            // Same split as metadata: only SAVE is started as a tracked action.
            if (musicEditRemoteAction.getOp() != MusicEditRemoteAction.Op.SAVE) {
                MusicEditResponse musicEditResponse = musicEdit.processDataRequest(musicEditRemoteAction);
                return mGson.toJson(musicEditResponse);
            } else {
                if (getAction(actionId, false) != null) {
                    Log.e(TAG, "addRemoteAction: actionId " + actionId + " already exists - MusicEditRemoteAction ignored");
                    actionId = ERROR_ACTIONID_EXISTS;
                } else {
                    response = new ProgressResponse(actionId);
                    musicEdit.startSave(musicEditRemoteAction, response);
                    actionOk = true;
                }
            }

        } else if (remoteAction instanceof UsbAudioRemoteAction) {
            UsbAudioRemoteAction usbAudioRemoteAction = (UsbAudioRemoteAction) remoteAction;
            actionId = usbAudioRemoteAction.getId();
            UsbAudioResponse usbAudioResponse = new UsbAudioResponse(usbAudioRemoteAction.getId(), usbAudioRemoteAction.getOp());
            // Only these three operations register their response, so newProgress can merge the
            // recorder's reply. Replies to any other operation find no entry and are ignored. The
            // action is never listed, because the local response variable stays null.
            if (usbAudioRemoteAction.getOp() == UsbAudioRemoteAction.Op.LIST ||
                    usbAudioRemoteAction.getOp() == UsbAudioRemoteAction.Op.OPEN ||
                    usbAudioRemoteAction.getOp() == UsbAudioRemoteAction.Op.GAIN) {
                // under newProgress's lock: it may be answering the same id now
                synchronized (this) {
                    mRemoteActionsOnProgress.put(actionId, usbAudioResponse);
                }
            }
            sendStartIntent(RecorderService.class, usbAudioRemoteAction, usbAudioResponse);

        } else if (remoteAction instanceof DevOpsRemoteAction) {
            DevOpsRemoteAction devOpsRemoteAction = (DevOpsRemoteAction) remoteAction;
            DevOptionsProcessor devOptionsProcessor = new DevOptionsProcessor();

            // This operation returns null without being processed. Every other operation is
            // answered synchronously.
            if (devOpsRemoteAction.getOp() == DevOpsRemoteAction.Op.IXDAVAN_TEXT_LOOKUP) {
                return null;

            } else {
                DevOpsResponse devOpsResponse = devOptionsProcessor.processRequest(devOpsRemoteAction);
                return mGson.toJson(devOpsResponse);
            }

		} else {
			// An unrecognized subclass starts nothing and records nothing. The caller only gets a
			// fresh random id.
			actionId = UUID.randomUUID().toString();
        }
        // Tracked actions go to the front of the list and their response into the map, then both
        // are published. A quick file operation is stored silently, and its first publish happens
        // when newProgress receives its update.
        if (actionOk && response != null) {
            mRemoteActions.add(0, remoteAction);
            mRemoteActionsOnProgress.put(actionId, response);
            updateActions();
            updateProgress();
        } else if (response != null) {
            // quick file operations: the action is kept aside in case the response reports an error
            mRemoteActionsError.put(actionId, remoteAction);
            mRemoteActionsOnProgress.put(actionId, response);
        }
        return actionId;
	}

	/**
	 * Nothing but the log happens unless the id is in mRemoteActions. That leaves out settings,
	 * USB audio and quick file operations, which are never listed unless restored after an error.
	 */
	public void cancelRemoteAction(String actionId) {
        // When there is no stored response, the action counts as unfinished, so a cancel request
        // is still sent to its worker.
        RemoteStatus status = RemoteStatus.RUNNING;
        RemoteAction action = getAction(actionId, true);
        if (action != null) {
            if (mRemoteInteraction.containsKey(actionId)) {
                mRemoteInteraction.remove(actionId);
                updateInteraction();
            }
            if (mRemoteActionsOnProgress.containsKey(actionId)) {
                // The status is read before the entry is dropped. A worker whose response already
                // reports FINISHED is not sent a cancel.
                status = mRemoteActionsOnProgress.remove(actionId).getStatus();
                updateProgress();
            }
            // Any sub action goes too, whatever the parent's status.
            cancelSubRemoteAction(actionId);

            if ((action instanceof HighResRemoteAction) && (status != RemoteStatus.FINISHED)) {
                sendCancelIntent(HighResAudioRemoteDownloadService.class, actionId);

            } else if ((action instanceof ExportMediaRemoteAction) && (status != RemoteStatus.FINISHED)) {
                sendCancelIntent(MediaRemoteExportService.class, actionId);

            } else if ((action instanceof FileOperationRemoteAction) && (status != RemoteStatus.FINISHED)) {
                sendCancelIntent(FileManagerService.class, actionId);

            } else if ((action instanceof MediaRescanRemoteAction) && (status != RemoteStatus.FINISHED)) {
                DatabaseScrubber.getInstance().cancel();

            } else if ((action instanceof CdRipRemoteAction) && (status != RemoteStatus.FINISHED)) {
                sendCancelIntent(CdRipRemoteService.class, actionId);

            } else if ((action instanceof MetadataRemoteAction) && (status != RemoteStatus.FINISHED)) {
                metadataEdit.cancelEdit(actionId);

            } else if ((action instanceof MusicEditRemoteAction) && (status != RemoteStatus.FINISHED)) {
                if (musicEdit == null) {
                    musicEdit = MusicEditManager.getInstance();
                }
                musicEdit.cancel(actionId);
            }

            updateActions();
        }

        Log.d(TAG, "cancelRemoteAction: Remote action cancelled for actionId :  " + actionId);
	}
	
	/**
	 * Iterating a ConcurrentHashMap while removing from it is allowed. Each FINISHED entry takes
	 * its listed action and pending interaction with it. All three collections are republished
	 * only if at least one entry was removed.
	 */
	public void cleanFinishedProgress() {
        boolean changed = false;
        for (RemoteResponse progress : mRemoteActionsOnProgress.values()) {
            if (progress.getStatus() == RemoteStatus.FINISHED) {
                getAction(progress.getId(), true);
                mRemoteActionsOnProgress.remove(progress.getId());
                mRemoteInteraction.remove(progress.getId());
                changed = true;
            }
        }
        if (changed) {
            updateProgress();
            updateInteraction();
            updateActions();
        }
	}

    /**
     * Synchronized: a response registered anew under the same id (USB audio reuses its ids) waits
     * until this update is merged, published and dropped, rather than being published empty in its
     * place and dropped.
     */
    public synchronized void newProgress(RemoteResponse response) {
        boolean singleShot=false;

        // Updates for ids with no stored entry are dropped. Each branch copies fields into the
        // stored object rather than replacing it, so the map keeps the same response instance.
        if (mRemoteActionsOnProgress.containsKey(response.getId())) {
            RemoteResponse progress = mRemoteActionsOnProgress.get(response.getId());

            if (response instanceof ProgressResponse && progress instanceof ProgressResponse) {
                ProgressResponse incomingProgress=(ProgressResponse)response;
                ProgressResponse storedProgress=(ProgressResponse)progress;

                storedProgress.setProgress(incomingProgress.getProgress());
                storedProgress.setStatus(incomingProgress.getStatus());
                storedProgress.setItem(incomingProgress.getItem());
                storedProgress.setStatusMessage(incomingProgress.getStatusMessage());
                storedProgress.setName(incomingProgress.getName());
                storedProgress.setProgLeft(incomingProgress.getProgLeft());
                storedProgress.setProgRight(incomingProgress.getProgRight());
                storedProgress.setExtras(incomingProgress.getExtras());
                // For progress responses, single shot comes from the sender. Info and USB audio
                // responses below are always single shot.
                singleShot=incomingProgress.isSingleShot();

                // Runs for every merged progress update. The stored response is what
                // onScheduledBackupFinished inspects.
                new FileMgrSyncActions().onScheduledBackupFinished(storedProgress);
                SubRemoteActionHolder subRemoteActionHolder = mSubRemoteAction.get(response.getId());
                if (subRemoteActionHolder != null && subRemoteActionHolder.listener != null) {
                    subRemoteActionHolder.listener.onProgress(storedProgress);
                }

            } else if (response instanceof InfoResponse && progress instanceof InfoResponse){
                InfoResponse incomingInfo=(InfoResponse)response;
                InfoResponse storedInfo=(InfoResponse)progress;

                storedInfo.setInfoType(incomingInfo.getInfoType());
                storedInfo.setInfoDataList(incomingInfo.getInfoDataList());
                storedInfo.setCurrentVersion(incomingInfo.getCurrentVersion());
                storedInfo.setLatestVersion(incomingInfo.getLatestVersion());
                storedInfo.setHistory(incomingInfo.getHistory());
                storedInfo.setOperation(incomingInfo.getOperation());
                singleShot = true;

            } else if (response instanceof UsbAudioResponse && progress instanceof UsbAudioResponse){
                UsbAudioResponse incomingUsb=(UsbAudioResponse)response;
                UsbAudioResponse storedUsb=(UsbAudioResponse)progress;

                storedUsb.setDeviceList(incomingUsb.getDeviceList());
                storedUsb.setActiveDevice(incomingUsb.getActiveDevice());
                storedUsb.setGainDb(incomingUsb.getGainDb());
                storedUsb.setFormat(incomingUsb.getFormat());
                storedUsb.setUnsupportedFormats(incomingUsb.getUnsupportedFormats());
                singleShot = true;
            }

            // A parked quick operation leaves mRemoteActionsError on its first update of any
            // status. Only when that update reports ERROR does it join the list, and then its
            // response is kept so the error stays visible beside the action.
            RemoteAction action = mRemoteActionsError.remove(response.getId());
            if (action != null && response.getStatus() == RemoteStatus.ERROR) {
                mRemoteActions.add(0, action);
                updateActions();
                singleShot = false;
            }
            updateProgress();

            // Removal happens after the publish, so listeners see a single-shot response's final
            // state once.
            if (singleShot) {
                mRemoteActionsOnProgress.remove(response.getId());
            }
        }
	}

	
	/**
	 * Returns the same JSON as onActionsChanged, for callers that poll instead of listening.
	 */
	public String getPropertyActions() {
        String json  = mGson.toJson(mRemoteActions);
        Log.d(TAG, "Getting Property actions: " + json);
		return json;
	}
	/**
	 * Returns the same JSON as onInteractionChanged, for callers that poll.
	 */
	public String getPropertyInteractions() {
        String json  = mGson.toJson(mRemoteInteraction.values());
        Log.d(TAG, "Getting Property interactions: " + json);
		return json;
	}
	/**
	 * Returns the same JSON as onProgressChanged, for callers that poll.
	 */
	public String getPropertyProgress() {
        String json  = mGson.toJson(mRemoteActionsOnProgress.values());
        Log.d(TAG, "Getting Property progress: " + json);
		return json;
	}

	/**
	 * Joins the simple class names with ';' in registration order, for example
	 * "HighResRemoteAction;ExportMediaRemoteAction;...". ";Headless" is added only on two specific
	 * boards whose build incremental is numeric and at or above a fixed threshold. A non-numeric
	 * incremental throws NumberFormatException, which is logged, and the suffix is left off.
	 */
	public String getSupportedActions() {
        String actionString = new String();
		for (Class<?> c : mSupportedActions) {
            if (!actionString.isEmpty()) {
                actionString += ";";
            }
            actionString += c.getSimpleName();
        }
        if ("PLATO".equals(Build.BOARD) || "NUCLEUS".equals(Build.BOARD)) {
            try {
                if ((Integer.parseInt(Build.VERSION.INCREMENTAL) >= Integer.parseInt("20170615"))) {
                    actionString += ";Headless";
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            }

        }
        return actionString;
	}

	/**
	 * A second request for the same action id replaces the pending one after logging it. Listeners
	 * always get the full pending set.
	 */
	public void interactionRequest(RemoteInteraction interaction) {
        if (mRemoteInteraction.containsKey(interaction.getId())) {
            Log.i(TAG,"action "+interaction.getId()+" already has interaction "+mRemoteInteraction.get(interaction.getId()));
        }
        mRemoteInteraction.put(interaction.getId(), interaction);
        updateInteraction();
        Log.d(TAG, "Sending new interaction: " + interaction.getId());
	}


    /**
     * Acts only when an interaction is pending for the answer's id. After routing, the pending
     * entry is removed and published even if no handler matched the action type. An answer with no
     * pending interaction is only logged.
     */
    public void interactionResponse(String json) {
        try {
            RemoteInteraction remoteInteraction = mGson.fromJson(json, RemoteInteraction.class);
            String actionId = remoteInteraction.getId();
            if (mRemoteInteraction.containsKey(actionId)) {
                if (remoteInteraction instanceof ContinueRemoteAnswer) {
                    ContinueRemoteAnswer interaction = (ContinueRemoteAnswer) remoteInteraction;
                    RemoteAction action = getAction(actionId, false);
                    // Continue answers are forwarded only for export actions, and are dropped for
                    // any other type.
                    if (action instanceof ExportMediaRemoteAction) sendInteractionIntent(MediaRemoteExportService.class, interaction);

                } else if (remoteInteraction instanceof OverwriteRemoteAnswer) {
                    OverwriteRemoteAnswer interaction = (OverwriteRemoteAnswer) remoteInteraction;
                    RemoteAction action = getAction(actionId, false);
                    // A registered sub action takes precedence over the listed parent, so the
                    // answer reaches the worker that runs the sub operation.
                    SubRemoteActionHolder subRemoteActionHolder = mSubRemoteAction.get(actionId);
                    if (subRemoteActionHolder != null) {
                        action =subRemoteActionHolder.subRemoteAction;
                    }
                    if (action instanceof ExportMediaRemoteAction) {
                        sendInteractionIntent(MediaRemoteExportService.class, interaction);
                    } else if (action instanceof FileOperationRemoteAction) {
                        sendInteractionIntent(FileManagerService.class, interaction);
                    } else if (action instanceof CdRipRemoteAction) {
                        sendInteractionIntent(CdRipRemoteService.class, interaction);
                    } else if (action instanceof MetadataRemoteAction) {
                        metadataEdit.handleOverwriteAnswer(interaction);
                    } else if (action instanceof MusicEditRemoteAction) {
                        if (musicEdit == null) {
                            musicEdit = MusicEditManager.getInstance();
                        }
                        musicEdit.onOverwriteAnswer(interaction);
                    }
                }
                mRemoteInteraction.remove(remoteInteraction.getId());
                updateInteraction();
                Log.d(TAG, "Sending interaction removed: " + remoteInteraction.getId());
            } else {
                Log.i(TAG, "action " + actionId + " interaction is missing");
            }

        } catch (JsonParseException e) {
            e.printStackTrace();
            Log.e(TAG, "Error parsing remoteinteraction: " + e.getMessage());
        }
    }

	/**
	 * Registers every supported action, interaction and response subclass. JSON read as a base
	 * type then comes back as its concrete subclass. It reads mSupportedActions, so it is only
	 * complete once that list is filled.
	 */
	public Gson createGson() {
		PolymorphicTypeAdapterFactory<RemoteAction> actionFactory =
				PolymorphicTypeAdapterFactory.of(RemoteAction.class);
		for(Class<? extends RemoteAction> c : mSupportedActions){
			actionFactory.registerSubtype(c);
		}

        PolymorphicTypeAdapterFactory<RemoteInteraction> interactionFactory =
                PolymorphicTypeAdapterFactory.of(RemoteInteraction.class)
                .registerSubtype(ContinueRemoteQuery.class)
                .registerSubtype(ContinueRemoteAnswer.class)
                .registerSubtype(OverwriteRemoteQuery.class)
                .registerSubtype(OverwriteRemoteAnswer.class);
		
		PolymorphicTypeAdapterFactory<RemoteResponse> responseFactory = PolymorphicTypeAdapterFactory.of(RemoteResponse.class)
				.registerSubtype(ProgressResponse.class)
				.registerSubtype(FileMgrSyncResponse.class)
                .registerSubtype(CdGetDataResponse.class)
                .registerSubtype(UsbResponse.class)
                .registerSubtype(SettingsResponse.class)
                .registerSubtype(InfoResponse.class)
                .registerSubtype(MetadataResponse.class)
                .registerSubtype(MusicEditResponse.class)
                .registerSubtype(UsbAudioResponse.class)
                .registerSubtype(NotificationResponse.class)
                .registerSubtype(DevOpsResponse.class);

		return new GsonBuilder()
				.registerTypeAdapterFactory(actionFactory)
				.registerTypeAdapterFactory(interactionFactory)
                .registerTypeAdapterFactory(responseFactory)
				.create();
	}


    /**
     * Handles the backup alarm. When all three checks pass it builds a scheduled file operation
     * and hands it to the manager like any other action.
     */
    public static class BackupAlarmReceiver extends WakefulBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive");

            Context mContext = MusicBoxApplication.getAppContext();
            BackupAlarmScheduler backupAlarmScheduler = new BackupAlarmScheduler(mContext);

            // requires an OpenHomeStack instance, no running backup or restore and an enabled schedule
            OpenHomeStack openHomeStack = OpenHomeStack.peekInstance();
            if (openHomeStack != null) {
                if (!FileManagerService.isBackupOrRestoreRunning()) {
                    if (backupAlarmScheduler.isScheduleEnabled()) {
                        Log.i(TAG, "onReceive: Starting scheduled backup");
                        RemoteActionManager remoteActionManager = RemoteActionManager.getInstance();
                        FileOperationRemoteAction fileOperationRemoteAction =
                                new FileOperationRemoteAction("com.torlemex.musicbox.Backup.scheduledBackup",
                                        context.getString(R.string.backup_id_prefix),
                                        7, null);
                        // This flag makes sendStartIntent start the service through
                        // startWakefulService instead of startService.
                        fileOperationRemoteAction.setIsScheduled(true);
                        fileOperationRemoteAction.setActionSrc(RemoteAction.ActionSrc.BACKUP_RESTORE);
                        fileOperationRemoteAction.setBackupImages(true);
                        fileOperationRemoteAction.setBackupMusic(true);
                        fileOperationRemoteAction.setBackupVideo(true);

                        // The return value is ignored, so a duplicate id is only logged inside
                        // addRemoteAction.
                        remoteActionManager.addRemoteAction(fileOperationRemoteAction);
                    } else {
                        Log.i(TAG, "onReceive: Scheduled backup not enabled");
                    }
                } else {
                    Log.i(TAG, "onReceive: A Backup or Restore operation is already running");
                }

            } else {
                Log.i(TAG, "onReceive: OpenHomeStack instance not available - so unable to run scheduled backup");
            }
        }
    }

    /**
     * Delegates to the notification handler and does nothing if none exists.
     */
    public void setNotification(NotificationResponse.NotificationType notificationType, String id) {
        if (platoNotifications != null) {
            platoNotifications.setNotification(notificationType, id);
        }
    }

    /**
     * Delegates to the notification handler and does nothing if none exists.
     */
    public void clearNotification(NotificationResponse.NotificationType notificationType) {
        if (platoNotifications != null) {
            platoNotifications.clearNotification(notificationType);
        }
    }

    /**
     * Carries no data, so listeners must fetch notification state themselves.
     */
    void updateNotification() {
        if (!callbackListenerList.isEmpty()) {
            for (RemoteChanged listener : callbackListenerList) {
                listener.onNotificationChanged();
            }
        }
    }

    /**
     * contains uses equals, so registering the same listener twice has no effect.
     */
    public void addRemoteListener(RemoteChanged listener) {
        if (!callbackListenerList.contains(listener)) {
            callbackListenerList.add(listener);
        }
    }

    public void removeRemoteListener(RemoteChanged listener) {
        callbackListenerList.remove(listener);
    }

    /**
     * The sub action's own id must match an action already in mRemoteActions, and each parent may
     * have only one sub action. Only file operation ops 1 and 2 are started here, reusing the
     * parent's stored response so their progress updates the parent's entry. Other sub actions are
     * only registered. A missing parent or an existing sub action yields ERROR_ACTIONID_EXISTS.
     */
    public String addSubRemoteAction(RemoteAction remoteAction, SubRemoteActionListener listener) {
        String actionId = remoteAction.getId();
        if (getAction(actionId, false) == null) {
            Log.e(TAG, "addSubRemoteAction: unable to find actionId " + actionId);
        } else if (!mSubRemoteAction.containsKey(actionId)) {
            SubRemoteActionHolder subRemoteActionHolder = new SubRemoteActionHolder();
            subRemoteActionHolder.subRemoteAction = remoteAction;
            subRemoteActionHolder.listener = listener;
            mSubRemoteAction.put(actionId, subRemoteActionHolder);
            if (remoteAction instanceof FileOperationRemoteAction) {
                FileOperationRemoteAction fileOperationRemoteAction = (FileOperationRemoteAction) remoteAction;
                Log.i(TAG,"subAction: fileOpRemoteAction "+actionId+", "+fileOperationRemoteAction.getOp());

                if (fileOperationRemoteAction.getOp() == 2 ||
                        fileOperationRemoteAction.getOp() == 1) {

                    sendStartIntent(FileManagerService.class, fileOperationRemoteAction, mRemoteActionsOnProgress.get(actionId));
                }
            }
            return actionId;
        } else {
            Log.e(TAG, "addSubRemoteAction: already has subAction, actionId " + actionId);
        }
        return ERROR_ACTIONID_EXISTS;
    }

    /**
     * Removes the holder for the id. Only a file operation sub action also gets a cancel intent
     * for its worker.
     */
    public void cancelSubRemoteAction(String actionId) {
        if (mSubRemoteAction.containsKey(actionId)) {
            SubRemoteActionHolder subRemoteActionHolder = mSubRemoteAction.remove(actionId);
            RemoteAction subAction = subRemoteActionHolder.subRemoteAction;
            if (subAction instanceof FileOperationRemoteAction) {
                sendCancelIntent(FileManagerService.class, subAction.getId());
             }
        }
    }

    /**
     * Skips the update when the status entry is missing, as after dispose cleared the map.
     * Otherwise it reloads every field from UsbStorage and publishes the full progress set.
     */
    @Override
    public void onUsbStorageChanged() {
        Log.i(TAG, "onUsbStorageChanged");
        RemoteResponse response = mRemoteActionsOnProgress.get(USB_STATUS_ACTIONID);
        if (response instanceof UsbResponse) {
            UsbResponse usbResponse = (UsbResponse) response;
            UsbStorage.getInstance().addListener(this);
            usbResponse.setAnyUsb(UsbStorage.getInstance().isAnyAvailable());
            usbResponse.setUsbRoot(UsbStorage.getInstance().getUsbRootPath());
            usbResponse.setAnyCd(UsbStorage.getInstance().isCdAvailable());
            usbResponse.setCdStatus(UsbStorage.getInstance().getCdStatus());
            usbResponse.setCdAudio(UsbStorage.getInstance().isAudioCdDataAvailable());
            usbResponse.setImportHomeAvailable(UsbStorage.getInstance().isImportHomeAvailable());
            usbResponse.setVersionCode(UsbStorage.getInstance().getCdRipperVersion());
            usbResponse.setDummyOpenHomeNanoTimeUpdate(System.nanoTime());
            updateProgress();
        }
    }

    /**
     * Detaches from storage events, releases the editors and clears every progress entry,
     * including USB status. Clearing instance means the next getInstance call returns a new
     * manager rather than this one.
     */
    public void dispose() {
        UsbStorage.getInstance().removeListener(this);
        metadataEdit.destroy();
        metadataEdit = null;
        if (musicEdit != null) {
            musicEdit.destroy();
        }
        mRemoteActionsOnProgress.clear();
        instance = null;
    }
}
