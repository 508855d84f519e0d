/*
 * Holds the Op it was built with, plus an integer and two lists that are filled through setters
 * after construction.
 */
package com.torlemex.musicbox.remoteactions;

import java.util.ArrayList;

public class DevOpsResponse extends RemoteResponse {
	private static final long serialVersionUID = 1L;

	private DevOpsRemoteAction.Op op;
	/**
	 * Both lists stay null until set, and the setters store the caller's lists without copying, so
	 * later edits by the caller show through.
	 */
	private ArrayList<DevOpsRemoteAction.Op> opList;
	private ArrayList<String> opNameList;
	private int dataInt;


	public DevOpsResponse(DevOpsRemoteAction.Op op) {
		super("devOpsResponseId");
		this.op = op;
	}

	public int getDataInt() {
		return dataInt;
	}

	public DevOpsRemoteAction.Op getOp() {
		return op;
	}

	public ArrayList<DevOpsRemoteAction.Op> getOpList() {
		return opList;
	}

	public ArrayList<String> getOpNameList() {
		return opNameList;
	}

	public void setDataInt(int dataInt) {
		this.dataInt = dataInt;
	}

	public void setOpList(ArrayList<DevOpsRemoteAction.Op> opList) {
		this.opList = opList;
	}

	public void setOpNameList(ArrayList<String> opNameList) {
		this.opNameList = opNameList;
	}

}
