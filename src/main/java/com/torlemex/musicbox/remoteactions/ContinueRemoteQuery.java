/*
 * Pairs an interaction id with a numeric message code, which getMessageResId maps to an Android
 * string resource id for display.
 */
package com.torlemex.musicbox.remoteactions;

import com.torlemex.musicbox.R;

public class ContinueRemoteQuery extends RemoteInteraction {

    private static final long serialVersionUID = 1L;

    public static final int USB_EXPORT_NOT_AVAILABLE = 1;
    public static final int USB_EXPORT_OUT_OF_SPACE = 2;

    private int msgId;

    public ContinueRemoteQuery(String id, int msgId) {
        super(id);
        this.msgId = msgId;
    }

    public int getMessageResId() {
        // Codes 1 and 2 map to the two export messages; any other code, such as 0, falls back to
        // R.string.unknown.
        switch (msgId) {
            case USB_EXPORT_NOT_AVAILABLE: return R.string.export_no_usb;
            case USB_EXPORT_OUT_OF_SPACE: return R.string.export_out_of_space;
            default: return R.string.unknown;
        }

    }

}
