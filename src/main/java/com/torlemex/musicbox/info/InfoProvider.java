/*
 * Answers remote info requests by building InfoResponse objects made of InfoItem label/value rows.
 * getInfo switches on the requested info type and, for the two update types, on the operation,
 * then hands off to one builder per page; unrecognised types get an empty list. The builders pull
 * their data from the application context, VersionManager, the OpenHome control point, module
 * configuration, MediaStore and default shared preferences. Each call creates the helpers it
 * needs, so the only field is the context. UpdateCheckRunnable runs an update check and pushes the
 * resulting update info as a progress message tagged with CHECK_OP_ID.
 */
package com.torlemex.musicbox.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.torlemex.musicbox.Config.XmlConfig;
import com.torlemex.musicbox.FileManager.FileManagerService;
import com.torlemex.musicbox.EnvironmentMonitor;
import com.torlemex.musicbox.LogHandler.LogManager;
import com.torlemex.musicbox.MainActivity;
import com.torlemex.musicbox.ModuleConfig;
import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.R;
import com.torlemex.musicbox.Updates.VersionManager;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.openhome.OpenHomeStack;
import com.torlemex.musicbox.remoteactions.InfoRemoteAction;
import com.torlemex.musicbox.remoteactions.InfoResponse;
import com.torlemex.musicbox.remoteactions.RemoteActionManager;
import com.torlemex.musicbox.utils.NetUtils;

import java.util.ArrayList;

public class InfoProvider {

    private static final String TAG = "Info";

    /**
     * Application context, taken once in the constructor and used for string resources, content
     * queries and helper construction.
     */
    private Context context;

    /**
     * Info page identifiers; request info types are matched against these, and the main page lists
     * rows that carry them.
     */
    public static final int TYPE_MAIN = 0;
    public static final int TYPE_UPDATE = 1;
    public static final int TYPE_USAGE = 2;
    public static final int TYPE_HARDWARE = 3;
    public static final int TYPE_EULA = 4;
    public static final int TYPE_USER = 5;
    public static final int TYPE_PRIVACY = 6;
    public static final int TYPE_THIRD_PARTY = 7;
    public static final int TYPE_SYSTEM_VERSION = 8;

    /**
     * Operation codes for the user page, handled in handleUserInfo.
     */
    public static final int OP_READ = 0;
    public static final int OP_WRITE = 1;
    public static final int OP_CLEAR = 2;
    public static final int OP_RESET = 3;

    /**
     * Operation codes for the update pages; OP_CHECK has the same value as OP_WRITE, so getInfo
     * sends both to handleUpdateOperation.
     */
    public static final int OP_CHECK = 1;
    public static final int OP_DOWNLOAD = 2;
    public static final int OP_INSTALL = 3;

    /**
     * Id set on the response that UpdateCheckRunnable sends through RemoteActionManager.
     */
    public static final String CHECK_OP_ID = "infoOpCheckId";


    public InfoProvider() {
        this.context = MusicBoxApplication.getContext();
   }


    /**
     * Returns the response for one page; TYPE_PRIVACY, TYPE_EULA and TYPE_THIRD_PARTY have no
     * case, so they fall to the default branch and get an empty list with their type.
     */
    public InfoResponse getInfo(InfoRemoteAction request) {
        switch (request.getInfoType()) {
            case TYPE_MAIN:
                return buildGeneralInfo();
            case TYPE_UPDATE:
            case TYPE_SYSTEM_VERSION:
                // Any operation other than write/check, download or install, OP_READ included,
                // ends in buildUpdateInfo.
                if (request.getOperation() == OP_WRITE) {
                    return handleUpdateOperation(request.getInfoType());
                }
                else if (request.getOperation() == OP_DOWNLOAD) {
                    return buildDownloadInfo();
                }
                else if (request.getOperation() == OP_INSTALL) {
                    return buildInstallInfo();
                }
                else {
                    return buildUpdateInfo(request.getInfoType());
                }
            case TYPE_USAGE:
                return buildUsageInfo();
            case TYPE_HARDWARE:
                return buildHardwareInfo();
            case TYPE_USER:
                return handleUserInfo(request);
            default:
                Log.e(TAG, "getInfo: Unrecognised info name: " + request.getInfoType());
                return new InfoResponse(request.getInfoType(), new ArrayList<InfoItem>());
        }
    }

    /**
     * Performs one user-log operation with a new LogManager and returns a TYPE_USER response that
     * echoes the operation. Write creates a user log, clear sends it, and reset tidies the logs.
     * Only OP_READ adds data: the stored user name, which defaults to an empty string.
     */
    private InfoResponse handleUserInfo(InfoRemoteAction request) {
        LogManager log = new LogManager(context.getApplicationContext());
        InfoResponse response = new InfoResponse(TYPE_USER, null);

        response.setOperation(request.getOperation());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MusicBoxApplication.getContext());

        switch (request.getOperation()) {
            case OP_WRITE:
                log.createUserLog(request.getUserName(), request.getDescription());
                break;
            case OP_READ:
                response.setUserName(sp.getString("userName", ""));
                break;

            case OP_CLEAR:
                log.sendUserLog(request.getUserName(), request.getDescription());
                break;

            case OP_RESET:
                log.tidyLogs();
                break;

        }
        // For every operation except read, including codes that match no case above, the request's
        // user name is stored under userName when the request asks for it; apply writes it
        // asynchronously.
        if ( (request.getOperation() != OP_READ) && request.isSaveUserName()) {
            sp.edit().putString("userName", request.getUserName()).apply();
        }

        return response;
    }

    /**
     * Builds the main page, where each row has an empty value and carries the info type of the
     * page it opens. The version row is always first. The system version row appears only on
     * boards named PLATO or NUCLEUS, and the hardware row only when the app is not audio-only.
     * Usage, privacy, EULA and third-party rows are always added, in that order.
     */
    private InfoResponse buildGeneralInfo() {
        ArrayList<InfoItem> itemArray = new ArrayList<>();

        itemArray.add(new InfoItem(context.getString(R.string.info_version), TYPE_UPDATE));
        if ("PLATO".equals(Build.BOARD) || "NUCLEUS".equals(Build.BOARD)) {
            itemArray.add(new InfoItem(context.getString(R.string.info_sys_version), TYPE_SYSTEM_VERSION));
        }
        itemArray.add(new InfoItem(context.getString(R.string.info_mediaUsage), TYPE_USAGE));
        if (!MusicBoxApplication.isAudioOnly()) {
            itemArray.add(new InfoItem(context.getString(R.string.info_hwInfo), TYPE_HARDWARE));
        }
        itemArray.add(new InfoItem(context.getString(R.string.info_privacy), TYPE_PRIVACY));
        itemArray.add(new InfoItem(context.getString(R.string.info_eula), TYPE_EULA));
        itemArray.add(new InfoItem(context.getString(R.string.info_thirdParty), TYPE_THIRD_PARTY));

        return new InfoResponse(TYPE_MAIN, itemArray);
    }

    private InfoResponse buildHardwareInfo() {
        return new InfoResponse(TYPE_HARDWARE, getHardwareInfo());
    }

    /**
     * Builds the hardware rows: a general section with MAC address, local server UDN and host IP.
     * When the selected config index is above 0, it adds one section for each module whose version
     * is above 0. Title rows use an empty value and the title flag. Any exception clears the list,
     * so the caller gets either every row or none.
     */
    public ArrayList<InfoItem> getHardwareInfo() {
        EnvironmentMonitor envMon = MainActivity.getBackupScheduler();
        ArrayList<InfoItem> itemArray = new ArrayList<InfoItem>();

       try {

            itemArray.add(new InfoItem(context.getString(R.string.hwEnv_general), "", true));

            // local mac address
            VersionManager verMan = new VersionManager(context, false);
            String macAddress = verMan.getMacAddress();
            itemArray.add(new InfoItem(context.getString(R.string.hwEnv_macAddress), macAddress));

            // local server udn
            String rendererId = "";
            UpnpControlPoint upnpCP = OpenHomeStack.peekInstance().getControlPoint();
            if ((upnpCP != null) && (upnpCP.getLocalServer() != null) && (upnpCP.getLocalServer().getUdn() != null)) {
                rendererId = upnpCP.getLocalServer().getUdn();
            }
            itemArray.add(new InfoItem(context.getString(R.string.hwEnv_serverUdn), rendererId));

            // local ip
            itemArray.add(new InfoItem(context.getString(R.string.hwEnv_ipAddress), NetUtils.getHostAddress()));

            if (XmlConfig.getInstance().getSelectedIndex() > 0) {
                if (ModuleConfig.getPsuVersion() > 0) {
                    itemArray.add(new InfoItem(context.getString(R.string.hwEnv_psu), "", true));
                    // Versions are shown in hexadecimal, so a version of 26 appears as 1a.
                    itemArray.add(new InfoItem(context.getString(R.string.hwEnv_version), Integer.toHexString(ModuleConfig.getPsuVersion())));
                    itemArray.add(new InfoItem(context.getString(R.string.hwEnv_status), envMon.getPsuStatusText()));
                    itemArray.add(new InfoItem(context.getString(R.string.hwEnv_revs), envMon.getFanRevs() + " rpm"));
                    // Temperatures above 0 are shown in degrees Celsius; 0 or below is shown as
                    // the unknown string.
                    if (envMon.getPsuTemp() > 0) {
                        itemArray.add(new InfoItem(context.getString(R.string.hwEnv_temp), envMon.getPsuTemp() + " \u2103"));
                    }
                    else {
                        itemArray.add(new InfoItem(context.getString(R.string.hwEnv_temp), context.getString(R.string.unknown)));
                    }
                }

                if (ModuleConfig.getPwrAmpVersion() > 0) {
                    itemArray.add(new InfoItem(context.getString(R.string.hwEnv_pwramp), "", true));
                    itemArray.add(new InfoItem(context.getString(R.string.hwEnv_version), Integer.toHexString(ModuleConfig.getPwrAmpVersion())));
                    itemArray.add(new InfoItem(context.getString(R.string.hwEnv_status), envMon.getAmpStatusText()));
                    if (envMon.getAmpTemp() > 0) {
                        itemArray.add(new InfoItem(context.getString(R.string.hwEnv_temp), envMon.getAmpTemp() + " \u2103"));
                    }
                    else {
                        itemArray.add(new InfoItem(context.getString(R.string.hwEnv_temp), context.getString(R.string.unknown)));
                    }
                }
                if (ModuleConfig.getPreampVersion() > 0) {
                    itemArray.add(new InfoItem(context.getString(R.string.hwEnv_preamp), "", true));
                    itemArray.add(new InfoItem(context.getString(R.string.hwEnv_version), Integer.toHexString(ModuleConfig.getPreampVersion())));
                    itemArray.add(new InfoItem(context.getString(R.string.hwEnv_dac), ModuleConfig.getModuleName(4)));
                    itemArray.add(new InfoItem(context.getString(R.string.hwEnv_adc), ModuleConfig.getModuleName(8)));
                    itemArray.add(new InfoItem(context.getString(R.string.hwEnv_vol), ModuleConfig.getModuleName(0)));
                    itemArray.add(new InfoItem(context.getString(R.string.hwEnv_phono), ModuleConfig.getModuleName(12)));
                }
            }

        }
        catch (Exception e) {
            Log.e(TAG, "getHwInfoData exception: " + e.getMessage());
            itemArray.clear();
        }

        return itemArray;
    }


    /**
     * Builds the media usage page: free space on external storage, album count, and track count
     * and total size. When the app is not audio-only, it adds video and picture counts and sizes.
     * Each count starts at -1 and is replaced only when the MediaStore query returns a cursor, so
     * a null cursor shows the unknown string for both count and size. An exception is logged and
     * printed, and the rows added before it are still returned.
     */
    private InfoResponse buildUsageInfo() {
        ArrayList<InfoItem> itemArray = new ArrayList<>();
        int count;
        // Running byte total shared by tracks, videos and pictures; it is reset to 0 before each
        // later media kind so totals do not carry over between kinds.
        long size = 0;

        try {
            // available space
            long availableSpace = FileManagerService.getFreeSpace(FileManagerService.EXTERNAL_STORAGE_ROOT);
            String availableSpaceString = FileManagerService.formatSize(availableSpace);

            itemArray.add(new InfoItem(context.getString(R.string.infoUsage_diskSpace), availableSpaceString));

            // album count
            String[] albumProjection = {MediaStore.Audio.Albums._ID};
            Cursor albumCursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumProjection, null, null, null);
            // -1 marks a null cursor; an empty table gives 0, which is shown as 0 rather than as
            // unknown.
            count = -1;
            if (albumCursor != null) {
                count = albumCursor.getCount();
                albumCursor.close();
            }
            if (count == -1) {
                itemArray.add(new InfoItem(context.getString(R.string.infoUsage_albumCount), context.getString(R.string.unknown)));
            }
            else {
                itemArray.add(new InfoItem(context.getString(R.string.infoUsage_albumCount), Integer.toString(count)));
            }

            // track count and size
            String[] trackProjection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.SIZE};
            Cursor trackCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, trackProjection, null, null, null);
            count = -1;
            if (trackCursor != null) {
                count = trackCursor.getCount();
                // Sums the SIZE column over every row; three tracks of 1000, 2000 and 3000 bytes
                // give 6000 before formatSize turns it into text.
                while (trackCursor.moveToNext()) {
                    size += trackCursor.getLong(trackCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                }
                trackCursor.close();
            }
            if (count == -1) {
                itemArray.add(new InfoItem(context.getString(R.string.infoUsage_trackCount), context.getString(R.string.unknown)));
                itemArray.add(new InfoItem(context.getString(R.string.infoUsage_trackSize), context.getString(R.string.unknown)));
            }
            else {
                itemArray.add(new InfoItem(context.getString(R.string.infoUsage_trackCount), Integer.toString(count)));
                itemArray.add(new InfoItem(context.getString(R.string.infoUsage_trackSize), FileManagerService.formatSize(size)));
            }

            // video count and size
            if (!MusicBoxApplication.isAudioOnly()) {
                String[] videoProjection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.SIZE};
                size = 0;

                Cursor videoCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, null, null, null);
                count = -1;
                if (videoCursor != null) {
                    count = videoCursor.getCount();
                    while (videoCursor.moveToNext()) {
                        size += videoCursor.getLong(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                    }
                    videoCursor.close();
                }
                if (count == -1) {
                    itemArray.add(new InfoItem(context.getString(R.string.infoUsage_videoCount), context.getString(R.string.unknown)));
                    itemArray.add(new InfoItem(context.getString(R.string.infoUsage_videoSize), context.getString(R.string.unknown)));
                }
                else {
                    itemArray.add(new InfoItem(context.getString(R.string.infoUsage_videoCount), Integer.toString(count)));
                    itemArray.add(new InfoItem(context.getString(R.string.infoUsage_videoSize), FileManagerService.formatSize(size)));
                }

                // picture count and size
                String[] pictureProjection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.SIZE};
                size = 0;

                Cursor pictureCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pictureProjection, null, null, null);
                count = -1;
                if (pictureCursor != null) {
                    count = pictureCursor.getCount();
                    while (pictureCursor.moveToNext()) {
                        size += pictureCursor.getLong(pictureCursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                    }
                    pictureCursor.close();
                }
                if (count == -1) {
                    itemArray.add(new InfoItem(context.getString(R.string.infoUsage_pictureCount), context.getString(R.string.unknown)));
                    itemArray.add(new InfoItem(context.getString(R.string.infoUsage_pictureSize), context.getString(R.string.unknown)));
                }
                else {
                    itemArray.add(new InfoItem(context.getString(R.string.infoUsage_pictureCount), Integer.toString(count)));
                    itemArray.add(new InfoItem(context.getString(R.string.infoUsage_pictureSize), FileManagerService.formatSize(size)));
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "getUsage exception: " + e.getMessage());
            e.printStackTrace();
        }
        return new InfoResponse(InfoProvider.TYPE_USAGE, itemArray);
    }

    /**
     * For TYPE_SYSTEM_VERSION, the response carries the build id as the current version, the
     * remote version as the latest, and a single title row with the unsupported text. For any
     * other type, it carries the current and stored versions plus the history, and no info list is
     * set beyond the null passed to the constructor.
     */
    private InfoResponse buildUpdateInfo(int type) {
        VersionManager verMan = new VersionManager(context, false);
        InfoResponse response = new InfoResponse(type, null);

        if (type == InfoProvider.TYPE_SYSTEM_VERSION) {
            response.setCurrentVersion(verMan.getBuildId());
            response.setLatestVersion(verMan.getRemoteVersion());

            ArrayList<InfoItem> newList = new ArrayList<>();
            newList.add(new InfoItem(context.getString(R.string.info_unsupported), "", true));
            response.setInfoDataList(newList);

        }
        else {
            response.setCurrentVersion(verMan.getCurrentVersion());
            response.setLatestVersion(verMan.getStoredVersion());
            response.setHistory(verMan.readHistory());
        }

        return response;
    }

    /**
     * Returns null, so getInfo answers OP_WRITE and OP_CHECK on the update pages with null.
     */
    private InfoResponse handleUpdateOperation(int type) {

        return null;
    }

    /**
     * Returns null, so OP_DOWNLOAD on the update pages yields a null response.
     */
    private InfoResponse buildDownloadInfo() {
        return null;
    }

        /**
         * Returns null, so OP_INSTALL on the update pages yields a null response.
         */
        private InfoResponse buildInstallInfo() {
        return null;
    }


    /**
     * Runs an update check through a new VersionManager, then rebuilds the update info for the
     * type given at construction. It tags that response with CHECK_OP_ID and pushes it to
     * RemoteActionManager as progress. buildUpdateInfo is called only after checkForUpdates has
     * returned.
     */
    private class UpdateCheckRunnable implements Runnable {
        /**
         * TYPE_SYSTEM_VERSION selects the system branch of buildUpdateInfo; any other value
         * selects the app version branch.
         */
        private int infoType;

        UpdateCheckRunnable(int type) {
            infoType = type;
        }

        @Override
        public void run() {
            VersionManager verMan = new VersionManager(context, false);

            verMan.checkForUpdates();

            Log.d(TAG, "CheckForUpdatesRunnable: check done, sending response");
            InfoResponse response = buildUpdateInfo(infoType);
            response.setId(CHECK_OP_ID);
            RemoteActionManager.getInstance().newProgress(response);
        }

    }


}
