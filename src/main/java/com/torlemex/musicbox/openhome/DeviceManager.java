package com.torlemex.musicbox.openhome;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint.ServerDevice;

/**
 * Gives the media server that the app has chosen, or null while there is no control point or no
 * server.
 */
public class DeviceManager {

    private static final DeviceManager instance = new DeviceManager();

    public static DeviceManager getInstance() {
        return instance;
    }

    public ServerDevice getCurrentDevice() {
        OpenHomeStack stack = OpenHomeStack.peekInstance();
        if (stack == null)
            return null;
        UpnpControlPoint controlPoint = stack.getControlPoint();
        return controlPoint == null ? null : controlPoint.getSelectedServer();
    }
}
