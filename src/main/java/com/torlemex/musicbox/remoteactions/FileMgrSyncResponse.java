/*
 * Carries the result of a file manager sync request: an optional directory listing of FileItem
 * entries, plus backup and restore state, schedule values and drive availability flags. Every
 * field starts as null, false or -1 and is filled by a setter, so a receiver only sees what the
 * sender set for the request being answered. FileItem describes one listing entry and can check,
 * on the machine that calls it, whether a USB mount point under /mnt/ is mounted.
 */
package com.torlemex.musicbox.remoteactions;

import com.torlemex.musicbox.FileManager.FileMgrSyncActions;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class represents a response from the Plato for any of the
 * file manager sync actions
 */
public class FileMgrSyncResponse extends RemoteResponse {

    /**
     * One entry in a listing; all its instance fields, the mount root string included, travel when
     * the item is serialized.
     */
    public static class FileItem implements Serializable {
        /**
         * isPlatoUsbMountPointMounted stores the last check result and stays false until
         * isPlatoUsbMountPointMounted() runs.
         */
        private boolean isDirectory, isPlatoUsbMountPoint;
        private String name, dateStamp, size;
        private boolean isPlatoUsbMountPointMounted;

        /**
         * Marks the entry as a mount point or not, but leaves the mounted flag false until it is
         * checked.
         */
        public FileItem(String name, String dateStamp, String size, boolean isDirectory,
                        boolean isPlatoUsbMountPoint) {
            this.name = name;
            this.dateStamp = dateStamp;
            this.size = size;
            this.isDirectory = isDirectory;
            this.isPlatoUsbMountPoint = isPlatoUsbMountPoint;
        }
        public String getDateStamp() {
            return dateStamp;
        }
        public String getName() {
            return name;
        }
        public String getSize() {
            return size;
        }
        public boolean isDirectory() {
            return isDirectory;
        }
        public boolean isPlatoUsbMountPoint() {
            return isPlatoUsbMountPoint;
        }
        
        public boolean isPlatoUsbMountPointMounted()
        {
        	// Builds the path from the entry name, so the name "udisk1" gives "/mnt/udisk1".
        	String directoryToCheck = ROOT_OF_USB_MOUNT_POINTS + this.getName();
        	// Creates a new FileMgrSyncActions on each call and overwrites the stored flag with
        	// its result, so repeated calls check again rather than reuse the earlier answer.
        	isPlatoUsbMountPointMounted = new FileMgrSyncActions().isMountPointMounted(directoryToCheck);
           return isPlatoUsbMountPointMounted;
        }
        
        /**
         * Plain entry that is never a mount point; both mount flags are set to false explicitly.
         */
        public FileItem(String name, String dateStamp, String size, boolean isDirectory
               ) {
        		 this.name = name;
                 this.dateStamp = dateStamp;
                 this.size = size;
                 this.isDirectory = isDirectory;
                 isPlatoUsbMountPoint = false;
                 isPlatoUsbMountPointMounted = false;
                 
        }

        /**
         * Instance field, initialized before either constructor body runs even though it appears
         * below them.
         */
        private String ROOT_OF_USB_MOUNT_POINTS = "/mnt/";


        /**
         * Known mount point names, public and not final, so any code can reassign them.
         */
        public static String UDISK = "udisk";
        public static String UDISK1 = "udisk1";
        public static String UDISK2 = "udisk2";
    }

  
    private static final long serialVersionUID = 1L;

    /**
     * Listing entries; null until setItems runs, and stored as the caller's list without copying.
     */
    private ArrayList<FileItem> items = null;
    private String dir = null;
    private boolean multiUsbMountPoint = false;
    /**
     * Backup and restore permission are ints rather than booleans and stay -1 unless set.
     */
    private int isBackupAllowed = -1;
    private int isRestoreAllowed = -1;
    /**
     * Display strings and paths; each is null until its setter runs.
     */
    private String backupDisplayPath = null;
    private String lastBackupTime = null;
    private String restoreTop = null;
    private String restoreTopDisplay = null;
    private String homeRoot = null;
    /**
     * Schedule values mirror those in FileMgrSyncRemoteAction and likewise stay -1 until set.
     */
    private int backupHour = -1;
    private int backupMinute = -1;
    private int backupFrequency = -1;
    private int backupWeekDayNumber = -1;
    private String backupWeekDayName = null;
    /**
     * backupScheduleEnabled holds the enabled value; the next two flags are separate fields with
     * their own getters and setters.
     */
    private boolean backupScheduleEnabled = false;
    private boolean getBackupScheduleEnabled = false;
    private boolean setBackupScheduleEnabled = false;
    private boolean backupPathAvailable = false;
    /**
     * The two at-least-one flags back getters and setters whose names differ slightly from the
     * fields, such as getAtLeastOneMountPointHasPlatoVolume reading
     * isAtLeastOneMountPointConnectedToPlatoVolume.
     */
    private boolean isAtLeastOneMountPointConnectedToDrive = false;
    private boolean isAtLeastOneMountPointConnectedToPlatoVolume = false;
    
    public boolean getAtLeastOneMountPointHasPlatoVolume() {
        return isAtLeastOneMountPointConnectedToPlatoVolume;
    }

    public boolean getAtLeastOneMountPointConnectedToDrive() {
        return isAtLeastOneMountPointConnectedToDrive;
    }
    
    public String getBackupDisplayPath() {
        return backupDisplayPath;
    }
    
    public int getBackupFrequency() {
        return backupFrequency;
    }

    public int getBackupHour() {
        return backupHour;
    }
    public int getBackupMinute() {
        return backupMinute;
    }

    public String getBackupWeekDayName() {
        return backupWeekDayName;
    }
    public int getBackupWeekDayNumber() {
        return backupWeekDayNumber;
    }
    
    public String getDir() {
        return dir;
    }

    public String getHomeRoot() {
        return homeRoot;
    }

    /**
     * Returns the raw int, so callers must handle -1 as well as whatever values the sender sets.
     */
    public int getIsBackupAllowed() {
        return isBackupAllowed;
    }

    public int getIsRestoreAllowed() {
        return isRestoreAllowed;
    }

    /**
     * Returns null when the response carries no listing.
     */
    public ArrayList<FileItem> getItems() {
        return items;
    }

    public String getLastBackupTime() {
        return lastBackupTime;
    }
    
    public String getRestoreTop() {
        return restoreTop;
    }

    public String getRestoreTopDisplay() {
        return restoreTopDisplay;
    }
    
    public boolean isBackupPathAvailable() {
        return backupPathAvailable;
    }

    public boolean isBackupScheduleEnabled() {
        return backupScheduleEnabled;
    }
    public boolean isGetBackupScheduleEnabled() {
        return getBackupScheduleEnabled;
    }

    
    public boolean isMultiUsbMountPoint() {
        return multiUsbMountPoint;
    }

    public boolean isSetBackupScheduleEnabled() {
        return setBackupScheduleEnabled;
    }
    
    public void setAtLeastOneMountPointConnectedToDrive(
            boolean isAtLeastOneMountPointConnectedToDrive) {
        this.isAtLeastOneMountPointConnectedToDrive = isAtLeastOneMountPointConnectedToDrive;
    }

    public void setAtLeastOneMountPointHasPlatoVolume(
            boolean isAtLeastOneMountPointConnectedToPlatoVolume) {
        this.isAtLeastOneMountPointConnectedToPlatoVolume = isAtLeastOneMountPointConnectedToPlatoVolume;
    }


    public void setBackupDisplayPath(String backupDisplayPath) {
        this.backupDisplayPath = backupDisplayPath;
    }


    public void setBackupFrequency(int backupFrequency) {
        this.backupFrequency = backupFrequency;
    }

    public void setBackupHour(int backupHour) {
        this.backupHour = backupHour;
    }

    public void setBackupMinute(int backupMinute) {
        this.backupMinute = backupMinute;
    }
    
    public void setBackupPathAvailable(boolean backupPathAvailable) {
        this.backupPathAvailable = backupPathAvailable;
    }

    public void setBackupScheduleEnabled(boolean backupScheduleEnabled) {
        this.backupScheduleEnabled = backupScheduleEnabled;
    }

    public void setBackupWeekDayName(String backupWeekDayName) {
        this.backupWeekDayName = backupWeekDayName;
    }

    public void setBackupWeekDayNumber(int backupWeekDayNumber) {
        this.backupWeekDayNumber = backupWeekDayNumber;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public void setGetBackupScheduleEnabled(boolean getBackupScheduleEnabled) {
        this.getBackupScheduleEnabled = getBackupScheduleEnabled;
    }

    public void setHomeRoot(String homeRoot) {
        this.homeRoot = homeRoot;
    }

    public void setIsBackupAllowed(int isBackupAllowed) {
        this.isBackupAllowed = isBackupAllowed;
    }

    public void setIsRestoreAllowed(int isRestoreAllowed) {
        this.isRestoreAllowed = isRestoreAllowed;
    }

    public void setItems(ArrayList<FileItem> items) {
        this.items = items;
    }
    
    public void setLastBackupTime(String lastBackupTime) {
        this.lastBackupTime = lastBackupTime;
    }

    public void setMultiUsbMountPoint(boolean multiUsbMountPoint) {
        this.multiUsbMountPoint = multiUsbMountPoint;
    }
    
    public void setRestoreTop(String restoreTop) {
        this.restoreTop = restoreTop;
    }

    public void setRestoreTopDisplay(String restoreTopDisplay) {
        this.restoreTopDisplay = restoreTopDisplay;
    }

    /**
     * Writes the setBackupScheduleEnabled flag read by isSetBackupScheduleEnabled.
     */
    public void setSetBackupScheduledEnabled(
            boolean setBackupScheduleEnabled) {
        this.setBackupScheduleEnabled = setBackupScheduleEnabled;
    }
    
    /**
     * Fixed id "FileMgrSyncId" for every response; the content comes only from setters.
     */
    public FileMgrSyncResponse()
    {
    	super("FileMgrSyncId");
    }

	@Override
    public String toString() {
		// Fixed text that carries none of the fields.
		return "File Manager sync response";
	}
}
