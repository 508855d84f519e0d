/*
 * Carries one file manager sync request as a set of independent flags plus parameters: a directory
 * for listings and a backup schedule given as hour, minute, frequency and week day. Every instance
 * uses the same fixed id and name, so the receiver has to tell requests apart by which flags are
 * true. Each field is set through its own setter after construction, and nothing stops several
 * flags being true at once.
 */
package com.torlemex.musicbox.remoteactions;

/**
 * This class represent actions related to file management in sync or modes
 * of operation
 *
 */
public class FileMgrSyncRemoteAction extends RemoteAction {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared id and name, passed to RemoteAction by the only constructor.
	 */
	final static public String FILE_MGR_SYNC_ID = "fileMgrSyncId";
	final static public String FILE_MGR_SYNC_NAME = "fileMgrSyncName";
	/**
	 * Directory to act on; null until setDir runs.
	 */
	private String dir = null;
	private boolean showHidden = false;
	/**
	 * Request flags, all false by default; a receiver sees a flag as true only if the sender
	 * called its setter with true.
	 */
	private boolean eject = false;
	private boolean dirListing = false;
	private boolean backupCheck = false;
	private boolean restoreCheck = false;
	private boolean setBackupDest = false;
	private boolean getBackupDest = false;
	private boolean getBackupScheduleDetails = false;
	private boolean setBackupSchedule = false;
	private boolean getBackupScheduleEnabled = false;
	private boolean setBackupScheduleEnabled = false;
	private boolean getLastBackupTime = false;
	private boolean getDriveAvailabilityDetails = false;
	private boolean configureBackupPathOnFoundMountPointDrive = false;
	/**
	 * Schedule values stay -1 until their setters run, a value distinct from a real 0 hour or
	 * minute.
	 */
	private int backupHour = -1;
	private int backupMinute = -1;
	private int backupFrequency = -1;
	private int backupWeekDayNumber = -1;
	/**
	 * The week day name and its number are set separately, and nothing here keeps them consistent.
	 */
	private String backupWeekDayName = null;
	/**
	 * The enabled value itself, kept apart from the getBackupScheduleEnabled and
	 * setBackupScheduleEnabled flags, each of which has its own getter and setter.
	 */
	private boolean backupScheduleEnabled = false;


 	/**
 	 * Every request is built the same way; its kind is chosen afterwards through setters.
 	 */
 	public FileMgrSyncRemoteAction() {
		super(FILE_MGR_SYNC_ID, FILE_MGR_SYNC_NAME);
	}
	/**
	 * Returns -1 unless setBackFrequency was called, as that setter is the one that writes this
	 * field.
	 */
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

	/**
	 * Returns -1 if never set, while getBackupWeekDayName returns null in that case.
	 */
	public int getBackupWeekDayNumber() {
		return backupWeekDayNumber;
	}

	public String getDir() {
		return dir;
	}

	public boolean isBackupCheck() {
		return backupCheck;
	}
	public boolean isBackupScheduleEnabled() {
		return backupScheduleEnabled;
	}

	public boolean isConfigureBackupPathOnFoundMountPointDrive() {
		return configureBackupPathOnFoundMountPointDrive;
	}

	public boolean isDirListing() {
		return dirListing;
	}

	public boolean isEject() {
		return eject;
	}

	public boolean isGetBackupDest() {
		return getBackupDest;
	}

	public boolean isGetBackupScheduleDetails() {
		return getBackupScheduleDetails;
	}

	public boolean isGetBackupScheduleEnabled() {
		return getBackupScheduleEnabled;
	}

	public boolean isGetDriveAvailabilityDetails() {
		return getDriveAvailabilityDetails;
	}



	public boolean isGetLastBackupTime() {
		return getLastBackupTime;
	}

	public boolean isRestoreCheck() {
		return restoreCheck;
	}

	public boolean isSetBackupDest() {
		return setBackupDest;
	}

	public boolean isSetBackupSchedule() {
		return setBackupSchedule;
	}

	public boolean isSetBackupScheduleEnabled() {
		return setBackupScheduleEnabled;
	}

	public boolean isShowHidden() {
		return showHidden;
	}

	/**
	 * Writes the field read by getBackupFrequency.
	 */
	public void setBackFrequency(int backupFrequency) {
		this.backupFrequency = backupFrequency;
	}

	public void setBackupCheck(boolean backupCheck) {
		this.backupCheck = backupCheck;
	}

	public void setBackupHour(int backupHour) {
		this.backupHour = backupHour;
	}

	public void setBackupMinute(int backupMinute) {
		this.backupMinute = backupMinute;
	}

	/**
	 * Sets the enabled value itself, not the request flag; that flag is written by
	 * setSetBackupScheduledEnabled.
	 */
	public void setBackupScheduleEnabled(boolean backupScheduleEnabled) {
		this.backupScheduleEnabled = backupScheduleEnabled;
	}

	public void setBackupWeekDayName(String backupWeekDayName) {
		this.backupWeekDayName = backupWeekDayName;
	}

	public void setBackupWeekDayNumber(int backupWeekDayNumber) {
		this.backupWeekDayNumber = backupWeekDayNumber;
	}

	public void setConfigureBackupPathOnFoundMountPointDrive(
			boolean configureBackupPathOnFoundMountPointDrive) {
		this.configureBackupPathOnFoundMountPointDrive = configureBackupPathOnFoundMountPointDrive;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public void setDirListing(boolean dirListing) {
		this.dirListing = dirListing;
	}

	public void setEject(boolean eject) {
		this.eject = eject;
	}

	/**
	 * Flags in each get and set pair are separate fields, so setting one never clears the other.
	 */
	public void setGetBackupDest(boolean getBackupDest) {
		this.getBackupDest = getBackupDest;
	}

	public void setGetBackupScheduleDetails(boolean getBackupScheduleDetails) {
		this.getBackupScheduleDetails = getBackupScheduleDetails;
	}

	public void setGetBackupScheduleEnabled(boolean getBackupScheduleEnabled) {
		this.getBackupScheduleEnabled = getBackupScheduleEnabled;
	}

	public void setGetDriveAvailabilityDetails(	boolean getDriveAvailabilityDetails) {
		this.getDriveAvailabilityDetails = getDriveAvailabilityDetails;
	}

	public void setGetLastBackupTime(boolean getLastBackupTime) {
		this.getLastBackupTime = getLastBackupTime;
	}

	public void setRestoreCheck(boolean restoreCheck) {
		this.restoreCheck = restoreCheck;
	}

	public void setSetBackupDest(boolean setBackupDest) {
		this.setBackupDest = setBackupDest;
	}

	public void setSetBackupSchedule(boolean setBackupSchedule) {
		this.setBackupSchedule = setBackupSchedule;
	}

	/**
	 * Writes the setBackupScheduleEnabled flag read by isSetBackupScheduleEnabled.
	 */
	public void setSetBackupScheduledEnabled(boolean setBackupScheduleEnabled) {
		this.setBackupScheduleEnabled = setBackupScheduleEnabled;
	}

	public void setShowHidden(boolean showHidden) {
		this.showHidden = showHidden;
	}

}
