/*
 * Requests information of a given int type, with an optional operation code, user name,
 * description and save flag set through setters after construction.
 */
package com.torlemex.musicbox.remoteactions;

public class InfoRemoteAction extends RemoteAction {
	private static final long serialVersionUID = 1L;
	private int infoType;
	private int operation;
	private String userName;
	private String description;
	private boolean saveUserName;

	public InfoRemoteAction(int infoType) {
		// Every instance shares the same id and name, so receivers must tell requests apart by
		// infoType and the other fields.
		super("infoId", "infoName");
		this.infoType = infoType;
		// These assignments match Java's defaults, so dropping them would change nothing.
		this.operation = 0;
		this.userName=null;
		this.description=null;
		this.saveUserName = false;
	}

	public String getDescription() {
		return description;
	}

	public int getInfoType() {
		return infoType;
	}

	public int getOperation() {
		return operation;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isSaveUserName() {
		return saveUserName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}


	public void setSaveUserName(boolean saveUserName) {
		this.saveUserName = saveUserName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
