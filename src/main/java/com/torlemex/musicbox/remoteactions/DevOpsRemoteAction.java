/*
 * Requests one Op, with an optional integer payload that is set after construction and stays 0
 * otherwise.
 */
package com.torlemex.musicbox.remoteactions;

public class DevOpsRemoteAction extends RemoteAction {

    public enum Op {
        LIST, EXIT,
        CLEAR_CREDIT,
        IXDAVAN_TEXT_LOOKUP,
        IXDAVAN_NO_MATCH
    };

	private static final long serialVersionUID = 1L;

	private Op op;
	private int dataInt;

	public DevOpsRemoteAction(Op op) {
		// The id embeds the enum name, so Op.LIST yields "devOpActionId:LIST"; the name is the
		// same for every op.
		super("devOpActionId:"+op, "devOpActionName");
		this.op = op;
	}

	public int getDataInt() {
		return dataInt;
	}

	public Op getOp() {
		return op;
	}

	public void setDataInt(int dataInt) {
		this.dataInt = dataInt;
	}

}
