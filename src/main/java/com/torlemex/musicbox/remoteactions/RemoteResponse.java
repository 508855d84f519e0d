/*
 * Base response sent back for a RemoteAction. It holds the action's id, a RemoteStatus, a numeric
 * error code and an optional free-text message. Status starts at NOT_STARTED, setStatus(status,
 * msgId) sets status and code in one call, and getMessageResId turns the stored code into an
 * Android string resource id for display.
 */
package com.torlemex.musicbox.remoteactions;

import com.torlemex.musicbox.R;

import java.io.Serializable;

/**
 * Response to a RemoteAction.
 */
public class RemoteResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum RemoteStatus {
        NOT_STARTED,
        RUNNING,
        ERROR,
        FINISHED,
        INTERACTION_REQUIRED,
        OVERWRITE
    }

    // Response status message constants
    public static final int ERROR_UNABLE_TO_CREATE_TEMP_FILE = 1;
    /**
     * These codes are plain ints stored in msgId, not resource ids; getMessageResId maps each one
     * to an R.string entry.
     */
    public static final int ERROR_EXPORT_CONVERSION_ERROR = 2;
    public static final int ERROR_EXPORT_INVALID_FORMAT = 3;
    public static final int ERROR_DELETING_FILE = 4;
    public static final int ERROR_FATAL = 5;
    public static final int ERROR_FILEMGR_OP_EXISTS = 6;
    public static final int ERROR_FILEMGR_OUT_OF_SPACE = 7;
    public static final int ERROR_FILEMGR_NEW_FOLDER = 8;
    public static final int ERROR_DOWNLOAD_FAILED = 9;
    public static final int ERROR_DRIVE_FOR_BACKUP_PATH_NOT_CONNECTED = 10;
    public static final int ERROR_FILEMGR_OUT_OF_UDISK1_SPACE = 11;
    public static final int ERROR_FILEMGR_OUT_OF_UDISK2_SPACE = 12;
    public static final int ERROR_FILEMGR_OUT_OF_PLATO_SPACE = 13;
    public static final int ERROR_FILEMGR_NOT_CONNECTED_UDISK1_DRIVE = 14;
    public static final int ERROR_FILEMGR_NOT_CONNECTED_UDISK2_DRIVE = 15;

    private String id;                              // Id of the RemoteAction that this response is for.
    /**
     * Left at the int default of 0 when no code is set. No case in getMessageResId matches 0, so
     * it falls through to R.string.unknown.
     */
    private int msgId;                              // Message ID for error condition, if applicable.
    /**
     * Independent of msgId: setting one leaves the other as it was.
     */
    private String msg = null;                      // Message for response, if applicable.
    private RemoteStatus status;                    // Response status.

    public RemoteResponse(String id) {
        this.id = id;

        status = RemoteStatus.NOT_STARTED;
    }

    public void setStatus(RemoteStatus status) {
        this.status = status;
    }

    /**
     * Sets the status and then the code, so a caller can report a failure in one call, such as
     * setStatus(RemoteStatus.ERROR, ERROR_FATAL).
     */
    public void setStatus(RemoteStatus status, int msgId) {
        setStatus(status);
        setStatusMessage(msgId);
    }

    public String getId() {
        return id;
    }

    /**
     * Maps the stored code to a string resource. Several codes share one, such as
     * ERROR_DELETING_FILE and ERROR_FATAL both giving fileMgr_error, and any code without a case,
     * including 0, gives R.string.unknown.
     */
    public int getMessageResId() {
        switch (msgId) {
            case ERROR_UNABLE_TO_CREATE_TEMP_FILE:
                return R.string.fileMgr_createError;
            case ERROR_EXPORT_CONVERSION_ERROR:
                return R.string.convert_error;
            case ERROR_EXPORT_INVALID_FORMAT:
                return R.string.export_invalidFormat;
            case ERROR_DRIVE_FOR_BACKUP_PATH_NOT_CONNECTED:
                return R.string.backup_drive_for_backup_path_not_connected;
            case ERROR_DELETING_FILE:
            case ERROR_FATAL:
                return R.string.fileMgr_error;
            case ERROR_FILEMGR_OP_EXISTS:
                return R.string.fileMgr_opExists;
            case ERROR_FILEMGR_OUT_OF_SPACE:
                return R.string.fileMgr_outOfSpace;
            case ERROR_FILEMGR_NEW_FOLDER:
                return R.string.fileMgr_createError;
            case ERROR_FILEMGR_OUT_OF_UDISK1_SPACE:
                return R.string.backup_restore_insufficient_space_udisk1;
            case ERROR_FILEMGR_OUT_OF_UDISK2_SPACE:
                return R.string.backup_restore_insufficient_space_udisk2;
            case ERROR_FILEMGR_OUT_OF_PLATO_SPACE:
                return R.string.backup_restore_insufficient_space_plato;
            case ERROR_FILEMGR_NOT_CONNECTED_UDISK1_DRIVE:
                return R.string.backup_restore_udisk1_drive_not_connected;
            case ERROR_FILEMGR_NOT_CONNECTED_UDISK2_DRIVE:
                return R.string.backup_restore_udisk2_drive_not_connected;
            default:
                return R.string.unknown;
        }
    }

    public String getMsg() {
        return msg;
    }

    public RemoteStatus getStatus() {
        return status;
    }

    /**
     * Returns the raw code, not a resource id; use getMessageResId for text to show.
     */
    public int getStatusMessage() {
        return msgId;
    }

    public void setId(String id) {
        this.id = id;
    }
    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setStatusMessage(int msgId) {
        this.msgId = msgId;
    }
}
