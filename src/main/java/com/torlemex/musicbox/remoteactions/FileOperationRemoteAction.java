/*
 * Describes one file manager operation, chosen by an int op code and applied to a list of source
 * paths, with a destination, an overwrite choice, an import type and backup options set
 * afterwards.
 */
package com.torlemex.musicbox.remoteactions;

import java.util.ArrayList;

/**
 * This class represent actions related to file manager operations such as copy
 *
 */
public class FileOperationRemoteAction extends RemoteAction {
	private static final long serialVersionUID = 1L;

	private int op;
	private ArrayList<String> srcList;
	private String dst;
	/**
	 * overwriteAll starts at -1 until set, unlike importType, which starts at the int default of
	 * 0.
	 */
	private int overwriteAll = -1;
	private int importType;
	/**
	 * Backup category and scheduling flags default to false, and nothing here ties them to op.
	 */
	private boolean backupMusic = false;
	private boolean backupVideo = false;
	private boolean backupImages = false;
	private boolean isScheduled = false;

	public FileOperationRemoteAction(String id, String name, int op, ArrayList<String> srcList) {
		super(id, name);
		this.op = op;
		// The source list is kept as given, so later changes by the caller show through; dst stays
		// null until setDst runs.
		this.srcList = srcList;
	}

	public String getDst() {
		return dst;
	}

	public int getImportType() {
		return importType;
	}

	public int getOp() {
		return op;
	}

	public int getOverwriteAll() {
		return overwriteAll;
	}

	public ArrayList<String> getSrcList() {
		return srcList;
	}

	public boolean isBackupImages() {
		return backupImages;
	}

	public boolean isBackupMusic() {
		return backupMusic;
	}

	public boolean isBackupVideo() {
		return backupVideo;
	}

	public boolean isScheduled() {
		return isScheduled;
	}

	public void setBackupImages(boolean backupImages) {
		this.backupImages = backupImages;
	}

	public void setBackupMusic(boolean backupMusic) {
		this.backupMusic = backupMusic;
	}

	public void setBackupVideo(boolean backupVideo) {
		this.backupVideo = backupVideo;
	}

	public void setDst(String dst) {
		this.dst = dst;
	}

	public void setImportType(int importType) {
		this.importType = importType;
	}

	public void setIsScheduled(boolean isScheduled) {
		this.isScheduled = isScheduled;
	}

	public void setOverwriteAll(int overwriteAll) {
		this.overwriteAll = overwriteAll;
	}

}
