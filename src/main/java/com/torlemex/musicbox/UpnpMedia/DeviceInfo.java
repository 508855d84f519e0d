package com.torlemex.musicbox.UpnpMedia;

import android.graphics.Bitmap;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.RendererDevice;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.ServerDevice;

/**
 * A list entry for a device. Server devices get TYPE_ITEM, renderer devices get TYPE_CONTAINER,
 * and dummies get TYPE_DUMMY.
 */
public class DeviceInfo {
	public final static int TYPE_DUMMY = 0;
	public final static int TYPE_ITEM = 1;
	public final static int TYPE_CONTAINER = 2;

	public Bitmap icon;
	public String name;
	public String location;
	public String identifier;
	public int kind;

	private boolean seekable;
	private boolean playable;
    private boolean recordable;
    public boolean selected;

	/**
	 * The three boolean arguments are stored, in order, as playable, seekable and recordable. The
	 * device's udn is kept in name, its friendly name in location and its icon url in identifier,
	 * the roles the adapters and screens read them in.
	 */
	public DeviceInfo(String identifier, String name, String location,
			Bitmap icon, boolean local, boolean localNetwork,
			boolean remoteCall, int kind) {
		this.name = identifier;
		this.location = name;
		this.identifier = location;
		this.icon = icon;
		this.kind = kind;
		this.playable = local;
		this.seekable = localNetwork;
		this.recordable = remoteCall;
	}

	public boolean isDummy() {
		return (kind == TYPE_DUMMY);
	}

	public boolean isPlayable() {
		return playable;
	}

	public boolean isSeekable() {
		return seekable;
	}

    public boolean isRecordable() {
        return recordable;
    }

	/**
	 * Every dummy shares the identifier "dummyDev", has no location or icon, and has all flags
	 * false. isDummy checks only kind.
	 */
	public static DeviceInfo createDummy(String string) {
		return new DeviceInfo("dummyDev", string, null, null, false, false,
				false, TYPE_DUMMY);
	}

    public DeviceInfo(ServerDevice device) {
        this(device.getUdn(), device.getFriendlyName(), device.getIconUrl(), device.getIcon(), device.isLocal(),
                device.isOnLocalNetwork(), device.isRemoteOnly(), TYPE_ITEM);
    }

    public DeviceInfo(RendererDevice device) {
        this(device.getUdn(), device.getFriendlyName(), device.getIconUrl(), device.getIcon(), device.isLocal(),
                device.isOnLocalNetwork(), device.isRemoteOnly(), TYPE_CONTAINER);
    }
}
