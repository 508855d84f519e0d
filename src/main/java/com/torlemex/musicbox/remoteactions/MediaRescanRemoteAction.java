package com.torlemex.musicbox.remoteactions;

/**
 * RemoteAction class specific to media rescans.
 */
public class MediaRescanRemoteAction extends RemoteAction {
    private static final long serialVersionUID = 1L;

    /**
     * Every rescan action carries this same id. It is public so other code can match by it.
     */
    public static final String MEDIA_RESCAN_ID = "mediaRescanId";

    private boolean start;
    private boolean purge;

    public MediaRescanRemoteAction(boolean start, boolean purge) {
        super(MEDIA_RESCAN_ID, "mediaRescanName");

        this.start = start; // Whether to start a rescan.
        this.purge = purge; // Whether to purge data before the scan.
    }

    public boolean isPurge() {
        return purge;
    }

    public boolean isStart() {
        return start;
    }
}
